/*
 * Supplies the MyEclipse pieces of the software pack family details page: factory methods for the
 * MyEclipse package details page and family page, the automation root ID, the installer definition
 * bundled with this plug-in, and the sequence ID used to create a package.
 */
package com.privavik.pulse.tools.delivery.admin.myeclipse.softwarepack;

import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackFamilyDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackFamilyPage;

import java.net.URI;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Composite;

public class MyEclipseSoftwarePackFamilyDetailsPage extends
		SoftwarePackFamilyDetailsPage {
	public MyEclipseSoftwarePackFamilyDetailsPage(Composite parent,
			IAdminDashboard dashboard) {
		super(parent, dashboard);
	}

	@Override
	protected PackageDetailsPage getPackageDetailsPage(Composite detailsPage) {
		return new MyEclipsePackageDetailsPage(detailsPage, dashboard, this);
	}

	@Override
	protected SoftwarePackFamilyPage getSoftwarePackFamilyPage(
			Composite detailsPage) {
		return new MyEclipseSoftwarePackFamilyPage(detailsPage, dashboard, this);
	}

	/**
	 * The automation root ID is set only after the inherited stacked pages have been built.
	 */
	@Override
	protected ConsoleDetailsPage createStackedPages(Composite parent) {
		ConsoleDetailsPage page = super.createStackedPages(parent);
		setAutomationRootID("myeclipse");
		return page;
	}

	/**
	 * Resolves /definitions/installer.xml inside this plug-in's bundle. Any failure, such as a
	 * bundle or entry that cannot be found, or a URL that is not a valid URI, becomes an
	 * IllegalStateException.
	 */
	@Override
	protected URI getSequencesInstallerXML() {
		try {
			return Platform
					.getBundle(
							"com.privavik.pulse.tools.delivery.admin.myeclipse")
					.getEntry("/definitions/installer.xml").toURI();
		} catch (Exception e) {
			throw new IllegalStateException("Unable to retrieve installer.xml", e);
		}
	}

	/**
	 * Sequence ID that the inherited page uses to create a new package in this family.
	 */
	@Override
	protected String getCreateSequenceID() {
		return "myeclipse.family.create.package";
	}
}
