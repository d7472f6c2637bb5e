/*
 * Builds the "Properties" sub-tab of an environmental policy's details, with four nested tabs for
 * all OSs, Linux, Mac and Windows. Each tab holds an EnvironmentalPolicyPropertiesComposite for
 * its scope and is registered through the parent section, which is also given the composites list.
 * createContents builds the folder, selects the first tab and fills the composites from the model.
 * populate reloads every registered composite and does nothing while no policy is loaded. There is
 * no selection listener or preview: each scope's composite handles its own properties.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTabFolderRenderer;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.OSScope;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;

/**
 * Sub-tab for Environmental Policy Details
 * 
 */
public class EnvironmentalPolicyPropertiesTab implements IEnvironmentalTab {
    
    /**
     * The icon key is read from the dashboard configuration and loaded at 24x24.
     */
    private Image image;
    private CTabFolder tabFolder;
    /**
     * Passed to createTabItem as the tabs are made; populate walks this list to reload each scope.
     */
    private List<EnvironmentalPolicyTabComposite> composites;
    private final IAdminDashboard dashboard;
    private final EnvironmentalPolicyDetailsSection parentSection;

    /**
     * Creates Environmental Policy Properties Tab.
     * 
     * @param dashboard
     * @param parentSection
     */
    public EnvironmentalPolicyPropertiesTab(IAdminDashboard dashboard,
            EnvironmentalPolicyDetailsSection parentSection) {
        this.dashboard = dashboard;
        this.parentSection = parentSection;

        this.image = Activator.getImage(ImageSize.SIZE_24x24,
                dashboard.getConfiguration().get(EnvironmentalPoliciesKeys.PROPERTIES_TAB_ICON));
        this.composites = new ArrayList<EnvironmentalPolicyTabComposite>();
    }

    public String getTitle() {
        return "Properties";
    }

    public Font getFont() {
        return null;
    }

    public Image getImage() {
        return image;
    }

    /**
     * Builds an intro label above a tab folder that takes the rest of the space, adds one tab per
     * OS scope, selects the first and populates.
     */
    public Control createContents(TransComposite composite, ITransBackgroundContributor backgroundContributor) {
        // main composite
        TransComposite propertiesComposite = new TransComposite("propertiescomp",
                this.dashboard.getBranding(), composite);
        propertiesComposite
                .setLayout(GridLayoutUtil.toNoMarginLayout(new GridLayout()));
        GridData gd_propertiesComposite = new GridData(SWT.FILL, SWT.FILL, true,
                true);
        propertiesComposite.setLayoutData(gd_propertiesComposite);
        propertiesComposite.setBackgroundContributor(backgroundContributor);

        // label above tabs
        TransLabel label = new TransLabel(this.dashboard.getBranding(), propertiesComposite);
        label.setText("Set properties to be used by the package after installation.  All OSs properties will be combined with properties for the installation operating system.");
        GridData labelData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        label.setLayoutData(labelData);
        label.setBackgroundContributor(backgroundContributor);

        // tab folder for properties
        this.tabFolder = new CTabFolder(propertiesComposite, SWT.TOP | SWT.BORDER);
        // Unlike the launching tab there is no height hint, so the folder simply grows with the
        // space it is given.
        GridData gd_tabFolder = new GridData(SWT.FILL, SWT.FILL, true, true);
        this.tabFolder.setLayoutData(gd_tabFolder);
        this.tabFolder.setRenderer(new TransTabFolderRenderer(tabFolder, dashboard.getBranding(),
        		backgroundContributor));

        // --- Create tabs ---
        // All OSs tab
        EnvironmentalPolicyPropertiesComposite allComposite = new EnvironmentalPolicyPropertiesComposite(
                OSScope.ALL, this.dashboard, this.parentSection);

        // Controls are built inside tabFolder before the composite is handed to the parent
        // section.
        allComposite.createControls(tabFolder, backgroundContributor);

        this.parentSection.createTabItem(tabFolder, allComposite, this.composites);

        // Linux tab
        EnvironmentalPolicyPropertiesComposite linuxComposite = new EnvironmentalPolicyPropertiesComposite(
                OSScope.LINUX, this.dashboard, this.parentSection);

        linuxComposite.createControls(tabFolder, backgroundContributor);

        this.parentSection.createTabItem(tabFolder, linuxComposite, this.composites);

        // Mac tab
        EnvironmentalPolicyPropertiesComposite macComposite = new EnvironmentalPolicyPropertiesComposite(
                OSScope.MAC, this.dashboard, this.parentSection);

        macComposite.createControls(tabFolder, backgroundContributor);

        this.parentSection.createTabItem(tabFolder, macComposite, this.composites);

        // Windows tab
        EnvironmentalPolicyPropertiesComposite windowsComposite = new EnvironmentalPolicyPropertiesComposite(
                OSScope.WINDOWS, this.dashboard, this.parentSection);

        windowsComposite.createControls(tabFolder, backgroundContributor);

        this.parentSection.createTabItem(tabFolder, windowsComposite, this.composites);

        // The all-OS tab, created first, starts in front.
        tabFolder.setSelection(0);

        // do initial population
        boolean doPopulate = !parentSection.isRefreshing();
        // If the parent section is already refreshing, its updating flag is left as the section
        // set it. Otherwise the flag is raised around populate and lowered afterward.
        if (doPopulate) {
        	parentSection.setUpdating(true);
        }
        populate();
        if (doPopulate) {
        	parentSection.setUpdating(false);
        }

        return propertiesComposite;
    }

    /**
     * Update all the controls with information from the model.
     */
    public void populate() {
        EnvironmentalPolicy policy = this.parentSection.getModelObject();
        // Composites are only refreshed when a policy is loaded, since their persisted properties
        // are read from it.
        if (policy != null) {
            // update composites
            for (EnvironmentalPolicyTabComposite composite : this.composites) {
                composite.populate();
            }
        }

    }

}
