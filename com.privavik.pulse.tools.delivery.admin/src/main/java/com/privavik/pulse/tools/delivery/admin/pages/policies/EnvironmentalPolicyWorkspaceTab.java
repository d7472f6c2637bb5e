/*
 * Builds the Workspace tab of the environmental policy details. It shows a description above an
 * inner tab folder with one workspace-task composite per OS scope: all, Linux, Mac and Windows.
 * The parent section turns each composite into a tab item and adds it to the composites list.
 * populate then refreshes each listed composite from the section's current policy. createContents
 * must run before populate can do anything, because only it fills the list, and it calls populate
 * itself once the tabs exist.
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

public class EnvironmentalPolicyWorkspaceTab implements IEnvironmentalTab {

    /**
     * Loaded once in the constructor from the configured icon key and returned by getImage.
     */
    private Image image;

    private CTabFolder tabFolder;
    /**
     * Filled by parentSection.createTabItem during createContents. Until then it is empty, so
     * populate has nothing to refresh.
     */
    private List<EnvironmentalPolicyTabComposite> composites;

    private final IAdminDashboard dashboard;
    private final EnvironmentalPolicyDetailsSection parentSection;

    public EnvironmentalPolicyWorkspaceTab(IAdminDashboard dashboard, EnvironmentalPolicyDetailsSection parentSection) {
        this.dashboard = dashboard;
        this.parentSection = parentSection;

        this.image = Activator.getImage(ImageSize.SIZE_24x24, dashboard.getConfiguration().get(EnvironmentalPoliciesKeys.WORKSPACE_TAB_ICON));
        composites = new ArrayList<EnvironmentalPolicyTabComposite>();
    }

    public String getTitle() {
        return "Workspace";
    }

    public Font getFont() {
        return null;
    }

    public Image getImage() {
        return image;
    }

    public Control createContents(TransComposite parent, ITransBackgroundContributor backgroundContributor) {
        TransComposite composite = new TransComposite("workspacecomp", dashboard.getBranding(), parent);
        composite.setLayout(GridLayoutUtil.toNoMarginLayout(new GridLayout()));
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        composite.setBackgroundContributor(backgroundContributor);

        TransLabel description = new TransLabel(dashboard.getBranding(), composite);
        description.setText("Define any number of workspace tasks to be provisioned when initially installing or updating the software during promotion.  All OSs tasks will be combined with tasks for the installation operating system.  " +
                "Make sure that all software to handle unknown file types is added via the Software Tab.");
        description.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        description.setBackgroundContributor(backgroundContributor);

        tabFolder = new CTabFolder(composite, SWT.BORDER | SWT.TOP);
        tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        tabFolder.setRenderer(new TransTabFolderRenderer(tabFolder, dashboard.getBranding(), backgroundContributor));

        // Tabs appear in the order they are added, so the all-OS scope is index 0, the tab
        // selected below.
        EnvironmentalPolicyWorkspaceTaskComposite allComposite = new EnvironmentalPolicyWorkspaceTaskComposite(OSScope.ALL, dashboard, parentSection);
        allComposite.createControls(tabFolder, backgroundContributor);
        // Each composite builds its controls before the parent section wraps it in a tab item and
        // appends it to composites.
        parentSection.createTabItem(tabFolder, allComposite, composites);

        EnvironmentalPolicyWorkspaceTaskComposite linuxComposite = new EnvironmentalPolicyWorkspaceTaskComposite(OSScope.LINUX, dashboard, parentSection);
        linuxComposite.createControls(tabFolder, backgroundContributor);
        parentSection.createTabItem(tabFolder, linuxComposite, composites);

        EnvironmentalPolicyWorkspaceTaskComposite macComposite = new EnvironmentalPolicyWorkspaceTaskComposite(OSScope.MAC, dashboard, parentSection);
        macComposite.createControls(tabFolder, backgroundContributor);
        parentSection.createTabItem(tabFolder, macComposite, composites);

        EnvironmentalPolicyWorkspaceTaskComposite winComposite = new EnvironmentalPolicyWorkspaceTaskComposite(OSScope.WINDOWS, dashboard, parentSection);
        winComposite.createControls(tabFolder, backgroundContributor);
        parentSection.createTabItem(tabFolder, winComposite, composites);

        // Opens on the first tab, the all-OS scope.
        tabFolder.setSelection(0);

        // Populate the controls on creation, marking the section as updating
        // unless it is already refreshing.
        boolean doUpdating = !parentSection.isRefreshing();
        // The flag is cleared only if this method set it, so an outer refresh that already holds
        // the section in its refreshing state is left undisturbed.
        if (doUpdating) {
            parentSection.setUpdating(true);
        }
        populate();
        if (doUpdating) {
            parentSection.setUpdating(false);
        }
        return composite;
    }

    @Override
    public void populate() {
        EnvironmentalPolicy policy = parentSection.getModelObject();
        // With no policy loaded, the composites keep whatever they last showed.
        if (policy == null) {
            return;
        }

        for (EnvironmentalPolicyTabComposite composite : composites) {
            composite.populate();
        }
    }

}
