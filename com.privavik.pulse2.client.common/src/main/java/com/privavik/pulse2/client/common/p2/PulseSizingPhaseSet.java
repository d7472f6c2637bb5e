package com.privavik.pulse2.client.common.p2;

import org.eclipse.equinox.internal.p2.engine.Phase;
import org.eclipse.equinox.internal.p2.engine.PhaseSet;

public class PulseSizingPhaseSet extends PhaseSet {

	/**
	 * The sizing phase of this set; getSizing returns the phase this instance was constructed with.
	 */
	private final PulseSizing sizing;
	
	public PulseSizingPhaseSet() {
		this(new PulseSizing(100));
	}

	private PulseSizingPhaseSet(PulseSizing sizing) {
		super(new Phase[] {sizing});
		this.sizing = sizing;
	}

	public PulseSizing getSizing() {
		return sizing;
	}
}
