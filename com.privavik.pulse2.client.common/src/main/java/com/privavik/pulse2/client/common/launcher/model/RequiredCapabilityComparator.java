/*
 * Orders required capabilities by namespace, then by name within a namespace; capabilities equal
 * in both compare as 0 whatever their version ranges.
 */
package com.privavik.pulse2.client.common.launcher.model;

import java.util.Comparator;

import org.eclipse.equinox.internal.p2.metadata.RequiredCapability;

public class RequiredCapabilityComparator implements
		Comparator<RequiredCapability> {

	public int compare(RequiredCapability o1, RequiredCapability o2) {
		int compare = o1.getNamespace().compareTo(o2.getNamespace());
		if (compare != 0) {
			return compare;
		}
		return o1.getName().compareTo(o2.getName());
	}

}
