/*
 * Builds the detail page for an on-demand package: one full-size composite that stacks a package
 * title section above a tab folder of five section containers. createContents must create the
 * composite first, because the title section and the folder are both parented to it. Each tab page
 * is then parented to the folder, and each container is registered in the tabs map and container
 * list that come from PackageDetailsPage as its tab is made. The software tab uses a nested
 * subclass so that its pack-versions section is an OnDemandPackageSection.
 */
package com.privavik.pulse.tools.delivery.admin.ondemand.softwarepack;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransTabFolderRenderer;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.ModelObjectSectionContainer;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageConfigurationTabPage;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsKeys;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageNotificationsTabPage;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageOverviewTabPage;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageSoftwareTabPage;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageTimelineTabPage;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageTitleSection;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackDetailsPage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class OnDemandPackageDetailsPage extends PackageDetailsPage {
	/**
	 * Created in createContents and null until then; it is the parent of both the title section
	 * and the tab folder.
	 */
	private TransComposite composite;

	public OnDemandPackageDetailsPage(Composite parent,
			IAdminDashboard dashboard, SoftwarePackDetailsPage stackedPage) {
		super(parent, dashboard, stackedPage);
	}

	@Override
	protected void setPageLayout() {
		setLayout(GridLayoutUtil.toPageLayout(new GridLayout(1, false)));
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		// A heightHint of 100 sets the preferred height, while fill and grab still let the page
		// stretch to the space available.
		data.heightHint = 100;
		setLayoutData(data);
	}

	@Override
	public void createContents() {
		this.composite = new TransComposite("details",
				branding, this);
		this.composite.setLayout(GridLayoutUtil.toPageLayout(new GridLayout()));
		this.composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));

		addModelObjectSection(new PackageTitleSection(dashboard, stackedPage),
				composite);

		// This must come after the composite exists, since createTabFolder parents the folder to
		// it.
		createTabFolder();
	}

	private void createTabFolder() {
		tabFolder = new CTabFolder(composite, SWT.BORDER | SWT.TOP);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		tabFolder.setRenderer(new TransTabFolderRenderer(tabFolder,
				branding));

		// The call order sets the folder indices, so the overview is index 0, which
		// setSelection(0) below shows first.
		createTabItem(PackageDetailsKeys.TAB_OVERVIEW, Tab.OVERVIEW,
				new PackageOverviewTabPage(this, tabFolder, false));

		createTabItem(PackageDetailsKeys.TAB_SOFTWARE, Tab.SOFTWARE,
				new OnDemandSoftwareTabPage(this, tabFolder));

		createTabItem(PackageDetailsKeys.TAB_CONFIGURATION, Tab.CONFIGURATION,
				new PackageConfigurationTabPage(this, tabFolder));

		createTabItem(PackageDetailsKeys.TAB_NOTIFICATIONS, Tab.NOTIFICATIONS,
				new PackageNotificationsTabPage(this, tabFolder));

		createTabItem(PackageDetailsKeys.TAB_TIMELINE, Tab.HISTORY,
				new PackageTimelineTabPage(this, tabFolder, false));

		// Attached once all five items exist.
		tabFolder.addSelectionListener(tabItemSelectedListener);

		tabFolder.setSelection(0);
	}

	/**
	 * The caption is looked up in the dashboard configuration by text key, and the container's
	 * control becomes the tab body. The container must already be built with tabFolder as its
	 * parent. A second call with the same tabKey replaces the earlier map entry, but the container
	 * list keeps both.
	 */
	private CTabItem createTabItem(TextKey textKey, Tab tabKey,
			ModelObjectSectionContainer container) {
		CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText(dashboard.getConfiguration().get(textKey));

		tabItem.setControl(container.getControl());
		tabs.put(tabKey, tabItem);
		modelObjectSectionContainers.add(container);

		return tabItem;
	}
	
	/**
	 * It is an inner, non-static class so it can reach the outer page's dashboard.
	 */
	public class OnDemandSoftwareTabPage extends PackageSoftwareTabPage {
		public OnDemandSoftwareTabPage(PackageDetailsPage stackedPage,
				Composite parent) {
			super("eclipseide", stackedPage, parent, true);
		}

		/**
		 * The pack-versions section is built from the outer page's dashboard as an on-demand
		 * section.
		 */
		protected ConsoleVersionedModelObjectSection<?> createPackVersionsSection(
				PackageDetailsPage stackedPage) {
			return new OnDemandPackageSection(dashboard);
		}
	}

}
