/*
 * Builds the phase list handed to p2's PhaseSet: seven standard phases in a fixed order with fixed
 * weights, followed by any extra phases the caller supplies. The set also carries two settings for
 * other code to read, the artifact ids whose download is not validated and whether validation is
 * full; this class only stores them.
 */
package com.privavik.pulse2.client.common.download;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.equinox.internal.p2.engine.Phase;
import org.eclipse.equinox.internal.p2.engine.PhaseSet;
import org.eclipse.equinox.internal.p2.engine.phases.CheckTrust;
import org.eclipse.equinox.internal.p2.engine.phases.Collect;
import org.eclipse.equinox.internal.p2.engine.phases.Configure;
import org.eclipse.equinox.internal.p2.engine.phases.Install;
import org.eclipse.equinox.internal.p2.engine.phases.Property;
import org.eclipse.equinox.internal.p2.engine.phases.Unconfigure;
import org.eclipse.equinox.internal.p2.engine.phases.Uninstall;

/**
 * p2's default phases (collect, unconfigure, uninstall, property, check trust, install,
 * configure) followed by the client's own phases. It carries the artifacts whose download is not
 * validated and whether cached artifacts are validated again.
 */
@SuppressWarnings("restriction")
public class PulseDefaultPhaseSet extends PhaseSet {

	private final List<String> artifactIDsNotToValidate;
	private final boolean fullValidate;

	/**
	 * Static because it runs inside the super call, before any field is set. The extras are
	 * appended after Configure, so with two extras the array holds nine phases, the extras at
	 * indexes 7 and 8; p2 runs the phases in array order.
	 */
	private static Phase[] phases(Phase[] extra) {
		List<Phase> phases = new ArrayList<Phase>(Arrays.asList(new Collect(100), new Unconfigure(10, false), new Uninstall(50, true),
				new Property(1), new CheckTrust(10), new Install(50), new Configure(10)));
		if (extra != null)
			phases.addAll(Arrays.asList(extra));
		return phases.toArray(new Phase[phases.size()]);
	}

	public PulseDefaultPhaseSet(String[] artifactIDsNotToValidate, boolean fullValidate, Phase[] extraPhases) {
		super(phases(extraPhases));
		// Null becomes an empty list so readers can call contains without a null check.
		// Arrays.asList is a fixed-size view backed by the caller's array, so later changes to
		// that array show up here.
		this.artifactIDsNotToValidate = artifactIDsNotToValidate == null ? Collections.<String> emptyList() : Arrays.asList(artifactIDsNotToValidate);
		this.fullValidate = fullValidate;
	}

	public List<String> getArtifactIDsNotToValidate() {
		return artifactIDsNotToValidate;
	}

	public boolean isFullValidate() {
		return fullValidate;
	}
}
