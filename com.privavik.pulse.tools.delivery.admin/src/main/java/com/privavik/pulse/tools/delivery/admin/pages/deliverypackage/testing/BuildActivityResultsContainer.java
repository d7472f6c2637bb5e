/*
 * Reports a successful installer build as one table row per target OS. getDetails casts the stored
 * result to a PackageBuild and, for each build result, states whether a packaged binary was
 * produced.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.testing;

import com.privavik.pulse.common.delivery.installer.build.PackageBuild;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.TestingActivityResult;
import com.privavik.pulse.tools.installer.model.BuildResult;

import java.util.ArrayList;
import java.util.List;

public class BuildActivityResultsContainer extends AbstractDetailsTableActivityResultsContainer{
	
	BuildActivityResultsContainer(TestingActivityResult result) {
		super(result);
	}

	protected String getMessage() {
		return "Successfully built installer for the " + getPackageTitle() + " delivery package. " +
				" See below for details on the results of the build.";
	}
	
	protected List<DetailsInfo> getDetails() {
		// The cast requires the stored result to be a PackageBuild; any other type throws
		// ClassCastException.
		PackageBuild build = (PackageBuild) getResult().getResult();
		String title = build.getResolution().getDeliveryPackage().getBranding().getTitle();
		List<DetailsInfo> infos = new ArrayList<DetailsInfo>();
		
		// Rows follow the set's iteration order.
		for (BuildResult result: build.getBuildResults()) {
			// With a binary, the Details cell holds just the package title; without one it reads
			// "No packaged binary was produced for " followed by the title.
			if (result.getPackagedBinary() != null) {
				infos.add(new DetailsInfo("Build for " + getOSLabel(result), title));
			} else {
				infos.add(new DetailsInfo("Build for " + getOSLabel(result), "No packaged binary was produced for " + title));
			}
		}
		
		return infos;
	}
	
	
	private String getOSLabel(BuildResult r) {
		// Maps the three handled target OS values to display names. Any other value throws
		// IllegalArgumentException, which aborts getDetails and therefore createControls.
		switch (r.getTargetOS()) {
		case LINUX:
			return "Linux";
		case MAC:
			return "Mac OSX";
		case WINDOWS:
			return "Windows";
		default:
			throw new IllegalArgumentException("Support for " + r.getTargetOS() + " is not implemented");
		}
	}
}
