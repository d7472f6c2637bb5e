/*
 * Marks a reset of data files and names its originator. It is singleton and transient, never
 * active, and cloneForTransmission returns this same instance rather than a copy.
 */
package com.privavik.pulse.common.delivery.ws.event;

public class DataFilesResetEvent extends DeliveryEvent implements ITransientEvent, ISingletonEvent {

	private String originatorID = null;

	public DataFilesResetEvent() {
		this(null);
	}

	public DataFilesResetEvent(String originatorID) {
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
