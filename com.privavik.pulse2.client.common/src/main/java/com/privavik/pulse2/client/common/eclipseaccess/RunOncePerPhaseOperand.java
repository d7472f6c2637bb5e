package com.privavik.pulse2.client.common.eclipseaccess;

import org.eclipse.equinox.internal.p2.engine.Operand;

/**
 * An operand added once to a plan so that a phase runs its actions once for the whole plan rather
 * than once per unit.
 */
@SuppressWarnings("restriction")
public class RunOncePerPhaseOperand extends Operand {

	@Override
	public String toString() {
		return "[run once per phase]"; //$NON-NLS-1$
	}
}
