/*
 * An ADMIN_CHANGE event that records the originator of an admin change. It is marked singleton and
 * transient, never reports itself active, and cloneForTransmission returns this same instance
 * rather than a copy.
 */
package com.privavik.pulse.common.delivery.ws.event;

public class AdminChangedEvent extends DeliveryEvent implements ISingletonEvent, ITransientEvent {

	private String originatorID;

	public AdminChangedEvent() {
		this(null);
	}
	
	public AdminChangedEvent(String originatorID) {
		super(EventType.ADMIN_CHANGE);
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
