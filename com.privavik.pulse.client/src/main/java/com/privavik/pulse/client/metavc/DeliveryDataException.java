/*
 * Subtype of DeliveryException that adds no state or behavior; each of its four constructors
 * passes its arguments unchanged to the matching superclass constructor.
 */
package com.privavik.pulse.client.metavc;

import com.privavik.pulse.common.delivery.model.exception.DeliveryException;

public class DeliveryDataException extends DeliveryException
{
	/**
	 * Fixed serialization id; changing it stops instances serialized earlier from deserializing
	 * into this class.
	 */
	private static final long serialVersionUID = 4226219842144495053L;
	
	public DeliveryDataException()
	{
		super();
	}
	
	public DeliveryDataException(String string)
	{
		super(string);
	}
	
	public DeliveryDataException(Throwable throwable)
	{
		super(throwable);
	}
	
	public DeliveryDataException(String string,
								 Throwable throwable)
	{
		super(string, throwable);
	}
}
