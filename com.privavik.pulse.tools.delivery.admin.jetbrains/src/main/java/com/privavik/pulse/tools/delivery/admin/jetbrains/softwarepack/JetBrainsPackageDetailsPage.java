/*
 * Lays out the details page for a JetBrains package as a single column: a title section on top,
 * then a tab folder with overview, software, configuration, notifications and history tabs. Each
 * tab is built through createTabItem, which labels it from the dashboard configuration and records
 * it in the inherited tab map and section container list. Two inner classes swap in
 * JetBrains-specific pieces: the software tab uses a JetBrains pack versions section and builds no
 * marketplaces section, and the overview tab uses the JetBrains branding section.
 */
package com.privavik.pulse.tools.delivery.admin.jetbrains.softwarepack;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransTabFolderRenderer;
import com.privavik.pulse.installer.annotation.TextKey;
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
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageTimelineTabPage;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageTitleSection;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackDetailsPage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class JetBrainsPackageDetailsPage extends PackageDetailsPage {
    /**
     * Holds the title section and the tab folder; createContents must set it before
     * createTabFolder runs, since the folder is parented to it.
     */
    private TransComposite composite;

    public JetBrainsPackageDetailsPage(Composite parent,
            IAdminDashboard dashboard, SoftwarePackDetailsPage stackedPage) {
        super(parent, dashboard, stackedPage);
    }

    @Override
    protected void setPageLayout() {
        // One column with no equal-width columns, filling the parent both ways, so the page
        // stretches with its container.
        setLayout(GridLayoutUtil.toPageLayout(new GridLayout(1, false)));
        setLayoutData(new GridData(GridData.FILL_BOTH));
    }

    @Override
    public void createContents() {
        this.composite = new TransComposite("details", branding, this);
        composite.setLayout(GridLayoutUtil.toPageLayout(new GridLayout()));
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Added before the tab folder so that, in the one-column grid, the title sits above the
        // tabs.
        addModelObjectSection(new PackageTitleSection(dashboard, stackedPage),
                composite);

        createTabFolder();
    }

    private void createTabFolder() {
        // Assigns the inherited tabFolder field, which the tab pages and the branding section
        // read, so it must be set before any tab page is built.
        tabFolder = new CTabFolder(composite, SWT.BORDER | SWT.TOP);
        tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
        tabFolder
                .setRenderer(new TransTabFolderRenderer(tabFolder, branding));

        // Every call passes -1, so each tab is appended in call order: overview gets index 0,
        // software 1, and so on through history at 4.
        createTabItem(PackageDetailsKeys.TAB_OVERVIEW,
                PackageDetailsPage.Tab.OVERVIEW, new IntelliJPackageOverviewTabPage(
                        tabFolder), -1);

        createTabItem(PackageDetailsKeys.TAB_SOFTWARE,
                PackageDetailsPage.Tab.SOFTWARE, new IntelliJSoftwareTabPage(
                        this, tabFolder), -1);

        createTabItem(PackageDetailsKeys.TAB_CONFIGURATION,
                PackageDetailsPage.Tab.CONFIGURATION, new PackageConfigurationTabPage(
                        this, tabFolder), -1);

        createTabItem(PackageDetailsKeys.TAB_NOTIFICATIONS,
                PackageDetailsPage.Tab.NOTIFICATIONS,
                new PackageNotificationsTabPage(this, tabFolder), -1);

        createTabItem(PackageDetailsKeys.TAB_TIMELINE,
                PackageDetailsPage.Tab.HISTORY, new PackageTimelineTabPage(this,
                        tabFolder), -1);

        // The listener is attached once all tabs exist, and selecting index 0 then opens the
        // overview tab, which was created first.
        tabFolder.addSelectionListener(tabItemSelectedListener);
        tabFolder.setSelection(0);
    }

    /**
     * Creates a tab showing the section's control, registers it under the given Tab key and adds
     * the section to the container list, so every tab built here is tracked in both.
     */
    private CTabItem createTabItem(TextKey key, Tab tab,
            ModelObjectSectionContainer section, int includeOrNoDuringShow) {
        CTabItem tabItem;
        // A non-negative value inserts at that index; for example 2 places the new tab before the
        // current third tab, while -1 appends it at the end.
        if (includeOrNoDuringShow >= 0)
            tabItem = new CTabItem(tabFolder, SWT.NONE, includeOrNoDuringShow);
        else
            tabItem = new CTabItem(tabFolder, SWT.NONE);
        // The tab label comes from the dashboard configuration under the given key.
        String text = dashboard.getConfiguration().get(key);
        // The fallback label applies only to inserted tabs; an appended tab keeps whatever the
        // configuration returns.
        if (text == null && includeOrNoDuringShow >= 0)
            text = "RCP Product"; //$NON-NLS-1$
        tabItem.setText(text);
        tabItem.setControl(section.getControl());
        this.tabs.put(tab, tabItem);
        this.modelObjectSectionContainers.add(section);
        return tabItem;
    }
    
    /**
     * Non-static so that it can reach the page's dashboard field when it builds its sections.
     */
    public class IntelliJSoftwareTabPage extends PackageSoftwareTabPage {
        public IntelliJSoftwareTabPage(PackageDetailsPage page, Composite parent) {
            super("eclipseide", page, parent, false); //$NON-NLS-1$
        }

        @Override
        protected ConsoleVersionedModelObjectSection<?> createPackVersionsSection(
                PackageDetailsPage page) {

            // The page argument is not used; the versions section is built from the dashboard
            // alone.
            return new JetBrainsPackageSection(dashboard);
        }
        
        /**
         * Left empty, so the software tab for these packages gets no marketplaces section.
         */
        @Override
        protected void createMarketplacesSection(IAdminDashboard dashboard,
                TransComposite composite) {
        }

    }

    /**
     * Inner class so that it can pass the enclosing page and its tab folder to the branding
     * section it creates.
     */
    protected final class IntelliJPackageOverviewTabPage extends PackageOverviewTabPage {
        protected IntelliJPackageOverviewTabPage(Composite containerPane) {
            super(JetBrainsPackageDetailsPage.this, containerPane);
        }

        @Override
        protected PackageBrandingOverviewSection createBrandingOverviewSection(
                boolean editable) {
            // The editable argument is not passed on; the tab folder read here is the one
            // createTabFolder has already assigned.
            return new JetBrainsPackageBrandingOverviewSection(dashboard,
                    JetBrainsPackageDetailsPage.this.tabFolder, JetBrainsPackageDetailsPage.this);
        }
    }
}
