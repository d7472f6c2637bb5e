package com.privavik.pulse.installer.machine;

/**
 * Thrown through modules and processors to end the running sequence at once.
 */
public class SequenceTerminated extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SequenceTerminated(String message) {
		super(message);
	}
}
