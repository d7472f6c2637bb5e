/*
 * Binds the Windows signing settings to XML attributes: the certificate signer subject, the
 * timestamp server URL and whether installers must be signed.
 */
package com.privavik.pulse.common.delivery.model.runtime;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * How the server signs Windows installers.
 */
@XmlType(name = "windows-signing")
public class ServerRuntimeWindowsSigning {

	/**
	 * This is kept as plain text from the signer-subject attribute.
	 */
	private String signerSubject;
	private String timestampURL;
	/**
	 * This is a primitive boolean, so a file without require-signed reads as false.
	 */
	private boolean requireSignedInstallers;

	@XmlAttribute(name = "signer-subject")
	public String getSignerSubject() {
		return signerSubject;
	}

	public void setSignerSubject(String signerSubject) {
		this.signerSubject = signerSubject;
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
