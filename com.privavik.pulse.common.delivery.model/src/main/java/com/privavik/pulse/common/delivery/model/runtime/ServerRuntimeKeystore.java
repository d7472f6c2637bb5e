/*
 * Binds the signing keystore's settings to XML attributes with JAXB: the keystore file name, the
 * key alias, the certificate expiry, and whether signing uses a timestamp authority URL.
 */
package com.privavik.pulse.common.delivery.model.runtime;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The keystore the server signs imported third-party content with.
 */
@XmlType(name = "keystore")
public class ServerRuntimeKeystore {

	private String filename;
	private String keyAlias;
	/**
	 * This is a primitive, so a missing expires-on attribute unmarshals as 0, the unknown case.
	 */
	private long expiresOn;
	/**
	 * This is read from uses-tsa-url; it is false when the attribute is missing.
	 */
	private boolean usesTSAURL;

	@XmlAttribute(name = "filename")
	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	@XmlAttribute(name = "key-alias")
	public String getKeyAlias() {
		return keyAlias;
	}

	public void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}

	/**
	 * Expiry of the signing certificate in milliseconds since the epoch; 0 when unknown.
	 */
	@XmlAttribute(name = "expires-on")
	public long getExpiresOn() {
		return expiresOn;
	}

	public void setExpiresOn(long expiresOn) {
		this.expiresOn = expiresOn;
	}

	@XmlAttribute(name = "uses-tsa-url")
	public boolean isUsesTSAURL() {
		return usesTSAURL;
	}

	public void setUsesTSAURL(boolean usesTSAURL) {
		this.usesTSAURL = usesTSAURL;
	}
}
