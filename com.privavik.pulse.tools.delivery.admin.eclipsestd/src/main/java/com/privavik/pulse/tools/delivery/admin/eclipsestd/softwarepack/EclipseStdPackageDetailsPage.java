/*
 * Builds the package details page for the Eclipse standard pack: a title section above a tab
 * folder with overview, software, configuration, notifications, testing and history tabs. The RCP
 * product tab is optional. showRCPTab inserts it at index 2 and hideRCPTab disposes it; both are
 * called from the branding section that the overview tab's inner class supplies. Every tab goes
 * through createTabItem, which records it in the inherited tabs map and in the
 * modelObjectSectionContainers list, so hideRCPTab has to undo both.
 */
package com.privavik.pulse.tools.delivery.admin.eclipsestd.softwarepack;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransTabFolderRenderer;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.tools.delivery.admin.eclipsestd.softwarepack.rcp.EclipseStdProductTabPage;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.ModelObjectSectionContainer;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageBrandingOverviewSection;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageConfigurationTabPage;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsKeys;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageNotificationsTabPage;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageOverviewTabPage;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageSoftwareTabPage;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageTestingTabPage;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageTimelineTabPage;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageTitleSection;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackDetailsPage;

import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class EclipseStdPackageDetailsPage extends PackageDetailsPage {
	
	/**
	 * Holds the title section and the tab folder; it is created in createContents before
	 * createTabFolder uses it as the folder's parent.
	 */
	private TransComposite composite;

	public EclipseStdPackageDetailsPage(Composite parent, IAdminDashboard adminDashboard, SoftwarePackDetailsPage softwarePackDetailsPage) {
		super(parent, adminDashboard, softwarePackDetailsPage);
	}
	
	@Override
	protected void setPageLayout() {
		setLayout(GridLayoutUtil.toPageLayout(new GridLayout(1, false)));
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}
	
	@Override
	public void createContents() {
		composite = new TransComposite("details", branding, this);
		composite.setLayout(GridLayoutUtil.toPageLayout(new GridLayout()));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		addModelObjectSection(new PackageTitleSection(dashboard, stackedPage), composite);

		createTabFolder();
	}
	
	private void createTabFolder() {
		tabFolder = new CTabFolder(composite, SWT.BORDER | SWT.TOP);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		tabFolder.setRenderer(new TransTabFolderRenderer(tabFolder, branding));

		// Passing -1 appends, so these tabs sit at indices 0 to 5 in call order. The RCP tab
		// inserted at index 2 then lands between software and configuration.
		createTabItem(PackageDetailsKeys.TAB_OVERVIEW, Tab.OVERVIEW,
				new EclipseStdPackageOverviewTabPage(tabFolder), -1);
		createTabItem(PackageDetailsKeys.TAB_SOFTWARE, Tab.SOFTWARE,
				new EclipseStdSoftwareTabPage(this, tabFolder), -1);
		createTabItem(PackageDetailsKeys.TAB_CONFIGURATION, Tab.CONFIGURATION,
				new PackageConfigurationTabPage(this, tabFolder), -1);
		createTabItem(PackageDetailsKeys.TAB_NOTIFICATIONS, Tab.NOTIFICATIONS,
				new PackageNotificationsTabPage(this, tabFolder), -1);
		createTabItem(PackageDetailsKeys.TAB_TESTING, Tab.TESTING,
				new PackageTestingTabPage(this, tabFolder), -1);
		createTabItem(PackageDetailsKeys.TAB_TIMELINE, Tab.HISTORY,
				new PackageTimelineTabPage(this, tabFolder), -1);

		tabFolder.addSelectionListener(tabItemSelectedListener);
		// Opens on the overview tab, which is the first one added.
		tabFolder.setSelection(0);
	}

	private CTabItem createTabItem(TextKey textKey, Tab tabKey, ModelObjectSectionContainer container, int tabId) {
		CTabItem tabItem;
		// A non-negative tabId inserts at that position; any negative value appends.
		if (tabId>=0) {
			tabItem = new CTabItem(tabFolder, SWT.NONE, tabId);
		} else {
			tabItem = new CTabItem(tabFolder, SWT.NONE);
		}
		String text = dashboard.getConfiguration().get(textKey);
		// The fallback label applies only to inserted tabs, and in this file only showRCPTab
		// inserts, so it names the RCP tab when the configuration has no text for its key.
		if (text==null && tabId>=0) {
			text = "RCP Product";
		}
		tabItem.setText(text);
		tabItem.setControl(container.getControl());
		// Keying by Tab lets hideRCPTab find the RCP tab under Tab.PRODUCT; adding the same key
		// again replaces the earlier entry.
		tabs.put(tabKey, tabItem);

		// hideRCPTab must take the container out of this inherited list again, alongside the map
		// entry.
		modelObjectSectionContainers.add(container);

		return tabItem;
	}
	
	
	public CTabItem showRCPTab()
	{
		// A new tab page is built on every call. The branding section's rcpTab field is what keeps
		// this from running while a tab is already shown.
		EclipseStdProductTabPage pageContainer = new EclipseStdProductTabPage(this, tabFolder);
		CTabItem tabItem = createTabItem(PackageDetailsKeys.TAB_PRODUCT, Tab.PRODUCT, pageContainer, 2);
		// Hands the current package, if there is one, to the new page so it starts on the same
		// model object as this page.
		if (getModelObject()!=null)
			pageContainer.setModelObject(getModelObject());
		return tabItem;
	}
	
	public void hideRCPTab()
	{
		// Removing the map entry first means a second call finds null and does nothing.
		CTabItem rcpTabItem = tabs.remove(Tab.PRODUCT);
		if (rcpTabItem!=null)
		{
			rcpTabItem.dispose();
			tabFolder.redraw();
			
			//remove from modelObjectSectionContainers
			for (Iterator<ModelObjectSectionContainer> ite = modelObjectSectionContainers.iterator();ite.hasNext();)
			{
				ModelObjectSectionContainer next = ite.next();
				// Only the first EclipseStdProductTabPage is removed, and its control is disposed,
				// matching the single page that showRCPTab adds.
				if (next instanceof EclipseStdProductTabPage)
				{
					ite.remove();
					next.getControl().dispose();
					break;
				}
			}
		}
	}

	protected final class EclipseStdPackageOverviewTabPage extends PackageOverviewTabPage {
		protected EclipseStdPackageOverviewTabPage(Composite parent) {
			super(EclipseStdPackageDetailsPage.this, parent);
		}

		@Override
		protected PackageBrandingOverviewSection createBrandingOverviewSection(boolean stew) {
			// Swaps in the branding section with the RCP checkbox, passing this page so the
			// section can show and hide the RCP tab. The boolean argument is not used.
			return new EclipseStdPackageBrandingOverviewSection(dashboard, tabFolder, EclipseStdPackageDetailsPage.this);
		}
	}

	public class EclipseStdSoftwareTabPage extends PackageSoftwareTabPage {

		public EclipseStdSoftwareTabPage(PackageDetailsPage packageDetailsPage, Composite parent) {
			super("eclipseide", packageDetailsPage, parent, false);
		}

		protected ConsoleVersionedModelObjectSection<?> createPackVersionsSection(PackageDetailsPage packageDetailsPage) {
			// Replaces the base pack versions section with the Eclipse-specific one.
			return new EclipseStdEclipsePackageSection(dashboard);
		}
	}

}
