/*
 * Builds the JetBrains software pack family page as a two-column, equal-width grid. It holds
 * packages, license-usage and metrics sections and uses system-wide delivery package access
 * control. The page message and its link come from configuration keys, and a link that cannot be
 * parsed is logged and treated as absent. The packages section is assigned only in createContents,
 * so addOpenListener works only after createContents has run.
 */
package com.privavik.pulse.tools.delivery.admin.jetbrains.softwarepack;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.SystemWideDeliveryPackageAccessControl;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.PackagesSection;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackDetailsKeys;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackPage;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;

import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class JetBrainsSoftwarePackFamilyPage extends SoftwarePackPage {

	/**
	 * Kept so that open listeners can be forwarded to it. It is null until createContents runs.
	 */
	private PackagesSection packagesSection;

	public JetBrainsSoftwarePackFamilyPage(Composite parent,
			IAdminDashboard dashboard, SoftwarePackDetailsPage packDetailsPage) {
		super(parent, dashboard, packDetailsPage);
	}

	public void setPageLayout() {
		// The two columns get equal width because the second argument is true.
		GridLayout pageLayout = new GridLayout(2, true);
		setLayout(GridLayoutUtil.toPageLayout(pageLayout));
	}

	public void createContents() {
		setAccessControl(new SystemWideDeliveryPackageAccessControl());
		packagesSection = new JetBrainsPackagesSection(this, branding,
				getDashboard());
		addSection(packagesSection);
		addSection(new JetBrainsLicenseUsageSection(this, dashboard,
				getConfiguration()));
		addSection(new JetBrainsMetricsSection(this, branding,
				getConfiguration(), getDashboard()));
	}

	public void addOpenListener(IOpenListener openListener) {
		// Throws a NullPointerException if this is called before createContents.
		packagesSection.addOpenListener(openListener);
	}
	
	public String getPageMessage() {
		return getConfiguration().get(
				SoftwarePackDetailsKeys.SOFTWARE_PACK_PAGE_JETBRAINS_MESSAGE);
	}
	
	public URL getPageMessageURL() {
		String url = getConfiguration().get(
				SoftwarePackDetailsKeys.SOFTWARE_PACK_PAGE_JETBRAINS_MESSAGE_URL);
		// A missing configuration key gives null with no parse attempt.
		if (url == null) {
			return null;
		}
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			// Logs the raw string, then falls through to return null, so a bad URL looks the same
			// to callers as a missing one.
			DeliveryLog.admin().log(Level.WARNING, "Could not parse URL [" + url + "]",
					e);
		}
		return null;
	}

}
