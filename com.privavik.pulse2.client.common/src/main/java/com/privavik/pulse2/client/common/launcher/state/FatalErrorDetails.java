package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.State;

import org.eclipse.core.runtime.IStatus;

/**
 * Holds information about fatal error details.
 * 
 */
public class FatalErrorDetails {

	private String pageTitle;
	private String pageDescription;
	private String message;
	private IStatus status;
	private State backState;

	public FatalErrorDetails( State backState, String pageTitle, String pageDescription, String message, IStatus status ) {
		this.pageTitle = pageTitle;
		this.pageDescription = pageDescription;
		this.message = message;
		this.status = status;
		this.backState = backState;
	}
	
	/**
	 * The state the error page returns to; newFatalError passes it to FatalErrorTransition as the
	 * go-back target.
	 */
	public State getBackState() {
		return backState;
	}
	
	/**
	 * @return short summary of the error
	 */
	public String getPageTitle() {
		return pageTitle;
	}
	
	/**
	 * @return detailed description of the error
	 */
	public String getPageDescription() {
		return pageDescription;
	}
	
	/**
	 * @return user-friendly message
	 */
	public String getMessage() {
		return message;
	}
	
	/**
	 * @return technical details as error status
	 */
	public IStatus getStatus() {
		return status;
	}
}
