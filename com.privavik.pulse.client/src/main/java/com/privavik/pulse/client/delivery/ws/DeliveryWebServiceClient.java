package com.privavik.pulse.client.delivery.ws;

import com.privavik.pulse.client.delivery.ws.internal.MaynstallDeliveryWebServiceRequest;
import com.privavik.pulse.client.delivery.ws.internal.MaynstallDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.IStreamingWebServiceResponse;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.eclipse.maynstall.client.core.MaynstallClient;
import org.osgi.framework.Version;

/**
 * Web service client for various delivery requests
 * 
 */
public class DeliveryWebServiceClient {

	/**
	 * The shared instance has no Maynstall client of its own, so each call falls back to the one
	 * from MaynstallActionServices at that moment.
	 */
	private static DeliveryWebServiceClient instance = new DeliveryWebServiceClient(null);
	/**
	 * This is static and shared by every instance, unlike uriProvider below. It stays null until
	 * initializeDefaultURIProvider is called.
	 */
	private static IDeliveryURIProvider defaultUriProvider;

	
	private IDeliveryURIProvider uriProvider;
	private AuthenticationKey authentication;
	private Version clientVersion;
	private IClientExpirationCallback clientExpirationCallback;
	private MaynstallClient client;
	
	/**
	 * Retrieve the common instance
	 * 
	 * @return The instance
	 */
	public static DeliveryWebServiceClient getInstance() {
		return instance;
	}
	
	/**
	 * Construct a new client
	 */
	private DeliveryWebServiceClient(MaynstallClient client) {
		this.client = client;
	}

	/**
	 * Construct a delivery web service client for the given
	 * maynstall client.
	 * 
	 * @param client the client to interact with
	 * @return a fully initialized delivery web service client which
	 * 	can be used to send requests
	 */
	public static DeliveryWebServiceClient clientFor(MaynstallClient client) {
		if(client == null) throw new NullPointerException("client must be supplied");
		DeliveryWebServiceClient deliveryClient = new DeliveryWebServiceClient(client);
		// The new delivery client is attached to the Maynstall client as its data, so each client
		// passed in gets its own delivery client.
		client.setData(deliveryClient);
		return deliveryClient;
	}
	
	/**
	 * Configures the version of the client
	 * 
	 * @param clientVersion the client version set on each request
	 */
	public void setClientVersion(Version clientVersion) {
		this.clientVersion = clientVersion;
	}
	
	
	/**
	 * Send a request to the Delivery remote service and wait for the response
	 * 
	 * @param request The request to send
	 * @return Response The response from the server
	 * @throws DeliveryException
	 */
	@SuppressWarnings("unchecked")
	public <T extends IDeliveryWebServiceResponse> T invoke(DeliveryWebServiceRequest<T> request) throws DeliveryException {

		T response = null;
		
		// Check for authenticated request that needs the authentication information attached
		if (request instanceof AuthenticatedWebServiceRequest) {
			// The login check runs before the version check. An unauthenticated request therefore
			// fails with the login message even if no version is set.
			if (authentication == null) {
				throw new WebServiceException("You must log in prior to using this request");
			}
			AuthenticatedWebServiceRequest authenticatedRequest = (AuthenticatedWebServiceRequest)request;
			// Authentication is attached on every call, so the key current at invoke time is the
			// one sent.
			authenticatedRequest.setAuthentication(authentication);
		}

		//ensure that a version has been configured on the request
		if(clientVersion == null) {
			throw new WebServiceException("A client version must be set on the DeliveryWebServiceClient before calling invoke(DeliveryWebServiceRequest<T>)");
		}
		// This overwrites any version already on the request with this client's version.
		request.setClientVersion(clientVersion);
		
		try {
			
			// Execute the request	
			MaynstallDeliveryWebServiceRequest wrappedRequest = 
				new MaynstallDeliveryWebServiceRequest(request);
			
			MaynstallClient client = this.client;
			// The fallback client is looked up on every call and is not cached.
			if(client == null) client = MaynstallActionServices.getInstance().getMaynstallClient();
			
			MaynstallDeliveryWebServiceResponse serviceResponse = (MaynstallDeliveryWebServiceResponse)client.execute(wrappedRequest);
			
			// Check to see if the response should be a stream object
			if(IStreamingWebServiceResponse.class.isAssignableFrom(request.getResponseClass()) && !serviceResponse.isStandardSDCResponse()){
				// The response class needs a public no-argument constructor. If creating it fails,
				// the Throwable handler below wraps the error.
				IStreamingWebServiceResponse streamingResponse = (IStreamingWebServiceResponse) request.getResponseClass().newInstance();
				// On this path the stream is not closed here; it is handed open to the response
				// object.
				streamingResponse.setStream(serviceResponse.getInputStream(), serviceResponse.getLength());
				return (T)streamingResponse;
			}

			InputStream responseStream = serviceResponse.getInputStream();
			try {
				response = (T) DeliveryMarshaller.getInstance().unmarshalFromInputStream(request.getResponseClass(), responseStream, false);
			}
			finally {
				// The stream is closed even when unmarshalling fails. An IOException from close
				// goes to the first handler.
				responseStream.close();
			}
			
		} catch(IOException e) {
			throw new WebServiceException("Error communicating with web service at [" + request.getWSRelativePath() + "]", e);
		} catch (Throwable e) {
			// Only non-IO failures reach the expiration check. An IOException whose message
			// mentions an expired client does not trigger the callback.
			if(clientExpirationCallback != null && isExpiredClientException(e)) {
				clientExpirationCallback.clientHasExpired();
			}
			throw new WebServiceException("Failure invoking web service at [" + request.getWSRelativePath() + "]", e);
		}
		return response;
	}
	
	/**
	 * Indicates if the given throwable represents an expiration error
	 * 
	 * @param t the throwable to test
	 * @return true if the exception is an expiration error
	 */
	public static boolean isExpiredClientException(Throwable t) {
		// Detected by the message text rather than by the exception type
		if(t.getMessage() != null && t.getMessage().indexOf("EXPIRED_CLIENT") > -1 ) {
			// Matching is case-sensitive and looks anywhere in the message. The cause chain is not
			// inspected, and a null message gives false.
			return true;
		}
		return false;
	}
	
	/**
	 * Allows an authentication key to be set on the delivery client
	 * 
	 * @param authentication The authentication key
	 */
	public void setAuthentication(AuthenticationKey authentication) {
		this.authentication = authentication;
	}
	
	public AuthenticationKey getAuthentication() {
		return this.authentication;
	}
	
	/**
	 * Configure a callback item to handle expired client exceptions
	 * 
	 * @param clientExpirationCallback the client callback to invoke when a client expired exception is detected
	 */
	public void setClientExpirationCallback(IClientExpirationCallback clientExpirationCallback) {
		this.clientExpirationCallback = clientExpirationCallback;
	}
	
	/**
	 * Determine if there is a successful authentication on this delivery client
	 * 
	 * @return If the webservice client has been authenticated
	 */
	public boolean isAuthenticated() {
		return authentication != null;
	}

	/**
	 * Determine if the authentication on this delivery client is authorized for a 
	 * specific restriction type.  For example if the client is validated for project
	 * operations for project X.
	 * 
	 * @param restrictionType The restriction type requested
	 * @return If the client has a expected authentication for the request
	 */
	public boolean hasAuthorizationFor(AuthenticationRestriction.AuthenticationRestrictionType restrictionType) {
		if (!isAuthenticated()) {
			return false;
		}
		
		// A null restriction list means unrestricted access. An empty list grants nothing and
		// falls through to false.
		if (authentication.getRestrictions() == null) {
			return true;
		}
		
		for (AuthenticationRestriction restriction : authentication.getRestrictions()) {
			if (restriction.getRestrictTypeEnum() == restrictionType) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Determine if the authentication on this delivery client is authorized for a 
	 * specific restriction type.  For example if the client is validated for project
	 * operations for project X.
	 * 
	 * @param restrictionType The restriction type requested
	 * @param restrictionId The id of the entity in the restriction
	 * @return If the client has a expected authentication for the request
	 */
	public boolean hasAuthorizationFor(AuthenticationRestriction.AuthenticationRestrictionType restrictionType, String restrictionId) {
		if (!isAuthenticated()) {
			return false;
		}
		
		if (authentication.getRestrictions() == null) {
			return true;
		}
		
		// A restriction of the requested type without an id grants access
		for (AuthenticationRestriction restriction : authentication.getRestrictions()) {
			// A match needs both the type and the id. The null-id rule on the next branch also
			// needs the type to match.
			if (restriction.getRestrictTypeEnum() == restrictionType && restrictionId.equals(restriction.getRestrictID())) {
				return true;
			} else if (restriction.getRestrictTypeEnum() == restrictionType && restriction.getRestrictID() == null) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Retrieve the default uri provider
	 * 
	 * @return The default uri provider
	 */
	public static IDeliveryURIProvider getDefaultURIProvider() {
		return defaultUriProvider;
	}
	
	/**
	 * Initialize the default uri provider used by the client code.
	 * 
	 * @param defaultUriProvider The default uri provider
	 */
	public static void initializeDefaultURIProvider(IDeliveryURIProvider defaultUriProvider) {
		DeliveryWebServiceClient.defaultUriProvider = defaultUriProvider;
	}

	/**
	 * Retrieve the current url provider
	 * 
	 * @return The provider
	 */
	public IDeliveryURIProvider getURIProvider() {
		return uriProvider;
	}
	
	/**
	 * Set the url provider
	 */
	public void setURIProvider(IDeliveryURIProvider uriProvider) {
		this.uriProvider = uriProvider;
	}
	
	public void setNumberOfAttempts(int numAttempts) {
		MaynstallClient client = this.client;
		if(client == null) client = MaynstallActionServices.getInstance().getMaynstallClient();
		// On the shared instance this changes the retry setting of the global Maynstall client,
		// which affects every user of it.
		client.setAttemptsOnConnectError(numAttempts);
	}
}
