package com.privavik.pulse.common.delivery.model.exception;

/**
 * A model object or web-service message could not be written to or read from XML.
 */
public class DeliverySerializationException extends DeliveryException {

	private static final long serialVersionUID = 1L;

	public DeliverySerializationException(String message) {
		super(message);
	}

	public DeliverySerializationException(Throwable cause) {
		super(cause);
	}

	public DeliverySerializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
