/*
 * Checked exception that carries the CommandLineArgument needing a parameter, fixed at
 * construction and read through getArg.
 */
package com.privavik.pulse2.client.common.p2;

public class ParameterRequiredException extends Exception {

	private static final long serialVersionUID = -417525652511447717L;
	
	private final CommandLineArgument arg;

	public ParameterRequiredException(CommandLineArgument arg) {
		this.arg = arg;
	}
	
	public CommandLineArgument getArg() {
		return arg;
	}
}
