/*
 * Lists the include patterns and update sites for bundle artifacts. Both are ArrayLists, so they
 * keep their order and allow duplicates, unlike the sorted sets used elsewhere in the model.
 */
package com.privavik.pulse.installer.model;

import java.util.ArrayList;

public class MBundleArtifacts {

	private ArrayList<MBundleArtifactsInclude> includes;
	private ArrayList<MUpdateSite> updateSite;

	public ArrayList<MBundleArtifactsInclude> getIncludes() {
		return includes;
	}

	public void setIncludes(ArrayList<MBundleArtifactsInclude> includes) {
		this.includes = includes;
	}

	public ArrayList<MUpdateSite> getUpdateSite() {
		return updateSite;
	}

	public void setUpdateSite(ArrayList<MUpdateSite> updateSite) {
		this.updateSite = updateSite;
	}
}
