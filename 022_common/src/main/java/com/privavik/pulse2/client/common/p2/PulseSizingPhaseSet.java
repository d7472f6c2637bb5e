package com.privavik.pulse2.client.common.p2;

import org.eclipse.equinox.internal.p2.engine.Phase;
import org.eclipse.equinox.internal.p2.engine.PhaseSet;

public class PulseSizingPhaseSet extends PhaseSet {

	/**
	 * The field is static, so getSizing on any instance returns the phase of the most recently
	 * constructed set.
	 */
	private static PulseSizing sizing;
	
	public PulseSizingPhaseSet() {
		super(new Phase[] {sizing = new PulseSizing(100)});
	}

	public PulseSizing getSizing() {
		return sizing;
	}
}
