/*
 * Pairs a server URI with a sequence number, stored as the uri and seq XML attributes. Ordering
 * compares only the URI, so a sorted set keeps one entry per server, and the URI must be set
 * before any comparison.
 */
package com.privavik.pulse.tools.delivery.workservice.ui.module;

import javax.xml.bind.annotation.XmlAttribute;

public final class ServerSequenceID implements Comparable<ServerSequenceID>{
	private String serverURI;
	private long sequenceID;
	
	@XmlAttribute(name="uri")
	public String getServerURI() {		
		return serverURI;
	}
	public void setServerURI(String serverURI) {
		this.serverURI = serverURI;
	}
	@XmlAttribute(name="seq")
	public long getSequenceID() {
		return sequenceID;
	}
	public void setSequenceID(long sequenceID) {
		this.sequenceID = sequenceID;
	}
	public int compareTo(ServerSequenceID sid) {
		return serverURI.compareTo(sid.serverURI);
	}
}
