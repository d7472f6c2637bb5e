/*
 * Authenticated admin request that uploads a Java signing keystore to "signing/java/settings".
 * Keystore and signing-key settings travel as short-named XML attributes of an
 * uploadKeystoreRequest element, while the keystore bytes come from a separate stream provider
 * through the IBinaryWebServiceRequest contract. The caller should set both the attributes and the
 * provider before sending.
 */
package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.common.delivery.ws.IBinaryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "uploadKeystoreRequest")
public class UploadKeystoreRequest extends
		AuthenticatedWebServiceRequest<UploadKeystoreResponse> implements
		IBinaryWebServiceRequest {

	/**
	 * Source of the binary keystore content; it is marked transient below, so it never appears in
	 * the XML.
	 */
	private IBinaryStreamProvider streamProvider;

	private String keystoreFilename;
	private String keystorePassword;
	private String signingKeyAlias;
	private String signingKeyPassword;
	private String tsaURL;
	/**
	 * A primitive long, so when it is not set it is marshalled as keyexpires="0" rather than being
	 * left out.
	 */
	private long signingKeyExpiresOn;

	public UploadKeystoreRequest() {
		super(UploadKeystoreResponse.class);
	}

	/**
	 * The XML attribute names differ from the property names, for example keystorepass for
	 * keystorePassword, so the receiving side must read them by these names.
	 */
	@XmlAttribute(name = "keystorefilename")
	public String getKeystoreFilename() {
		return keystoreFilename;
	}

	public void setKeystoreFilename(String keystoreFilename) {
		this.keystoreFilename = keystoreFilename;
	}

	@XmlAttribute(name = "keystorepass")
	public String getKeystorePassword() {
		return keystorePassword;
	}

	public void setKeystorePassword(String keystorePassword) {
		this.keystorePassword = keystorePassword;
	}

	@XmlAttribute(name = "keyalias")
	public String getSigningKeyAlias() {
		return signingKeyAlias;
	}

	public void setSigningKeyAlias(String signingKeyAlias) {
		this.signingKeyAlias = signingKeyAlias;
	}

	@XmlAttribute(name = "keypass")
	public String getSigningKeyPassword() {
		return signingKeyPassword;
	}

	public void setSigningKeyPassword(String signingKeyPassword) {
		this.signingKeyPassword = signingKeyPassword;
	}

	@XmlAttribute(name = "keyexpires")
	public long getSigningKeyExpiresOn() {
		return signingKeyExpiresOn;
	}

	public void setSigningKeyExpiresOn(long signingKeyExpiresOn) {
		this.signingKeyExpiresOn = signingKeyExpiresOn;
	}

	@XmlAttribute(name = "tsaurl")
	public String getTsaURL() {
		return tsaURL;
	}

	public void setTsaURL(String tsaURL) {
		this.tsaURL = tsaURL;
	}

	@Override
	public void setStreamProvider(IBinaryStreamProvider streamProvider) {
		this.streamProvider = streamProvider;
	}

	/**
	 * XmlTransient keeps the provider out of marshalling; the stream is reached only through this
	 * getter.
	 */
	@XmlTransient
	@Override
	public IBinaryStreamProvider getStreamProvider() {
		return streamProvider;
	}

	@Override
	public WSPath getWSRelativePath() {
		// A fresh path object is built on each call for the admin signing settings endpoint.
		return new WSPath(WSType.WSADMIN, "signing/java/settings");
	}

}
