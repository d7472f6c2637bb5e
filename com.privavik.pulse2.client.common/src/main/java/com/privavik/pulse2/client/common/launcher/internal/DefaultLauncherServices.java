/*
 * Sends launcher account actions to the server as MaynstallActionRequests, each built as
 * attributes on the request data element: login, re-login, anonymous login, registration, trial
 * start, password reset, direct-launch login and blueprint conversion. Responses are turned into a
 * LoginResponse or another small result. Actions that carry a password first fetch an RSA public
 * key with getPublicKey and send the password encrypted and Base64-encoded through encode.
 * Transport failures become CoreException, except an unknown host, which becomes
 * DisconnectedException. Before sending its own request, register may call loginAnonymously to
 * migrate local anonymous profiles.
 */
package com.privavik.pulse2.client.common.launcher.internal;

import com.privavik.pulse2.client.common.exec.CommonExecActivator;
import com.privavik.pulse2.client.common.launcher.DisconnectedException;
import com.privavik.pulse2.client.common.launcher.ILauncherServices;
import com.privavik.pulse2.client.common.launcher.ILocalEnvironment;
import com.privavik.pulse2.client.common.launcher.LoginResponse;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.internal.ClientEnvironmentServicesInternal;
import com.privavik.pulse2.client.common.provisioning.internal.services.AnonymousServices;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitation;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitationAction;
import com.privavik.pulse2.client.installer.common.PulseInstallDefinition;
import com.privavik.pulse2.model.UserEnablementType;
import com.privavik.pulse2.model.util.PasswordResetMessage;

import java.io.IOException;
import java.math.BigInteger;
import java.net.UnknownHostException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.client.core.RemoteCoreException;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

import java.util.Base64;

public class DefaultLauncherServices implements ILauncherServices {

	public DefaultLauncherServices(ILocalEnvironment environment) {
	}

	/**
	 * Logs in again without credentials. The request carries only the client time, the optional
	 * blueprint and invitation IDs, and the quietResponse flag.
	 */
	public LoginResponse relogin(String blueprintId,
			ClientInvitation acceptedInvitation, IProgressMonitor monitor)
			throws CoreException, DisconnectedException {
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("login");
		Element requestData = request.getRequestData();
		requestData.setAttribute("client_time", Long.toString(System
				.currentTimeMillis()));
		if (blueprintId != null) {
			requestData.setAttribute("blueprint_id", blueprintId);
		}
		if (acceptedInvitation != null) {
			requestData.setAttribute("invite_id", acceptedInvitation
					.getInviteID());
			// A REPLACE invitation also sends the primary ID of its candidate blueprint; other
			// actions send only invite_id.
			if (ClientInvitationAction.REPLACE.equals(acceptedInvitation
					.getAction())) {
				requestData.setAttribute("replace_rmb_id",
						acceptedInvitation.getCandidateBlueprint()
								.getPrimaryID());
			}
		}
		requestData.setAttribute("quietResponse", Boolean.TRUE.toString());

		MaynstallActionResponse response;
		try {
			// UnknownHostException must be caught before the broader IOException because it is a
			// subclass. Reordering the catches would turn an unreachable host into a CoreException
			// instead of a DisconnectedException.
			response = request.execute();
		} catch (HttpErrorResponse e) {
			throw new CoreException(CommonExecActivator
					.createErrorStatus(e));
		} catch (UnknownHostException e) {
			throw new DisconnectedException(e);
		} catch (IOException e) {
			throw new CoreException(CommonExecActivator
					.createErrorStatus(e));
		} catch (RemoteCoreException e) {
			throw new CoreException(e.getStatus());
		}
		try {
			// Any failure while reading the response, unchecked exceptions included, is reported
			// as a CoreException.
			return LoginResponse.fromLoginActionResponse(response, true);
		} catch (Exception e) {
			throw new CoreException(CommonExecActivator
					.createErrorStatus(e));
		}
	}

	public LoginResponse login(String username, String password,
			String blueprintId, String product,
			ClientInvitation acceptedInvitation,
			boolean migrateAnonymousUser, IProgressMonitor monitor)
			throws CoreException, DisconnectedException {

		// The key is fetched before the request is built because the password is encrypted with
		// it. A response without a usable public_key is reported as being disconnected.
		RSAPublicKey publicKey = getPublicKey(monitor);
		if (publicKey == null) {
			throw new DisconnectedException();
		}

		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("login");
		Element requestData = request.getRequestData();
		requestData.setAttribute("_authenticate", Boolean.TRUE.toString());
		requestData.setAttribute("username", username);
		// The plain password never goes into the request; only its encrypted Base64 text does.
		requestData.setAttribute("password", encode(password, publicKey));
		requestData.setAttribute("migrateAnonymousUser",
				String.valueOf(migrateAnonymousUser));
		if (blueprintId != null) {
			requestData.setAttribute("blueprint_id", blueprintId);
		}
		if (product != null) {
			requestData.setAttribute("product", product);
		}
		if (acceptedInvitation != null) {
			requestData.setAttribute("invite_id", acceptedInvitation
					.getInviteID());
			if (ClientInvitationAction.REPLACE.equals(acceptedInvitation
					.getAction())) {
				requestData.setAttribute("replace_rmb_id",
						acceptedInvitation.getCandidateBlueprint()
								.getPrimaryID());
			}
		}
		requestData.setAttribute("client_time", Long.toString(System
				.currentTimeMillis()));

		MaynstallActionResponse response;
		try {
			response = request.execute();
		} catch (HttpErrorResponse e) {
			throw new CoreException(CommonExecActivator
					.createErrorStatus(e));
		} catch (UnknownHostException e) {
			throw new DisconnectedException(e);
		} catch (IOException e) {
			throw new CoreException(CommonExecActivator
					.createErrorStatus(e));
		} catch (RemoteCoreException e) {
			throw new CoreException(e.getStatus());
		}
		try {
			return LoginResponse.fromLoginActionResponse(response, true);
		} catch (Exception e) {
			throw new CoreException(CommonExecActivator
					.createErrorStatus(e));
		}
	}

	/**
	 * Encrypts the password's UTF-8 bytes with RSA and PKCS#1 v1.5 padding, then Base64-encodes
	 * them. Any failure, such as a password too long for the key, is rethrown unchecked.
	 */
	private String encode(String password, RSAPublicKey publicKey) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);

			// MIME encoding splits the text into 76-character lines joined by a newline. A
			// 2048-bit key gives 256 bytes, or 344 characters, sent as five lines.
			Base64.Encoder base64Encoder = Base64.getMimeEncoder(76, new byte[] { '\n' });
			return base64Encoder.encodeToString(cipher.doFinal(password
					.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads the public_key attribute as two hexadecimal numbers, modulus then exponent, split at
	 * the first colon. Without a colon it returns null.
	 */
	private RSAPublicKey getPublicKey(IProgressMonitor monitor)
			throws CoreException, DisconnectedException {

		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("getPublicKey");

		MaynstallActionResponse response;
		try {
			response = request.execute();
		} catch (HttpErrorResponse e) {
			throw new CoreException(CommonExecActivator
					.createErrorStatus(e));
		} catch (IOException e) {
			// Here any IOException other than an HttpErrorResponse becomes a
			// DisconnectedException, not only an unknown host as in the other actions.
			throw new DisconnectedException(e);
		}

		String publicKeyString = response.getResponseData().getAttribute(
				"public_key");
		if (publicKeyString != null) {
			int colon = publicKeyString.indexOf(':');
			if (colon < 0) {
				return null;
			}
			String publicModulusString = publicKeyString.substring(0, colon);
			String publicExponentString = publicKeyString.substring(colon + 1);
			// Example: a public_key of c5:3 gives modulus 197 and exponent 3.
			BigInteger publicModulus = new BigInteger(publicModulusString, 16);
			BigInteger publicExponent = new BigInteger(publicExponentString, 16);

			KeyFactory keyFactory;
			try {
				// A missing RSA factory or a rejected key spec is rethrown unchecked, so it
				// bypasses the CoreException mapping used elsewhere.
				keyFactory = KeyFactory.getInstance("RSA");
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException(e);
			}
			try {
				return (RSAPublicKey) keyFactory.generatePublic(new RSAPublicKeySpec(publicModulus,
						publicExponent));
			} catch (InvalidKeySpecException e) {
				throw new RuntimeException(e);
			}
		}
		return null;
	}

	public LoginResponse loginAnonymously(String clientUUID,
			String blueprintId, String product,
			boolean disconnectHandshakeSession, IProgressMonitor monitor)
			throws CoreException, DisconnectedException {

		RSAPublicKey publicKey = getPublicKey(monitor);
		if (publicKey == null) {
			throw new DisconnectedException();
		}

		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("loginAnonymously");
		Element requestData = request.getRequestData();
		// Anonymous logins send a fixed display name and the fixed password anonymous, encrypted
		// the same way as a real one.
		requestData.setAttribute("display_name", "Anonymous User");
		requestData.setAttribute("password", encode("anonymous", publicKey));
		if (blueprintId != null) {
			requestData.setAttribute("blueprint_id", blueprintId);
		}
		if (product != null) {
			requestData.setAttribute("product", product);
		}
		requestData.setAttribute("client_time", Long.toString(System
				.currentTimeMillis()));

		MaynstallActionResponse response;
		try {
			response = request.execute();
		} catch (HttpErrorResponse e) {
			throw new CoreException(CommonExecActivator
					.createErrorStatus(e));
		} catch (UnknownHostException e) {
			throw new DisconnectedException(e);
		} catch (IOException e) {
			throw new CoreException(CommonExecActivator
					.createErrorStatus(e));
		} catch (RemoteCoreException e) {
			throw new CoreException(e.getStatus());
		}
		try {
			// Unlike the other logins, this second argument comes from the caller; register passes
			// false.
			return LoginResponse.fromLoginActionResponse(response,
					disconnectHandshakeSession);
		} catch (Exception e) {
			throw new CoreException(CommonExecActivator
					.createErrorStatus(e));
		}
	}

	public LoginResponse register(String username,
			Set<String> emailAddresses, String displayName,
			String password, ClientInvitation acceptedInvitation,
			IProgressMonitor monitor) throws CoreException,
			DisconnectedException {
		// The task has four units: one for listing local blueprints, one for the anonymous login
		// and one for migration. getPublicKey receives the parent monitor itself.
		SubMonitor sm = SubMonitor.convert(monitor);
		sm.beginTask("Registering new user", 4);

		// before registration we need to check whether the client had a
		// previous profile and if so, then translate it to other profile ID
		if (!ClientBlueprintServices.getClientBlueprints(-1,
				sm.newChild(1)).isEmpty()) {
			// we need to translate client only IDs
			// here we translate anonymous blueprints' handshake IDs to the new
			// anonymous user
			// to be migrated/associated by the server with the new registered
			// user login
			try {
				// Logs in anonymously with a fresh handshake ID, then migrates the existing
				// client-only profiles to the user ID returned, before the registration request is
				// sent.
				LoginResponse response = loginAnonymously(
						new PulseInstallDefinition().setupUniqueHandshakeID(),
						null, null, false, sm.newChild(1));
				AnonymousServices.migrateClientOnlyAnonymousProfiles(
						response.getUser().getId(), sm.newChild(1));
			} catch (CoreException err) {
				// Only CoreException is logged and ignored. A DisconnectedException from the
				// anonymous login aborts registration before the request is sent.
				Logger.getLogger(LauncherFlow.class.getName()).log(
						Level.SEVERE,
						"Could not migrate client only anonymous profiles.", err);
			}
		}

		RSAPublicKey publicKey = getPublicKey(sm);
		if (publicKey == null) {
			throw new DisconnectedException();
		}

		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("login");
		Element requestRoot = request.getRequestData();
		// Each address becomes its own email_address child element holding the address as text; an
		// empty set adds none.
		for (String emailAddress : emailAddresses) {
			Element emailAddressElement = MaynstallElements.createElement(
					requestRoot, "email_address");
			Document document = emailAddressElement.getOwnerDocument();
			Text text = document.createTextNode(emailAddress);
			emailAddressElement.appendChild(text);
		}
		requestRoot.setAttribute("username", username);
		requestRoot.setAttribute("display_name", displayName);
		requestRoot.setAttribute("password", encode(password, publicKey));
		// Registration reuses the login action name, with is_registering set to true.
		requestRoot.setAttribute("is_registering", Boolean.TRUE.toString());
		requestRoot.setAttribute("client_time", Long.toString(System
				.currentTimeMillis()));
		if (acceptedInvitation != null) {
			requestRoot.setAttribute("invite_id", acceptedInvitation
					.getInviteID());
			if (ClientInvitationAction.REPLACE.equals(acceptedInvitation
					.getAction())) {
				requestRoot.setAttribute("replace_rmb_id",
						acceptedInvitation.getCandidateBlueprint()
								.getPrimaryID());
			}
		}

		MaynstallActionResponse response;
		try {
			response = request.execute();
		} catch (RemoteCoreException e) {
			throw new CoreException(e.getStatus());
		} catch (HttpErrorResponse e) {
			throw new CoreException(CommonExecActivator
					.createErrorStatus(e));
		} catch (UnknownHostException e) {
			throw new DisconnectedException(e);
		} catch (IOException e) {
			throw new CoreException(CommonExecActivator
					.createErrorStatus(e));
		}
		try {
			return LoginResponse.fromLoginActionResponse(response, true);
		} catch (Exception e) {
			throw new CoreException(CommonExecActivator
					.createErrorStatus(e));
		}
	}

	public LauncherUser startTrialEnablement(LauncherUser user,
			UserEnablementType type) throws CoreException {
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("startTrial");
		request.getRequestData().setAttribute("enablement_type",
				type.toString());
		request.getRequestData().setAttribute("client_time",
				Long.toString(System.currentTimeMillis()));
		MaynstallActionResponse response;
		try {
			response = request.execute();
		} catch (RemoteCoreException e) {
			throw new CoreException(e.getStatus());
		} catch (HttpErrorResponse e) {
			throw new CoreException(CommonExecActivator
					.createErrorStatus(e));
		} catch (IOException e) {
			throw new CoreException(CommonExecActivator
					.createErrorStatus(e));
		}
		// An error response yields null. Otherwise the first user child supplies both the email
		// recorded as the logged-in user and the returned LauncherUser.
		if (!response.isError()) {
			Element element = MaynstallElements.findFirstChild(response
					.getResponseData(), "user");

			ClientEnvironmentServicesInternal.setLoggedInUser(element
					.getAttribute("email"));
			return LauncherUser.fromElement(element);
		}
		return null;
	}

	public PasswordResetMessage resetPassword(String email,
			IProgressMonitor monitor) throws CoreException {
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("resetPassword");
		Element requestData = request.getRequestData();
		// Sent with _authenticate false, unlike the credential login, and without a client_time
		// attribute.
		requestData.setAttribute("_authenticate", Boolean.FALSE.toString());
		requestData.setAttribute("password_reset_email", email);
		try {
			MaynstallActionResponse response = request.execute();
			try {
				String value = response.getResponseData().getAttribute(
						"password_reset_message");
				// A response value that valueOf rejects, or any other Throwable while reading it,
				// becomes PasswordResetMessage.ERROR instead of an exception.
				return PasswordResetMessage.valueOf(value);
			} catch (Throwable e) {
				return PasswordResetMessage.ERROR;
			}
		} catch (RemoteCoreException e) {
			throw new CoreException(e.getStatus());
		} catch (HttpErrorResponse e) {
			throw new CoreException(CommonExecActivator
					.createErrorStatus(e));
		} catch (IOException e) {
			throw new CoreException(CommonExecActivator
					.createErrorStatus(e));
		}
	}

	public LoginResponse directLaunchLogin(String tokenValue,
			IProgressMonitor monitor) throws CoreException {
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("login");
		Element requestRoot = request.getRequestData();
		// The token is sent in the blueprint_id attribute; no public key or password is involved.
		requestRoot.setAttribute("blueprint_id", tokenValue);
		requestRoot.setAttribute("client_time", Long.toString(System
				.currentTimeMillis()));

		MaynstallActionResponse response;
		try {
			// With no UnknownHostException branch, an unreachable host surfaces here as a
			// CoreException, matching the signature, which declares only CoreException.
			response = request.execute();
		} catch (HttpErrorResponse e) {
			throw new CoreException(CommonExecActivator
					.createErrorStatus(e));
		} catch (IOException e) {
			throw new CoreException(CommonExecActivator
					.createErrorStatus(e));
		} catch (RemoteCoreException e) {
			throw new CoreException(e.getStatus());
		}
		try {
			return LoginResponse.fromLoginActionResponse(response, true);
		} catch (Exception e) {
			throw new CoreException(CommonExecActivator
					.createErrorStatus(e));
		}
	}

	public int convertBlueprint(int realmId, int blueprintId)
			throws CoreException {
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("setupRealmMemberBlueprint");
		Element requestRoot = request.getRequestData();
		requestRoot.setAttribute("blueprint", String.valueOf(blueprintId));
		requestRoot.setAttribute("realm", String.valueOf(realmId));
		// Sends the blueprint and realm IDs as decimal strings and marks the request as an
		// anonymous conversion.
		requestRoot.setAttribute("anonymousConversion", "true");

		MaynstallActionResponse response;
		try {
			response = request.execute();
		} catch (HttpErrorResponse e) {
			throw new CoreException(CommonExecActivator
					.createErrorStatus(e));
		} catch (IOException e) {
			throw new CoreException(CommonExecActivator
					.createErrorStatus(e));
		} catch (RemoteCoreException e) {
			throw new CoreException(e.getStatus());
		}
		try {
			// Returns the response's blueprint attribute as an int. A missing or non-numeric value
			// becomes a CoreException through the catch below.
			return Integer.parseInt(response.getResponseData().getAttribute(
					"blueprint"));
		} catch (Exception e) {
			throw new CoreException(CommonExecActivator
					.createErrorStatus(e));
		}
	}

}
