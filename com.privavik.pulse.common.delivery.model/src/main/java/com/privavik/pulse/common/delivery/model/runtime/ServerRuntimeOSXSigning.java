/*
 * Binds the Mac OS X signing settings to XML attributes: the signer id, the timestamp server URL
 * and whether installers must be signed.
 */
package com.privavik.pulse.common.delivery.model.runtime;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * How the server signs Mac OS X installers.
 */
@XmlType(name = "osx-signing")
public class ServerRuntimeOSXSigning {

	private String signerID;
	private String timestampURL;
	/**
	 * This is a primitive boolean, so a file without require-signed reads as false.
	 */
	private boolean requireSignedInstallers;

	@XmlAttribute(name = "signer-id")
	public String getSignerID() {
		return signerID;
	}

	public void setSignerID(String signerID) {
		this.signerID = signerID;
	}

	@XmlAttribute(name = "timestamp-url")
	public String getTimestampURL() {
		return timestampURL;
	}

	public void setTimestampURL(String timestampURL) {
		this.timestampURL = timestampURL;
	}

	@XmlAttribute(name = "require-signed")
	public boolean isRequireSignedInstallers() {
		return requireSignedInstallers;
	}

	public void setRequireSignedInstallers(boolean requireSignedInstallers) {
		this.requireSignedInstallers = requireSignedInstallers;
	}
}
