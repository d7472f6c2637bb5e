/*
 * Declares one method, getDiffs, which yields a set of change entries.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing.diff;

import java.util.Set;

public interface IDiffCalculator {

	Set<VersionedModelObjectChanges> getDiffs();

}
