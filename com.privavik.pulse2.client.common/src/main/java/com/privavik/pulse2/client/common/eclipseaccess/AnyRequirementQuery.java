/*
 * Matches a unit when it satisfies at least one requirement of the given set, checking them in the
 * set's iteration order and stopping at the first hit; an empty set matches nothing.
 */
package com.privavik.pulse2.client.common.eclipseaccess;

import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.p2.query.MatchQuery;

/**
 * Units that satisfy any one of a set of requirements.
 */
@SuppressWarnings("deprecation")
public class AnyRequirementQuery extends MatchQuery<IInstallableUnit> {

	private final Set<IRequiredCapability> requirements;

	public AnyRequirementQuery(Set<IRequiredCapability> requirements) {
		// The set is kept by reference, so changing it later changes what matches.
		this.requirements = requirements;
	}

	@Override
	public boolean isMatch(IInstallableUnit candidate) {
		for (IRequiredCapability requirement : requirements)
			if (candidate.satisfies(requirement))
				return true;
		return false;
	}
}
