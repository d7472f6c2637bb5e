/*
 * Receives build messages and errors, each with format parameters.
 */
package com.privavik.pulse.tools.installer;

public interface IBuildLog {
	public void message(String message, Object...parms);
	public void error(Exception e, String message, Object...parms);
}
