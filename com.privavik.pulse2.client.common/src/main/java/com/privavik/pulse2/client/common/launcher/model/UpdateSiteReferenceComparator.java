/*
 * Orders update-site references by their URIs using URI's natural ordering, ignoring the name and
 * other fields.
 */
package com.privavik.pulse2.client.common.launcher.model;

import java.util.Comparator;

public final class UpdateSiteReferenceComparator implements Comparator<UpdateSiteReference> {
	public int compare(UpdateSiteReference first, UpdateSiteReference second) {
		return first.getURI().compareTo(second.getURI());
	}
}
