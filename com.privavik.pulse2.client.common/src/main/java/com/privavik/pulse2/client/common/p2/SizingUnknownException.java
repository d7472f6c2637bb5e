/*
 * Unchecked exception for a size that cannot be determined, offering the four usual constructor
 * forms and adding no fields or behaviour.
 */
package com.privavik.pulse2.client.common.p2;

public class SizingUnknownException extends RuntimeException {
	private static final long serialVersionUID = -3497364015713359130L;
	
	public SizingUnknownException(){
		super();
	}

	public SizingUnknownException( String message ){
		super( message );
	}

	public SizingUnknownException( Throwable t ){
		super( t );
	}

	public SizingUnknownException( String message, Throwable t ){
		super( message, t );
	}
}
