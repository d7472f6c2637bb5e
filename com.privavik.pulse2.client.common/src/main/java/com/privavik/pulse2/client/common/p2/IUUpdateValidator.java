package com.privavik.pulse2.client.common.p2;

import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.query.IQueryResult;

/**
 * Accepts an update for an IU only if every other profile IU's requirements that the original met
 * are still met.
 */
public class IUUpdateValidator {
	private IInstallableUnit[] profileIUs;
	
	public IUUpdateValidator(IInstallableUnit[] profileIUs) {
		this.profileIUs = profileIUs;		
	}
	
	public IInstallableUnit filterPlausible(
			IInstallableUnit originalIU,
			IQueryResult<IInstallableUnit> updates) {
		return filterPlausible(originalIU, updates.toSet() );
	}
	
	/**
	 * Returns the first candidate with the same id that passes. Set order decides among several,
	 * and null is returned when none passes.
	 */
	public IInstallableUnit filterPlausible(
			IInstallableUnit originalIU, Set<IInstallableUnit> updates) {
		
		for (IInstallableUnit update : updates ) {
			if (originalIU.getId().equals(update.getId())) {
				// we found a match for the ID, time to validate constraints
				if (validatePlausible(originalIU, update)) {
					// the update is plausible
					return update;
				}
			}
		}
		
		// nothing plausible was found
		return null;
	}

	private boolean validatePlausible(IInstallableUnit originalIU,
			IInstallableUnit update) {
		// for all installed IUs, check that each of their requirements the
		// original IU satisfies is also satisfied by the update
		for (IInstallableUnit profileIU : profileIUs) {
			if (profileIU.equals(originalIU)) {
				// no sense comparing to yourself!
				continue;
			}
			// ensure that requirements satisfied the same way between what
			// we're replacing and what the update is giving us
			if (!validateIUConstraint(originalIU, update, profileIU)) {
				return false;
			}
		}
		return true;
	}

	private boolean validateIUConstraint(IInstallableUnit originalIU,
			IInstallableUnit update, IInstallableUnit profileIU) {
		// every requirement of the other IU that the original IU satisfies
		// must also be satisfied by the update
		for (IRequirement requirement : profileIU.getRequirements()) {
			// Requirements the original did not meet are ignored. For example, if X requires Y
			// [1.0,2.0) and the original Y is 1.5, then an update Y 2.1 is rejected.
			if (matches(requirement, originalIU)) {
				// the original IU satisfied this requirement; if the update
				// does not, the update is not plausible
				if (!matches(requirement, update)) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean matches(IRequirement requirement, IInstallableUnit iu) {
		return requirement.isMatch(iu);
	}

}
