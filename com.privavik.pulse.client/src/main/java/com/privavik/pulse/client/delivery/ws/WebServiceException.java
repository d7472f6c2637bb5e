package com.privavik.pulse.client.delivery.ws;

import com.privavik.pulse.common.delivery.model.exception.DeliveryException;

/**
 * Generic exception type for things that go wrong calling the delivery services
 */
public class WebServiceException extends DeliveryException {
	
	private static final long serialVersionUID = 4746566069218451902L;

	public WebServiceException( ) {
		super( );
	}
	
	public WebServiceException(String message) {
		super(message);
	}
	
	public WebServiceException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * invoke raises this for a missing login or version and wraps any failure during the call.
	 */
	public WebServiceException(String message, Throwable cause) {
		super(message, cause);
	}

}
