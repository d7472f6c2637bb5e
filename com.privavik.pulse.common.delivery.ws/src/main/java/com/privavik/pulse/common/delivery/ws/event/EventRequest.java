/*
 * Builds the authenticated event-request sent to WSADMIN at events/receive, passing the last
 * sequence ID already seen (default -1) and a non-blocking flag. Replies are read as
 * EventResponse.
 */
package com.privavik.pulse.common.delivery.ws.event;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="event-request")
public class EventRequest extends AuthenticatedWebServiceRequest<EventResponse> {

	private long previousSequenceID = -1;
	private boolean nonBlocking;

	public EventRequest() {
		super(EventResponse.class);
	}

	public long getPreviousSequenceID() {
		return previousSequenceID;
	}
	
	public void setPreviousSequenceID(long previousSequenceID) {
		this.previousSequenceID = previousSequenceID;
	}

	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSADMIN, "events/receive");
	}

	public void setNonBlocking(boolean nonBlocking) {
		this.nonBlocking = nonBlocking;
	}
	
	@XmlAttribute
	public boolean isNonBlocking() {
		return nonBlocking;
	}
	
	/**
	 * Overrides the base timeout with 230000, which read as milliseconds is 3 minutes 50 seconds.
	 */
	@Override
	public int getTimeout() {
		return 230000;
	}
}
