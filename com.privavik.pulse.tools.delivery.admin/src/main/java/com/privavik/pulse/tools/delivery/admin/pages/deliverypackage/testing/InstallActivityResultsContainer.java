/*
 * Shows a successful installer launch as a single details row giving the launch start time. The
 * getStartedOn value is treated as milliseconds since the epoch, wrapped in a Date, and formatted
 * with Date.toString in the default time zone.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.testing;

import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.TestingActivityResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InstallActivityResultsContainer extends AbstractDetailsTableActivityResultsContainer{
	
	InstallActivityResultsContainer(TestingActivityResult result) {
		super(result);
	}
	
	protected String getMessage() {
		return "Successfully launched installer for the " + getPackageTitle() + " delivery package. " +
		" See below for details on the results of the installation launch.";
	}

	protected List<DetailsInfo> getDetails() {
		List<DetailsInfo> infos = new ArrayList<DetailsInfo>();
		infos.add(new DetailsInfo("Launched Installation At", new Date(getResult().getStartedOn()).toString()));
		return infos;
	}

}
