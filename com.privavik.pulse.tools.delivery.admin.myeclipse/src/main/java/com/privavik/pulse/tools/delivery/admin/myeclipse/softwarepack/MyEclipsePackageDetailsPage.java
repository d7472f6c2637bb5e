/*
 * Builds the detail view for one MyEclipse package: a branded composite holding a title section
 * above a six-tab folder. createContents creates the composite, adds the title section, then calls
 * createTabFolder, which builds each tab through createTabItem. Every tab is registered in the
 * inherited tabs map and modelObjectSectionContainers collection, which is how the inherited page
 * code reaches them. Only the Software tab is MyEclipse-specific; it swaps in its own section for
 * pack versions.
 */
package com.privavik.pulse.tools.delivery.admin.myeclipse.softwarepack;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransTabFolderRenderer;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.SystemWideDeliveryPackageAccessControl;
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
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageTestingTabPage;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageTimelineTabPage;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageTitleSection;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackFamilyDetailsPage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class MyEclipsePackageDetailsPage extends PackageDetailsPage {
	private TransComposite composite;

	/**
	 * Software tab whose only change from the shared tab is the versions section it builds; being
	 * an inner class, it uses the outer page's dashboard.
	 */
	public class MyEclipseSoftwareTabPage extends PackageSoftwareTabPage {
		public MyEclipseSoftwareTabPage(PackageDetailsPage detail,
				Composite folder) {
			super("myeclipse", detail, folder, false);
		}

		/**
		 * Returns a MyEclipse-specific versions section in place of the inherited one, tied to the
		 * given detail page.
		 */
		@Override
		protected ConsoleVersionedModelObjectSection<?> createPackVersionsSection(
				PackageDetailsPage detail) {
			return new MyEclipsePackageBasedOnVersionSection(dashboard, detail);
		}
	}

	public MyEclipsePackageDetailsPage(Composite parent,
			IAdminDashboard dashboard, SoftwarePackFamilyDetailsPage stackedPage) {
		super(parent, dashboard, stackedPage);
	}

	@Override
	public void createContents() {
		// The composite must exist before createTabFolder runs, since the tab folder is created
		// inside it.
		composite = new TransComposite("details", branding, this);
		// The access control is set on the composite that holds the title section and the tab
		// folder.
		composite.setAccessControl(new SystemWideDeliveryPackageAccessControl());
		composite.setLayout(GridLayoutUtil.toPageLayout(new GridLayout()));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Added before the tab folder, so in the one-column layout the title sits above the tabs.
		addModelObjectSection(new PackageTitleSection(dashboard, stackedPage),
				composite);

		createTabFolder();
	}

	/**
	 * Lays the page itself out as a single-column grid that fills its parent both ways.
	 */
	@Override
	protected void setPageLayout() {
		setLayout(GridLayoutUtil.toPageLayout(new GridLayout(1, false)));
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	/**
	 * Tabs appear in the order they are added, so index 0 is Overview; reordering these calls
	 * changes which tab setSelection(0) opens.
	 */
	private void createTabFolder() {
		tabFolder = new CTabFolder(composite, SWT.BORDER | SWT.TOP);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		tabFolder.setRenderer(new TransTabFolderRenderer(tabFolder, branding));

		createTabItem(PackageDetailsKeys.TAB_OVERVIEW, Tab.OVERVIEW,
				new PackageOverviewTabPage(this, tabFolder));
		createTabItem(PackageDetailsKeys.TAB_SOFTWARE, Tab.SOFTWARE,
				new MyEclipseSoftwareTabPage(this, tabFolder));
		createTabItem(PackageDetailsKeys.TAB_CONFIGURATION,
				Tab.CONFIGURATION, new PackageConfigurationTabPage(this,
						tabFolder));
		createTabItem(PackageDetailsKeys.TAB_NOTIFICATIONS,
				Tab.NOTIFICATIONS, new PackageNotificationsTabPage(this,
						tabFolder));
		createTabItem(PackageDetailsKeys.TAB_TESTING, Tab.TESTING,
				new PackageTestingTabPage(this, tabFolder));
		// The timeline tab is stored in the tabs map under Tab.HISTORY, so code looking up HISTORY
		// gets this item.
		createTabItem(PackageDetailsKeys.TAB_TIMELINE, Tab.HISTORY,
				new PackageTimelineTabPage(this, tabFolder));
		// The inherited listener is attached only after all six tabs exist.
		tabFolder.addSelectionListener(tabItemSelectedListener);
		tabFolder.setSelection(0);
	}

	/**
	 * Reads the tab title from the dashboard configuration by key, shows the container's control
	 * in the tab, and records both so the inherited page code can find them by Tab and iterate
	 * over the containers.
	 */
	private CTabItem createTabItem(TextKey tabTitle, Tab tab,
			ModelObjectSectionContainer container) {
		CTabItem item = new CTabItem(tabFolder, SWT.NONE);
		String text = dashboard.getConfiguration().get(tabTitle);
		item.setText(text);
		item.setControl(container.getControl());
		tabs.put(tab, item);
		modelObjectSectionContainers.add(container);
		return item;
	}
}
