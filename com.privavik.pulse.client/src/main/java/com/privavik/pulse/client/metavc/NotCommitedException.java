/*
 * Subtype of DeliveryException with no added state; its constructors only forward the message and
 * cause to the superclass, so callers can catch it separately by type.
 */
package com.privavik.pulse.client.metavc;

import com.privavik.pulse.common.delivery.model.exception.DeliveryException;

public class NotCommitedException extends DeliveryException
{
	/**
	 * Fixed serialization id; keep it stable so instances serialized earlier can still be read
	 * back.
	 */
	private static final long serialVersionUID = -7064693400358527403L;
	
	public NotCommitedException()
	{
		super();
	}
	
	public NotCommitedException(String string)
	{
		super(string);
	}
	
	public NotCommitedException(Throwable throwable)
	{
		super(throwable);
	}
	
	public NotCommitedException(String string,
								Throwable throwable)
	{
		super(string,
			  throwable);
	}
}
