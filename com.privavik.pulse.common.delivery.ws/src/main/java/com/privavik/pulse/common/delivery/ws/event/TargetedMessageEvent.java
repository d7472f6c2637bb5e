/*
 * A TARGETED_MESSAGE event carrying a target, a message and extra data as XML attributes, plus an
 * expiry time.
 */
package com.privavik.pulse.common.delivery.ws.event;

import javax.xml.bind.annotation.XmlAttribute;

public class TargetedMessageEvent extends DeliveryEvent {

	private String target;
	private String message;
	private String extraData;
	
	/**
	 * Set at construction to the current time plus 180000 ms (3 minutes). A copy built in
	 * cloneForTransmission gets its own fresh value first, which setExpiresAt then replaces with
	 * the source's.
	 */
	private long expiresAt = System.currentTimeMillis() + (3 * 60 * 1000);
	
	public TargetedMessageEvent() {
		super(EventType.TARGETED_MESSAGE);
	}
	
	@XmlAttribute(name="target")	
	public String getTarget() {
		return target;
	}
	
	public void setTarget(String target) {
		this.target = target;
	}

	@XmlAttribute(name="message")
	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	@XmlAttribute(name="extradata")
	public String getExtraData() {
		return extraData;
	}
	
	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}
	
	@XmlAttribute(name="expires")
	public void setExpiresAt(long expiresAt) {
		this.expiresAt = expiresAt;
	}
	
	public long getExpiresAt() {
		return expiresAt;
	}
	
	/**
	 * The copy takes expiresAt from this event. The target, message, extra data and sequence ID
	 * are carried over as well.
	 */
	@Override
	public DeliveryEvent cloneForTransmission() {
		// The no-arg constructor gives the copy type TARGETED_MESSAGE and sequence ID -1 before
		// the setters run.
		TargetedMessageEvent copy = new TargetedMessageEvent();
		copy.setTarget(getTarget());
		copy.setMessage(getMessage());
		copy.setExtraData(getExtraData());
		copy.setSequenceID(getSequenceID());
		copy.setExpiresAt(getExpiresAt());
		return copy;
	}

	@Override
	public boolean isActive() {
		return false;
	}
}
