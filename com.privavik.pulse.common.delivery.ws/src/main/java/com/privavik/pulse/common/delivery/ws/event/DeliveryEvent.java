/*
 * Base of every event: an event type, a sequence ID left at -1 until setSequenceID is called, and
 * a local received-as-notification flag. Subclasses supply isActive and cloneForTransmission.
 */
package com.privavik.pulse.common.delivery.ws.event;

import javax.xml.bind.annotation.XmlAttribute;

public abstract class DeliveryEvent {

	private long sequenceID = -1;
	private EventType type;
	
	/**
	 * Set only by markReceivedAsNotification and never cleared; the transient modifier keeps it
	 * out of Java serialization.
	 */
	private transient boolean receivedAsNotification;

	@Deprecated
	public DeliveryEvent() {
	}
	
	public DeliveryEvent(EventType type) {
		this.type = type;
	}

	public final void setSequenceID(long sequenceID) {
		this.sequenceID = sequenceID;
	}

	@XmlAttribute
	public final long getSequenceID() {
		return sequenceID;
	}

	public final EventType getType() {
		return type;
	}

	public abstract boolean isActive();

	public boolean wasReceivedAsNotification() {
		return receivedAsNotification;
	}
	
	public void markReceivedAsNotification() {
		receivedAsNotification = true;
	}
	
	public abstract DeliveryEvent cloneForTransmission();
}
