package com.privavik.pulse.common.delivery.model.exception;

/**
 * Checked failure of a delivery operation (web service call, model storage, serialization).
 */
public class DeliveryException extends Exception {

	private static final long serialVersionUID = 1L;

	public DeliveryException() {
		super();
	}

	public DeliveryException(String message) {
		super(message);
	}

	public DeliveryException(Throwable cause) {
		super(cause);
	}

	public DeliveryException(String message, Throwable cause) {
		super(message, cause);
	}
}
