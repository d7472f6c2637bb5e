/*
 * A SYNC event that names its originator. It is singleton and transient, never active, and is sent
 * as the same instance rather than a copy.
 */
package com.privavik.pulse.common.delivery.ws.event;

public class SyncEvent extends DeliveryEvent implements ITransientEvent, ISingletonEvent {

	private String originatorID = null;

	public SyncEvent() {
		this(null);
	}

	public SyncEvent(String originatorID) {
		super(EventType.SYNC);
		this.originatorID = originatorID;
	}

	@Override
	public boolean isActive() {
		return false;
	}

	public String getOriginatorID() {
		return originatorID;
	}

	public void setOriginatorID(String originatorID) {
		this.originatorID = originatorID;
	}

	@Override
	public DeliveryEvent cloneForTransmission() {
		return this;
	}
}
