package com.privavik.pulse.common.delivery.ws;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.osgi.framework.Version;

import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction.AuthenticationRestrictionType;

/**
 * Persistant authentication credentials that return back to the client to be
 * used on future queries/commands that work on elements already sent over the
 * wire.
 * 
 */
@XmlRootElement(name = "authentication")
public class AuthenticationKey {
	/**
	 * Stands in for clients that send no version, so they are judged as 4.2.0.
	 */
	private static final Version VERSION_420 = new Version("4.2.0.v201201262100");

	private String key;
	private String user;

	private List<AuthenticationRestriction> restrictions;
	private long loggedInAt;

	@XmlAttribute
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	public void setUser(String user) {
		this.user = user;
	}

	@XmlAttribute
	public String getUser() {
		return user;
	}

	/**
	 * @return the restrictions
	 */
	@XmlElementWrapper(name = "restrictions")
	@XmlElement(name = "restriction")
	public List<AuthenticationRestriction> getRestrictions() {
		return restrictions;
	}

	/**
	 * @param restrictions
	 *            the restrictions to set
	 */
	public void setRestrictions(List<AuthenticationRestriction> restrictions) {
		this.restrictions = restrictions;
	}

	public ClientAuthorization isAuthorized(
			AuthenticationRestrictionType restriction,
			DeliveryWebServiceRequest<?> request) {
		return isAuthorized(restriction, null, request);
	}

	/**
	 * Checks the restriction type, optionally limited to the given restriction
	 * id, against this key and the version of the requesting client.
	 */
	public ClientAuthorization isAuthorized(
			AuthenticationRestrictionType restriction, String restrictID,
			DeliveryWebServiceRequest<?> request) {
		// A key with any restrictions is a package admin; null or empty means admin console.
		KnownClient client = KnownClient.inferClient(this);

		// Admin console keys pass without checking restrictions; only the client version is
		// tested.
		switch (client) {
		case ADMIN_CONSOLE:
			return checkClientVersion(client, restriction, request);
		case PACKAGE_ADMIN:
			// The first entry of the requested type that passes the id check decides.
			for (AuthenticationRestriction r : restrictions) {
				if (r.getRestrictTypeEnum() == restriction) {

					// A null id accepts any entry of that type; otherwise the entry's id must
					// equal it.
					if (restrictID == null || restrictID.equals(r.getRestrictID()))
						return checkClientVersion(client, restriction, request);
				}
			}
			break;
		default:
			return ClientAuthorization.UNAUTHORIZED;
		}

		return ClientAuthorization.UNAUTHORIZED;
	}

	/**
	 * Setting bypass.admin.version.enforcement to "true" skips the version test entirely.
	 */
	private ClientAuthorization checkClientVersion(KnownClient client,
			AuthenticationRestrictionType restriction,
			DeliveryWebServiceRequest<?> request) {
		// early test for really old clients
		if (!"true".equals(System.getProperty("bypass.admin.version.enforcement"))) {
			Version minimumVersion = restriction.getMinimumVersion(client);
			Version clientVersion = request.getClientVersion();
			if (clientVersion == null)
				clientVersion = VERSION_420;
			// Expired when the minimum is above the client, e.g. minimum 5.0.0 against a 4.2.0
			// client; equal versions pass.
			if (minimumVersion.compareTo(clientVersion) > 0) {
				return ClientAuthorization.EXPIRED_CLIENT;
			}
		}
		return ClientAuthorization.AUTHORIZED;
	}

	public void setLoggedInAt(long loggedInAt) {
		this.loggedInAt = loggedInAt;
	}

	@XmlAttribute
	public long getLoggedInAt() {
		return loggedInAt;
	}

}
