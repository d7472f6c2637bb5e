/*
 * Labels TestingActivityState elements for a JFace viewer, choosing the text and image by activity
 * (verify, build, install or commit) from the dashboard's configuration strings and image
 * registry. Each activity's image has a checked and an unchecked variant, picked from the
 * element's checked flag. Any other activity value falls back to LabelProvider's default text and
 * image.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class PackageBuildAndVerifyLabelProvider extends LabelProvider implements
		IBaseLabelProvider {

	private IAdminDashboard dashboard;
	
	public PackageBuildAndVerifyLabelProvider(IAdminDashboard dashboard) {
		this.dashboard = dashboard;
	}

	/**
	 * Every element must be a TestingActivityState; any other type makes the cast throw
	 * ClassCastException.
	 */
	public String getText(Object element) {

		TestingActivityState theElement = (TestingActivityState) element;
		String label = null;
		switch(theElement.activity) {
		case VERIFY:
			label = this.dashboard.getConfiguration().get(PackageDetailsKeys.TESTING_ACTION_VERIFY_LABEL);
			break;
		case BUILD:
			label = this.dashboard.getConfiguration().get(PackageDetailsKeys.TESTING_ACTION_BUILD_LABEL);			
			break;
		case INSTALL:
			label = this.dashboard.getConfiguration().get(PackageDetailsKeys.TESTING_ACTION_INSTALL_LABEL);						
			break;
		case COMMIT:
			label = this.dashboard.getConfiguration().get(PackageDetailsKeys.TESTING_ACTION_COMMIT_LABEL);									
			break;
		// LabelProvider's default text is the element's toString.
		default:
			return super.getText(element);
		}
		return label;
	}
	
	/**
	 * The checked flag picks the _CHECKED key; for example BUILD with checked true gives
	 * TESTING_ACTION_BUILD_IMAGE_CHECKED, and with checked false gives TESTING_ACTION_BUILD_IMAGE.
	 */
	public Image getImage(Object element) {

		TestingActivityState theElement = (TestingActivityState) element;
		Image image = null;
		switch(theElement.activity) {
		case VERIFY:
			if(theElement.checked)
				image = this.dashboard.getImages().get(PackageDetailsKeys.TESTING_ACTION_VERIFY_IMAGE_CHECKED);			
			else
				image = this.dashboard.getImages().get(PackageDetailsKeys.TESTING_ACTION_VERIFY_IMAGE);			
			break;
		case BUILD:
			if(theElement.checked)
				image = this.dashboard.getImages().get(PackageDetailsKeys.TESTING_ACTION_BUILD_IMAGE_CHECKED);			
			else
				image = this.dashboard.getImages().get(PackageDetailsKeys.TESTING_ACTION_BUILD_IMAGE);			
			break;
		case INSTALL:
			if(theElement.checked)
				image = this.dashboard.getImages().get(PackageDetailsKeys.TESTING_ACTION_INSTALL_IMAGE_CHECKED);			
			else
				image = this.dashboard.getImages().get(PackageDetailsKeys.TESTING_ACTION_INSTALL_IMAGE);			
			break;
		case COMMIT:
			if(theElement.checked)
				image = this.dashboard.getImages().get(PackageDetailsKeys.TESTING_ACTION_COMMIT_IMAGE_CHECKED);			
			else
				image = this.dashboard.getImages().get(PackageDetailsKeys.TESTING_ACTION_COMMIT_IMAGE);			
			break;
		// LabelProvider's default image is null, so other activities show no icon.
		default:
			return super.getImage(element);
		}
		return image;
	}
	
}
