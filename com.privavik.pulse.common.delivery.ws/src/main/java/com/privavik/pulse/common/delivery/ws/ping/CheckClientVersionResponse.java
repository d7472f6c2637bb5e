/*
 * Reply to the client version check, read from an advancedPingResponse element. The numeric status
 * code held by the superclass is mapped to a PingResponseCode. The installer metadata, the
 * server's public key and the set of server extensions travel as XML through their own adapters.
 */
package com.privavik.pulse.common.delivery.ws.ping;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import java.security.PublicKey;
import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "advancedPingResponse")
public class CheckClientVersionResponse extends AbstractDeliveryWebServiceResponse 
{
	/**
	 * Codes 0, 102 and 103 have their own names. Any other code, including -1, reads as UNKNOWN.
	 */
	public enum PingResponseCode {
		NONE(0),
		UNKNOWN(-1),
		OUT_OF_DATE(102),
		SERVER_UNAVAILABLE(103);
		
		private int code;
		
		private PingResponseCode(int code) {
			this.code = code;
		}
		
		public int code() {
			return code;
		}
		
		/**
		 * Scans the constants in order. For example, 102 gives OUT_OF_DATE, while 500 matches
		 * nothing and falls through to UNKNOWN.
		 */
		public static PingResponseCode fromCode(int code) {
			for (PingResponseCode response : values ())
				if (response.code () == code)
					return response;
			return UNKNOWN;
		}
	}
	
	private InstallerMetadata installerMetadata;
	private PublicKey publicKey;
	private SortedSet<ServerExtension> serverExtensions;
	
	/**
	 * Derived from the status on each call rather than stored, so it is kept out of the XML. When
	 * there is no status at all, the result is NONE rather than UNKNOWN.
	 */
	@XmlTransient
	public PingResponseCode getResponseCode() {
		if (getStatus() == null)
			return PingResponseCode.NONE;
		return PingResponseCode.fromCode (getStatus().getCode ());
	}

	@XmlElement(name="installer-metadata")
	public InstallerMetadata getInstallerMetadata() {
		return installerMetadata;
	}

	public void setInstallerMetadata(InstallerMetadata metadata) {
		this.installerMetadata = metadata;
	}

	@XmlElement(name="public-key")
	@XmlJavaTypeAdapter(PublicKeyJavaTypeAdapter.class)
	public PublicKey getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	@XmlAttribute(name="server-extensions")
	@XmlJavaTypeAdapter(ServerExtensionsJavaTypeAdapter.class)
	public SortedSet<ServerExtension> getServerExtensions() {
		return serverExtensions;
	}

	public void setServerExtensions(SortedSet<ServerExtension> serverExtensions) {
		this.serverExtensions = serverExtensions;
	}
	
}
