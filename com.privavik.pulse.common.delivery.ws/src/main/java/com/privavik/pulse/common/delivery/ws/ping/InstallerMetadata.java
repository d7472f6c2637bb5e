/*
 * Plain bean describing where to fetch an installer and how to check it: its url, size and CRC
 * checksum, each written as an XML attribute. The two numbers read as zero until they are set.
 */
package com.privavik.pulse.common.delivery.ws.ping;

import javax.xml.bind.annotation.XmlAttribute;

public class InstallerMetadata 
{
	private String url;
	private long size;
	private long crcChecksum;
	
	@XmlAttribute(name="url")
	public String getUrl() {
		return url;
	}

	@XmlAttribute(name="size")
	public long getSize() {
		return size;
	}

	@XmlAttribute(name="crc-checksum")
	public long getCrcChecksum() {
		return crcChecksum;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setCrcChecksum(long crcChecksum) {
		this.crcChecksum = crcChecksum;
	}

}
