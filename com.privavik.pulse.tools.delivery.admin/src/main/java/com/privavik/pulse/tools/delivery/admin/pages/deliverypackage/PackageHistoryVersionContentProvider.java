/*
 * Feeds a JFace structured viewer with the commits of a History input, holding that History's
 * sorted version set from the last input change. getElements ignores its argument and returns the
 * stored set, and getVersions turns it into a list of distinct version strings.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.common.delivery.model.metavc.History;

import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

class PackageHistoryVersionContentProvider implements IStructuredContentProvider {

	private SortedSet<Commit> versions;

	public void dispose() {
	}

	/**
	 * Input that is not a History, including null, leaves the previously stored set in place.
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if (newInput instanceof History) {
			this.versions = ((History) newInput).getVersions();
		}
	}

	public Object[] getElements(Object inputElement) {
		return this.versions.toArray();
	}

	/**
	 * Strings are ordered by plain text comparison, so "10.0" comes before "9.0", and commits
	 * sharing a version string collapse into one entry.
	 */
	public ArrayList<String> getVersions() {
		SortedSet<String> mVersions = new TreeSet<String>();
		for (Commit v : this.versions) {
			mVersions.add(v.getVersion());
		}

		ArrayList<String> versList = new ArrayList<String>();
		for (String v : mVersions) {
			versList.add(v);
		}
		return versList;
	}

}
