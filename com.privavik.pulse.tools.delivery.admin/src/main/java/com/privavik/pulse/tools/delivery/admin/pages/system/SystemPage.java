/*
 * Builds the tabbed system administration page: createContents adds one tab per
 * AbstractSystemTabPage, and each tab page builds its sections into its own body composite when it
 * is constructed. Tab items are mapped to their pages in the pages map, and only the selected tab
 * is refreshed through aboutToShow. That refresh runs when the master node changes, when the user
 * switches tabs, or when selectAndReveal moves to a tab. Both setMasterNode and selectAndReveal
 * read tabFolder and pages, so they rely on createContents having run first. The monitoring tab
 * also forwards metrics events from its health section to both installer signing sections.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransTabFolderRenderer;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.SystemAdvancedAccessControl;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.model.AbstractMasterNode;
import com.privavik.pulse.tools.delivery.admin.model.SystemNode;
import com.privavik.pulse.tools.delivery.admin.modules.success.SDCSuccessServices;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.dashboard.DashboardAlertsHistorySection;
import com.privavik.pulse.tools.delivery.admin.pages.dashboard.DashboardSystemMetricsSection;
import com.privavik.pulse.tools.delivery.admin.pages.outgoing.AbstractOutgoingChangesSection;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SystemPage extends ConsoleDetailsPage {

    /**
     * Places the licenses list and the usage view side by side in a two-column, equal-width grid.
     */
    public class LicensesTabPage extends AbstractSystemTabPage {

        private TransComposite body;
        private SystemLicensesSection licensesSection;
        private SystemLicensesUsageSection licensesUsageSection;

        public LicensesTabPage(IAdminDashboard dashboard, Composite parent, SystemTab systemTab) {
            super(dashboard, systemTab);

            ITransBrandingProvider branding = dashboard.getBranding();
            body = new TransComposite("systemtabbody", branding, parent);
            body.setLayout(GridLayoutUtil.toTabLayout(new GridLayout(2, true)));

            licensesSection = new SystemLicensesSection(dashboard);
            licensesSection.createControls(body);

            licensesUsageSection = new SystemLicensesUsageSection(getDashboard());
            licensesUsageSection.createControls(body);

            // The usage section listens to selections in the licenses section, so choosing a
            // license updates usage without this page calling it; that is why aboutToShow
            // populates only the licenses section.
            licensesSection.addSelectionChangedListener(licensesUsageSection);
        }

        @Override
        public void aboutToShow() {
            // Contents are refreshed only when the current master node is a SystemNode; a null
            // node or any other node type returns early and leaves whatever is displayed.
            if (licensesSection == null)
                return;
            if (getMasterNode() == null)
                return;
            if (!(getMasterNode() instanceof SystemNode))
                return;
            licensesSection.populate();
        }

        @Override
        public Control getControl() {
            return body;
        }
    }

    /**
     * Uses one column: the alerts history runs across the top, and a nested composite below it
     * splits into health and metrics columns.
     */
    private final class MonitoringTabPage extends AbstractSystemTabPage {

        private TransComposite body;
        private ServerHealthSection healthSection;
        private SystemAlertsSection alertsSection;
        private DashboardSystemMetricsSection metricsSection;

        public MonitoringTabPage(IAdminDashboard dashboard, Composite parent, SystemTab systemTab) {
            super(dashboard, systemTab);

            ITransBrandingProvider branding = dashboard.getBranding();
            body = new TransComposite("systemtabbody", branding, parent);
            body.setLayout(GridLayoutUtil.toTabLayout(new GridLayout(1, true)));

            // The 14 and 7 are passed through as the alerts section's column count and maximum log
            // view size.
            alertsSection = new SystemAlertsSection(dashboard, 14, 7, SystemKeys.ALERTS_SECTION_TITLE,
                    SystemKeys.ALERTS_ERROR_MESSAGE);
            alertsSection.createControls(body);
            // The alerts section and the bottom part both grab extra vertical space, so heightHint
            // 80 and 100 only set their preferred heights before the space is shared.
            GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
            layoutData.heightHint = 80;
            alertsSection.getControl().setLayoutData(layoutData);

            // The nested composite gives the lower row two equal columns while the outer body
            // stays a single full-width column.
            TransComposite bottomPart = new TransComposite("systemtabbottom", dashboard.getBranding(), body);
            bottomPart.setLayout(GridLayoutUtil.toNoMarginLayout(new GridLayout(2, true)));
            GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
            data.heightHint = 100;
            bottomPart.setLayoutData(data);

            healthSection = new ServerHealthSection(dashboard);
            healthSection.createControls(bottomPart);

            metricsSection = new DashboardSystemMetricsSection(getDashboard());
            metricsSection.createControls(bottomPart);
        }

        /**
         * createContents calls this to subscribe the signing sections, so the health section must
         * exist, which it does once the constructor has run.
         */
        public void addMetricsListener(IMetricsListener listener) {
            healthSection.addMetricsListener(listener);
        }

        @Override
        public void aboutToShow() {
            if (getMasterNode() == null)
                return;
            if (!(getMasterNode() instanceof SystemNode))
                return;
            // The health and alerts sections are populated and the metrics model is refreshed
            // before the health section gets its own aboutToShow.
            healthSection.populate();
            alertsSection.populate();
            metricsSection.modelChanged();
            if (healthSection != null) {
                healthSection.aboutToShow();
            }
        }

        @Override
        public Control getControl() {
            return body;
        }
    }

    /**
     * The body carries a SystemAdvancedAccessControl, as do the advanced, success and
     * global-settings tabs; the licenses and monitoring bodies set none.
     */
    private final class SigningTabPage extends AbstractSystemTabPage {

        private SigningWindowsInstallerSection windowsSigning;
        private SigningOSXInstallerSection osxSigning;
        private TransComposite body;
        private SigningThirdPartyLibrarySection keystoreSigningSection;

        public SigningTabPage(IAdminDashboard dashboard, Composite parent, SystemTab systemTab) {
            super(dashboard, systemTab);

            ITransBrandingProvider branding = dashboard.getBranding();
            body = new TransComposite("signingtabbody", branding, parent);
            body.setAccessControl(new SystemAdvancedAccessControl());
            body.setLayout(GridLayoutUtil.toTabLayout(new GridLayout(2, true)));

            windowsSigning = new SigningWindowsInstallerSection(dashboard);
            windowsSigning.createControls(body);
            
            keystoreSigningSection = new SigningThirdPartyLibrarySection(dashboard);
            keystoreSigningSection.createControls(body);

            osxSigning = new SigningOSXInstallerSection(dashboard);
            osxSigning.createControls(body);
        }

        @Override
        public void aboutToShow() {
            if (getMasterNode() == null)
                return;
            if (!(getMasterNode() instanceof SystemNode))
                return;
            // Sections are populated in the order keystore, OS X, then Windows, which is the
            // reverse of their creation order.
            if (keystoreSigningSection != null) {
                keystoreSigningSection.populate();
            }
            if (osxSigning != null) {
                osxSigning.populate();
            }
            if (windowsSigning != null) {
                windowsSigning.populate();
            }
        }

        @Override
        public Control getControl() {
            return body;
        }
    }

    private final class AdvancedTabPage extends AbstractSystemTabPage {

        private TransComposite body;
        private ServerExtensionsSection serverExtensionSection;
        private WebMappingsSection mappingsSection;

        public AdvancedTabPage(IAdminDashboard adminDashboard, Composite parent, SystemTab systemTab) {
            super(adminDashboard, systemTab);

            // The constructor parameter is named adminDashboard, so this reads the inherited
            // dashboard field, which the super call has already set to the same object.
            ITransBrandingProvider branding = dashboard.getBranding();
            body = new TransComposite("advancedtabbody", branding, parent);
            body.setAccessControl(new SystemAdvancedAccessControl());
            body.setLayout(GridLayoutUtil.toTabLayout(new GridLayout(2, true)));

            serverExtensionSection = new ServerExtensionsSection(dashboard);
            serverExtensionSection.createControls(body);

            // Only a local variable refers to the API token section, so aboutToShow never
            // populates it; it keeps whatever createControls produced.
            APITokenSection apiTokenSection = new APITokenSection(dashboard);
            apiTokenSection.createControls(body);

            mappingsSection = new WebMappingsSection(dashboard);
            mappingsSection.createControls(body);
        }

        @Override
        public void aboutToShow() {
            if (getMasterNode() == null)
                return;
            if (!(getMasterNode() instanceof SystemNode))
                return;

            if (serverExtensionSection != null)
                serverExtensionSection.populate();
            if (mappingsSection != null)
                mappingsSection.populate();
        }

        @Override
        public Control getControl() {
            return body;
        }
    }

    /**
     * Each constant carries the title shown on its tab. The declaration order does not match the
     * tab order built in createContents, which is why selectAndReveal maps each constant to an
     * index explicitly.
     */
    public enum SystemTab {
        Licenses("Licenses"), Monitoring("Monitoring"), Advanced("Advanced"), Signing("Signing"), SdcSuccess("Succeed with SDC"), SystemWideSettings("Global Settings");

        private final String title;

        SystemTab(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Subclasses build their body in the constructor, return it from getControl and refresh it in
     * aboutToShow. The tab constant supplies the tab's title.
     */
    public abstract class AbstractSystemTabPage {

        private Set<AbstractOutgoingChangesSection> sections = new HashSet<AbstractOutgoingChangesSection>();
        protected IAdminDashboard dashboard;
        private final SystemTab tab;

        public AbstractSystemTabPage(IAdminDashboard dashboard, SystemTab tab) {
            this.dashboard = dashboard;
            this.tab = tab;
        }

        public abstract void aboutToShow();

        public abstract Control getControl();

        /**
         * Creates the section's controls inside the given container, records the section, and
         * returns the control so the caller can set its layout data.
         */
        public Control addTabSection(AbstractOutgoingChangesSection section, TransComposite container) {
            Control control = section.createControls(container);
            sections.add(section);
            return control;
        }

        public SystemTab getTab() {
            return tab;
        }
    }

    /**
     * The art section is created without keeping a reference, so only the details section is
     * refreshed when the tab is shown.
     */
    private final class SDCSuccessTabPage extends AbstractSystemTabPage {

        private TransComposite body;
        private SDCSuccessDetailsSection details;

        public SDCSuccessTabPage(IAdminDashboard dashboard, Composite parent, SystemTab systemTab) {
            super(dashboard, systemTab);

            ITransBrandingProvider branding = dashboard.getBranding();
            body = new TransComposite("advancedtabbody", branding, parent);
            body.setAccessControl(new SystemAdvancedAccessControl());
            body.setLayout(GridLayoutUtil.toTabLayout(new GridLayout(2, true)));

            new SDCSuccessArtSection(getDashboard()).createControls(body);

            details = new SDCSuccessDetailsSection(getDashboard());
            details.createControls(body);
        }

        @Override
        public void aboutToShow() {
            if (getMasterNode() == null)
                return;
            if (!(getMasterNode() instanceof SystemNode))
                return;

            details.populate();
        }

        @Override
        public Control getControl() {
            return body;
        }
    }

    private final class SystemWideSettingsTabPage extends AbstractSystemTabPage {

        private TransComposite body;
        private SettingsGroupAdminSection settingsSection;

        public SystemWideSettingsTabPage(IAdminDashboard dashboard, Composite parent, SystemTab systemTab) {
            super(dashboard, systemTab);

            ITransBrandingProvider branding = dashboard.getBranding();
            body = new TransComposite("systemwidetabbody", branding, parent);
            body.setAccessControl(new SystemAdvancedAccessControl());
            body.setLayout(GridLayoutUtil.toTabLayout(new GridLayout(2, true)));

            settingsSection = new SettingsGroupAdminSection(dashboard);
            settingsSection.createControls(body);
        }

        @Override
        public void aboutToShow() {
            if (getMasterNode() == null)
                return;
            if (!(getMasterNode() instanceof SystemNode))
                return;

            settingsSection.populate();
        }

        @Override
        public Control getControl() {
            return body;
        }
    }

    /**
     * Widens the inherited alerts history group to span 3 columns with a preferred height of 100.
     */
    private final class SystemAlertsSection extends DashboardAlertsHistorySection {
        private SystemAlertsSection(IAdminDashboard dashboard, int columns, int maxLogViewSize, TextKey title,
                TextKey errorMessage) {
            super(dashboard, columns, maxLogViewSize, title, errorMessage);
        }

        @Override
        protected GridData newGroupLayoutData() {
            GridData layoutData = super.newGroupLayoutData();
            layoutData.heightHint = 100;
            layoutData.horizontalSpan = 3;
            return layoutData;
        }

        /**
         * The body is empty, so the monitoring tab's populate call on this section changes nothing
         * itself.
         */
        public void populate() {
        }
    }

    /**
     * Filled by createTabItem. notifyPageAboutToShow uses it to find the page behind the currently
     * selected tab item.
     */
    protected Map<CTabItem, SystemPage.AbstractSystemTabPage> pages = new HashMap<CTabItem, SystemPage.AbstractSystemTabPage>();
    protected CTabFolder tabFolder;

    public SystemPage(Composite parent, IAdminDashboard dashboard) {
        super("systempage", parent, dashboard);
    }

    @Override
    protected void setPageLayout() {
        setLayout(GridLayoutUtil.toPageLayout(new GridLayout(1, false)));
        setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    }

    @Override
    public void createContents() {
        // Tabs are appended in call order, giving indexes 0 Licenses, 1 Monitoring, 2 Signing and
        // 3 Advanced. Global Settings (4) is added only for a system admin, and the success tab
        // (5) is added only for a system admin when the success program is not disabled.
        tabFolder = new CTabFolder(this, SWT.BORDER | SWT.TOP);
        tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        tabFolder.setRenderer(new TransTabFolderRenderer(tabFolder, branding));

        createTabItem(new LicensesTabPage(getDashboard(), tabFolder, SystemTab.Licenses));

        MonitoringTabPage monitoringTabPage = new MonitoringTabPage(getDashboard(), tabFolder, SystemTab.Monitoring);
        createTabItem(monitoringTabPage);

        SigningTabPage signingTab = new SigningTabPage(getDashboard(), tabFolder, SystemTab.Signing);
        createTabItem(signingTab);

        // This wiring needs both tab pages constructed, because it reads the signing tab's section
        // fields and calls the monitoring tab's health section.
        monitoringTabPage.addMetricsListener(signingTab.osxSigning);
        monitoringTabPage.addMetricsListener(signingTab.windowsSigning);

        createTabItem(new AdvancedTabPage(getDashboard(), tabFolder, SystemTab.Advanced));
        
        // For example, a user who is not a system admin gets only the first four tabs.
        if(AdminConsoleRoot.getRoot().isSystemAdmin()) {
            createTabItem(new SystemWideSettingsTabPage(dashboard, tabFolder, SystemTab.SystemWideSettings));
        }

        if(!SDCSuccessServices.hasDisabledSuccessProgram() && AdminConsoleRoot.getRoot().isSystemAdmin()) {
            createTabItem(new SDCSuccessTabPage(getDashboard(), tabFolder, SystemTab.SdcSuccess));
        }
        
        // CTabFolder.setSelection does not fire selection events, so the first tab is not
        // refreshed here; its first refresh comes from setMasterNode.
        tabFolder.setSelection(0);
        tabFolder.addSelectionListener(new TabSelectionChangedListener());
    }

    /**
     * A default selection, such as pressing Enter on a tab, is handled the same way as a plain
     * selection.
     */
    public class TabSelectionChangedListener implements SelectionListener {
        @Override
        public void widgetSelected(SelectionEvent e) {
            notifyPageAboutToShow();
        }

        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
            widgetSelected(e);
        }
    }

    /**
     * Each new item goes to the end of the folder, so the order of calls decides the tab indexes.
     * The item shows the page's body, and it is mapped to the page for later lookup.
     */
    private CTabItem createTabItem(AbstractSystemTabPage tabPage) {
        CTabItem item = new CTabItem(tabFolder, SWT.NONE);
        item.setText(tabPage.getTab().getTitle());
        item.setControl(tabPage.getControl());
        pages.put(item, tabPage);
        return item;
    }

    @Override
    public String getPageMessage() {
        // The page message, title and image key are all read from the page configuration by their
        // SystemKeys entries.
        return getConfiguration().get(SystemKeys.PAGE_MESSAGE);
    }

    @Override
    public String getPageTitle() {
        return getConfiguration().get(SystemKeys.PAGE_TITLE);
    }

    @Override
    public Image getPageImage() {
        return Activator.getImage(TITLE_IMAGE_SIZE, getConfiguration().get(SystemKeys.PAGE_IMAGE));
    }

    @Override
    public void setMasterNode(AbstractMasterNode node) {
        super.setMasterNode(node);
        notifyPageAboutToShow();
    }

    private void notifyPageAboutToShow() {
        // Looks up the selected tab item in the pages map and refreshes only that page.
        pages.get(tabFolder.getSelection()).aboutToShow();
    }

    @Override
    public void selectAndReveal(Object element) {
        // Elements that are not a SystemTab are ignored. Each index follows the creation order in
        // createContents; for example, Signing maps to 2 because it is the third tab created.
        if (element instanceof SystemTab) {
            SystemTab tab = (SystemTab) element;
            switch (tab) {
                case Licenses:
                    tabFolder.setSelection(0);
                    break;
                case Monitoring:
                    tabFolder.setSelection(1);
                    break;
                case Advanced:
                    tabFolder.setSelection(3);
                    break;
                case Signing:
                    tabFolder.setSelection(2);
                    break;
                case SdcSuccess:
                    tabFolder.setSelection(5);
                    break;
                case SystemWideSettings:
                    tabFolder.setSelection(4);
                    break;
            }
            // The programmatic setSelection above fires no selection event, so the newly selected
            // tab is refreshed explicitly here.
            notifyPageAboutToShow();
        }
    }
}
