/*
 * Carries the events returned for an event request along with the latest sequence ID, which is -1
 * if never set. Inside an events wrapper, each entry's element name picks its class: alert,
 * targeted-message, sync, datafiles-reset and admin-change map to the five event subclasses.
 */
package com.privavik.pulse.common.delivery.ws.event;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="event-response")
public class EventResponse extends AbstractDeliveryWebServiceResponse {

	private long latestSequenceID = -1;

	/**
	 * Starts as an empty list, so getEvents returns null only after setEvents has been passed
	 * null.
	 */
	private List<DeliveryEvent> events = new ArrayList<DeliveryEvent>();

	public EventResponse() {
	}

	public long getLatestSequenceID() {
		return latestSequenceID;
	}

	public void setLatestSequenceID(long latestSequenceID) {
		this.latestSequenceID = latestSequenceID;
	}

	@XmlElementWrapper(name = "events")
	@XmlElements(value = { @XmlElement(name = "alert", type = AlertEvent.class),
			@XmlElement(name = "targeted-message", type = TargetedMessageEvent.class),
			@XmlElement(name = "sync", type = SyncEvent.class),
			@XmlElement(name = "datafiles-reset", type = DataFilesResetEvent.class),
			@XmlElement(name = "admin-change", type = AdminChangedEvent.class)})
	public List<DeliveryEvent> getEvents() {
		return events;
	}

	public void setEvents(List<DeliveryEvent> events) {
		this.events = events;
	}
}
