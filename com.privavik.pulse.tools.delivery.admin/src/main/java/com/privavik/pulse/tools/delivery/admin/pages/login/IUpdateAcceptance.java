/*
 * Lets a caller block until an update is accepted, or stop on interruption.
 */
package com.privavik.pulse.tools.delivery.admin.pages.login;

public interface IUpdateAcceptance {

	void waitForAccepdedUpdate() throws InterruptedException;
}
