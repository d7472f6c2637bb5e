/*
 * Lists the license groups of a MyEclipse software pack family in a table and keeps the list
 * current as licenses change. setSoftwarePackFamily stores the family and fills the table at once.
 * Inbound model changes reach receivedInboundModelChanges through a listener registered with
 * DeliveryDataService, and any changed License schedules a rebuild on the UI thread. Each row is
 * drawn by ProductsVisualization from the group name alone: the title and image come from pack
 * versions, and the subtitle comes from usage metrics and license seat counts. The viewer is
 * public so other sections, such as the trending section, can follow its selection.
 */
package com.privavik.pulse.tools.delivery.admin.myeclipse.softwarepack;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TitledItemTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.IImagesSource;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.license.License;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntity;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValue;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValueType;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackFamily;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackKind;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackSection;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Version;

public class MyEclipseProductsSection extends SoftwarePackSection implements
		IInboundModelObjectsListener {
	/**
	 * Parameter key read from both pack versions and licenses; a pack and a license belong to the
	 * same product when their values match.
	 */
	private static final String LICENSE_GROUP = "license.group";

	/**
	 * Wraps updateLicenseGroupsNow so it can be handed to Display.asyncExec.
	 */
	private final class UpdateLicenseGroups implements Runnable {
		public void run() {
			updateLicenseGroupsNow();
		}
	}

	private TransGroup group;
	protected IAdminDashboard dashboard;
	private TransTableViewer productsViewer;

	/**
	 * Set by setSoftwarePackFamily; updateLicenseGroupsNow and getImage read it.
	 */
	private SoftwarePackFamily packFamily;

	public MyEclipseProductsSection(Composite parent, IAdminDashboard dashboard,
			IConfigurationContext context) {
		this.dashboard = dashboard;

		group = new TransGroup("packusagegroup", dashboard.getBranding(), parent);
		group.setLayout(GridLayoutUtil.toGroupWithTableLayout(new GridLayout()));
		group.setLayoutData(GridLayoutUtil.toGroupData(new GridData(
				SWT.FILL, SWT.FILL, true, true)));
		group.setText("Available MyEclipse Products");

		productsViewer = new ProductsVisualization(dashboard.getBranding())
				.createViewer(group);
		productsViewer.getTable().setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true));
		productsViewer.setContentProvider(new ArrayContentProvider());

		// The registration is undone when the group is disposed, so the service stops calling a
		// section whose widgets are gone.
		DeliveryDataService.getInstance().addInboundModelObjectsListener(this);
		group.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				DeliveryDataService.getInstance().removeInboundModelObjectsListener(
						MyEclipseProductsSection.this);
			}
		});
	}

	public TransTableViewer getProductsViewer() {
		return productsViewer;
	}

	@Override
	protected void setSoftwarePackFamily(SoftwarePackFamily packFamily) {
		this.packFamily = packFamily;

		updateLicenseGroupsNow();
	}

	@Override
	protected void setSoftwarePack(SoftwarePack pack) {
		throw new IllegalStateException("Does not support software pack families");
	}

	/**
	 * asyncExec queues the rebuild to run later on the display's UI thread, so table updates
	 * happen there whatever thread delivered the change. If the display is missing or disposed,
	 * nothing is scheduled.
	 */
	private void updateLicenseGroups() {
		Display display = productsViewer.getTable().getDisplay();
		if (display != null && !display.isDisposed())
			display.asyncExec(new UpdateLicenseGroups());
	}

	@Override
	public Control getControl() {
		return group;
	}

	/**
	 * Updates and additions are merged into one set, and the loop stops at the first License it
	 * finds, so a batch triggers at most one refresh no matter how many licenses it holds.
	 */
	@Override
	public void receivedInboundModelChanges(Set<ModelObject> updates,
			Set<ModelObject> additions) {
		Set<ModelObject> changesSet = new HashSet<ModelObject>(updates);
		changesSet.addAll(additions);

		for (ModelObject changedObject : changesSet) {
			if (changedObject instanceof License) {
				updateLicenseGroups();
				break;
			}
		}
	}

	/**
	 * Adds up seats of licenses that are not expired and whose license.group equals the given
	 * group. For example, Pro licenses of 5 and 10 seats, with the 10-seat one expired, give 5. A
	 * null or empty set gives 0.
	 */
	private int countLicenses(SortedSet<License> licenses, String licenseGroup) {
		int seatCount = 0;

		if (licenses != null && !licenses.isEmpty()) {
			for (License license : licenses) {
				if (!license.isExpired()) {
					if (license.getParameter(LICENSE_GROUP) != null
							&& license.getParameter(LICENSE_GROUP).equals(
									licenseGroup)) {
						seatCount += license.getSeatCount();
					}
				}
			}
		}

		return seatCount;
	}

	/**
	 * Only each pack's latest version is considered, and versions without a license.group are
	 * skipped. The TreeSet sorts names and drops duplicates, so two packs both tagged "Pro" give
	 * one row.
	 */
	protected void updateLicenseGroupsNow() {
		Set<String> groupsSet = new TreeSet<String>();
		SortedSet<SoftwarePack> packs = packFamily.getPacks();
		for (SoftwarePack pack : packs) {
			SoftwarePackVersion packVersion = pack.getLatestVersion();
			if (packVersion != null) {
				String licenseGroup = packVersion
						.getParameter(LICENSE_GROUP);
				if (licenseGroup != null) {
					groupsSet.add(licenseGroup);
				}
			}
		}
		productsViewer.setInput(groupsSet);
	}

	/**
	 * Renders one table row per license-group name.
	 */
	private class ProductsVisualization extends
			TitledItemTransTableVisualization<String> {
		private Font boldFont;

		public ProductsVisualization(ITransBrandingProvider branding) {
			super("licenses", branding, 32);
		}

		/**
		 * The bold font is created on first use and reused for every row.
		 */
		@Override
		protected Font getTitleFont(String licenseGroup) {
			if (boldFont == null)
				boldFont = dashboard.getToolkit().createManagedFont(
						productsViewer.getControl(), SWT.NORMAL, SWT.BOLD);
			return boldFont;
		}

		/**
		 * Searches every MY_SOFTWARE pack in the console root, not only this family, and keeps the
		 * highest version whose latest release is in the group. The title shows that version's
		 * branding text, so versions 10.0.0 and 10.5.0 give "Pro - latest" followed by the 10.5.0
		 * branding version.
		 */
		@Override
		protected String getTitle(String licenseGroup) {
			SortedSet<SoftwarePack> packs = AdminConsoleRoot.getRoot()
					.getPacksByKind(SoftwarePackKind.MY_SOFTWARE);

			Version latestVersion = null;
			String latestVersionText = null;
			for (SoftwarePack pack : packs) {
				SoftwarePackVersion packVersion = pack.getLatestVersion();
				if (packVersion != null
						&& licenseGroup.equals(packVersion
								.getParameter(LICENSE_GROUP))) {
					if (latestVersion == null
							|| latestVersion.compareTo(packVersion
									.getVersion()) < 0) {
						latestVersion = packVersion.getVersion();
						latestVersionText = packVersion.getBranding()
								.getVersion();
					}
				}
			}
			return licenseGroup + " - latest " + latestVersionText;
		}

		/**
		 * Usage is 0 when the group has no metrics entity or no USAGE value. With 3 uses and 10
		 * seats the text is "3 of 10 licenses". With no matching seats it is "3 uses (no
		 * license)". A seat count that License.isUnbounded accepts adds "(no limit)" instead of a
		 * total.
		 */
		@Override
		protected String getSubtitle(String licenseGroup) {
			GlobalMetricsEntity entity = AdminConsoleRoot.getRoot()
					.getMetrics(GlobalMetricsEntityType.LICENSE_GROUP,
							licenseGroup);
			GlobalMetricsEntityValue usageVal = null;
			int usageCount = 0;
			if (entity != null)
				usageVal = entity.getValue(GlobalMetricsEntityValueType.USAGE);
			if (usageVal != null)
				usageCount = entity.getValueOf(GlobalMetricsEntityValueType.USAGE);

			SortedSet<License> licenses = AdminConsoleRoot.getRoot()
					.getLicenses();
			int count = countLicenses(licenses, licenseGroup);
			StringBuffer buf = new StringBuffer();
			if (count > 0) {
				buf.append(String.valueOf(usageCount));
				if (License.isUnbounded(count)) {
					buf.append(count == 1 ? " license" : " licenses");
					buf.append(" (no limit)");
				} else {
					buf.append(" of ");
					buf.append(String.valueOf(count));
					buf.append(count == 1 ? " license" : " licenses");
				}
			} else {
				buf.append(String.valueOf(usageCount));
				buf.append(" uses (no license)");
			}

			GlobalMetricsEntityValue installVal = null;
			if (entity != null)
				installVal = entity
						.getValue(GlobalMetricsEntityValueType.INSTALL_ALLTIME);
			// Install info is added only when the last-install time is positive; it is turned into
			// a Date and shown in the locale's short date form after the locale-formatted total
			// count.
			if (installVal != null && installVal.getLast() > 0) {
				DateFormat dateInstance = DateFormat.getDateInstance(DateFormat.SHORT);
				buf.append("; ");
				buf.append(MessageFormat.format("{0,number} total installs",
						installVal.getCount()));
				buf.append(", latest on ");
				buf.append(dateInstance.format(new Date(installVal.getLast())));
			}
			return buf.toString();
		}

		/**
		 * Unlike getTitle, this looks only at this family's packs, taking the highest latest
		 * version in the group. It returns null when none match, so the row has no image.
		 */
		@Override
		protected Image getImage(String licenseGroup) {
			SortedSet<SoftwarePack> packs = packFamily.getPacks();

			SoftwarePackVersion latestVersion = null;
			for (SoftwarePack pack : packs) {
				SoftwarePackVersion packVersion = pack.getLatestVersion();
				if (packVersion != null
						&& licenseGroup.equals(packVersion
								.getParameter(LICENSE_GROUP))) {
					if (latestVersion == null
							|| packVersion.getVersion().compareTo(
									latestVersion.getVersion()) > 0) {
						latestVersion = packVersion;
					}
				}
			}
			if (latestVersion == null)
				return null;

			return Activator.getImage(ImageSize.SIZE_32x32,
					new IImagesSource[] { latestVersion.getBranding() });
		}

	}

}
