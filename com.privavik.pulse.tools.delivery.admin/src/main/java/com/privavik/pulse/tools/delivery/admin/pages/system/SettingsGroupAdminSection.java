/*
 * Shows the system-wide group-admin permissions as four toggles inside one titled group, and sends
 * the whole permission set to the server whenever any toggle is clicked. doCreateControls builds
 * the group and the toggles, and gives each toggle its own selection listener. populate loads the
 * settings from the console root, and modelChanged copies the permission flags onto the toggles. A
 * click first checks server connectivity: it either reverts the toggle or schedules an
 * UpdateSettingJob, which reads all four toggle states into a new settings request. The toggle
 * fields are shared by the UI code and the job, so doCreateControls must run before modelChanged
 * or a job uses them.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.config.GroupAdminPermissions;
import com.privavik.pulse.common.delivery.model.config.SystemWideSettings;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.settings.SystemWideSettingsRequest;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleImmutableModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.policies.TransToggleWithDetails;

import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SettingsGroupAdminSection extends
        ConsoleImmutableModelObjectSection<SystemWideSettings> {
    /**
     * Root control of this section; modelChanged redraws it after the toggles change.
     */
    private TransGroup group;

    /**
     * The four toggle fields are assigned in doCreateControls and read by modelChanged and by
     * UpdateSettingJob.getSystemSettings.
     */
    private TransToggleWithDetails importThirdPartyLibraryToogle;

    private TransToggleWithDetails createStandalonePackageToogle;

    private TransToggleWithDetails createSecondaryPackageToogle;

    private TransToggleWithDetails manageAssistanceToggle;

    public SettingsGroupAdminSection(IAdminDashboard dashboard) {
        super(dashboard);
    }

    @Override
    protected Control doCreateControls(Composite composite) {
        ITransBrandingProvider branding = getDashboard().getBranding();
        // The configuration context resolves SystemKeys entries to the group title text.
        IConfigurationContext context = getDashboard().getContextProvider()
                .getContext(IConfigurationContext.class);
        group = new TransGroup("GroupAdminDetailsGroup", branding, composite); //$NON-NLS-1$
        // Two columns without equal widths; each toggle below spans both columns, so every toggle
        // takes a full row.
        GridLayout layout = GridLayoutUtil
                .toGroupWithTableLayout(new GridLayout(2, false));
        layout.marginRight = 10;
        layout.marginLeft = 10;
        layout.marginTop = 10;
        group.setLayout(layout);
        // Fills its cell and grabs extra horizontal space, but not extra vertical space.
        GridData data = new GridData(GridData.FILL,
                GridData.FILL, true, false, 1, 1);
        group.setLayoutData(data);
        group.setText(context
                .get(SystemKeys.SYSTEM_SETTINGS_GROUP_ADMINS_TITLE));

        // help action
        group.addAction(new DeliveryHelpAction(getDashboard(),
                AdminHelpLink.system_admin_global));

        // import library third party details
        importThirdPartyLibraryToogle = new TransToggleWithDetails(
                "importLibraryStatus", getDashboard(), //$NON-NLS-1$
                group, SystemKeys.SYSTEM_SETTINGS_IMPORT_LIBRARY_IMAGE,
                SystemKeys.SYSTEM_SETTINGS_IMPORT_LIBRARY_TITLE,
                SystemKeys.SYSTEM_SETTINGS_IMPORT_LIBRARY_SUBTITLE);
        // Each toggle gets its own GridData instance; a layout data object is not shared between
        // controls.
        GridData data1 = new GridData(GridData.FILL,
                GridData.FILL, true, false);
        data1.horizontalSpan = 2;
        importThirdPartyLibraryToogle.setLayoutData(data1);
        importThirdPartyLibraryToogle.setBackgroundContributor(group);
        // The listener is bound to this toggle so it can revert exactly this toggle if the server
        // cannot be reached.
        importThirdPartyLibraryToogle
                .addSelectionListener(new SettingsToggleSelectionListener(
                        importThirdPartyLibraryToogle));
        // create standalone package toggle details
        createStandalonePackageToogle = new TransToggleWithDetails(
                "createStandaloneStatus", getDashboard(), group, //$NON-NLS-1$
                SystemKeys.SYSTEM_SETTINGS_CREATE_STANDALONE_IMAGE,
                SystemKeys.SYSTEM_SETTINGS_CREATE_STANDALONE_TITLE,
                SystemKeys.SYSTEM_SETTINGS_CREATE_STANDALONE_SUBTITLE);
        GridData data2 = new GridData(GridData.FILL,
                GridData.FILL, true, false);
        data2.horizontalSpan = 2;
        createStandalonePackageToogle.setLayoutData(data2);
        createStandalonePackageToogle.setBackgroundContributor(group);
        createStandalonePackageToogle
                .addSelectionListener(new SettingsToggleSelectionListener(
                        createStandalonePackageToogle));
        // create secondary package details
        createSecondaryPackageToogle = new TransToggleWithDetails(
                "createSecondaryStatus", getDashboard(), group, //$NON-NLS-1$
                SystemKeys.SYSTEM_SETTINGS_CREATE_SECONDARY_IMAGE,
                SystemKeys.SYSTEM_SETTINGS_CREATE_SECONDARY_TITLE,
                SystemKeys.SYSTEM_SETTINGS_CREATE_SECONDARY_SUBTITLE);
        GridData data3 = new GridData(GridData.FILL,
                GridData.FILL, true, false);
        data3.horizontalSpan = 2;
        createSecondaryPackageToogle.setLayoutData(data3);
        createSecondaryPackageToogle.setBackgroundContributor(group);
        createSecondaryPackageToogle
                .addSelectionListener(new SettingsToggleSelectionListener(
                        createSecondaryPackageToogle));
        // manage assistance details
        manageAssistanceToggle = new TransToggleWithDetails(
                "manageAssistanceStatus", getDashboard(), group, //$NON-NLS-1$
                SystemKeys.SYSTEM_SETTINGS_MANAGE_ASSISTANCE_IMAGE,
                SystemKeys.SYSTEM_SETTINGS_MANAGE_ASSISTANCE_TITLE,
                SystemKeys.SYSTEM_SETTINGS_MANAGE_ASSISTANCE_SUBTITLE);
        GridData data4 = new GridData(GridData.FILL,
                GridData.FILL, true, false);
        data4.horizontalSpan = 2;
        manageAssistanceToggle.setLayoutData(data4);
        manageAssistanceToggle.setBackgroundContributor(group);
        manageAssistanceToggle
                .addSelectionListener(new SettingsToggleSelectionListener(
                        manageAssistanceToggle));

        return group;
    }

    @Override
    protected void modelChanged() {
        // With no model, or a model with no permissions, the toggles keep whatever state they
        // already show.
        if (getModelObject() == null
                || getModelObject().getGroupAdminPermisssions() == null) {
            return;
        }
        // Each toggle mirrors one has... flag, so a server value of false leaves the toggle
        // unselected.
        importThirdPartyLibraryToogle.setSelected(getModelObject()
                .getGroupAdminPermisssions().hasImportThirdPartyLibrary());
        createStandalonePackageToogle.setSelected(getModelObject()
                .getGroupAdminPermisssions().hasCreateStandalonePackage());
        createSecondaryPackageToogle.setSelected(getModelObject()
                .getGroupAdminPermisssions().hasCreateSecondaryPackage());
        manageAssistanceToggle.setSelected(getModelObject()
                .getGroupAdminPermisssions().hasManageUserAssistance());
        // Repaints the group so the new toggle states appear at once.
        group.redraw();
    }

    /**
     * Takes the cached system-wide settings from the console root as this section's model object.
     */
    public void populate() {
        setModelObject(AdminConsoleRoot.getRoot().getSystemWideSettings());
    }

    /**
     * Handles a click on one toggle; the toggle has already changed its selection when this runs.
     */
    private final class SettingsToggleSelectionListener extends
            SelectionAdapter {
        private TransToggleWithDetails selectedToggle;

        public SettingsToggleSelectionListener(
                TransToggleWithDetails selectedToggle) {
            this.selectedToggle = selectedToggle;
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            // If the check fails, the selection is flipped back: a click from off to on with no
            // server ends with the toggle off and no request sent.
            if (!getDashboard().validateServerConnectivity(
                    selectedToggle.getShell(),
                    "System Groups Admin Settings")) { //$NON-NLS-1$
                selectedToggle.setSelected(!selectedToggle.getSelection());
            } else {
                // A new job per click; each job sends the state of all four toggles, not only the
                // clicked one.
                new UpdateSettingJob().schedule();
            }
        }
    }

    /**
     * Sends the current toggle states to the server away from the UI thread.
     */
    private class UpdateSettingJob extends Job {

        public UpdateSettingJob() {
            super("Update Settings Toggle Job"); //$NON-NLS-1$
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            final SystemWideSettingsRequest request = new SystemWideSettingsRequest();
            // The request carries a settings object built only from the toggles, with no other
            // system-wide values taken from the model.
            request.setSystemSettings(getSystemSettings());
            try {
                DeliveryWebServiceClient.getInstance().invoke((DeliveryWebServiceRequest) request);
            } catch (DeliveryException e) {
                DeliveryLog.io().log(Level.SEVERE,
                        "Cannot set system toggle status", e); //$NON-NLS-1$
            }
            return Status.OK_STATUS;
        }

        /**
         * Builds a new settings object holding just the group-admin permissions. A selected toggle
         * maps to a new FlagValue and an unselected one to null, so with only the import toggle
         * on, ImportThirdPartyLibrary gets a FlagValue and the other three are null.
         */
        private SystemWideSettings getSystemSettings() {
            SystemWideSettings settings = new SystemWideSettings();
            settings.setGroupAdminPermisssions(new GroupAdminPermissions());

            settings.getGroupAdminPermisssions().setImportThirdPartyLibrary(
                    importThirdPartyLibraryToogle.getSelection() ? new FlagValue()
                            : null);
            settings.getGroupAdminPermisssions().setCreateStandalonePackage(
                    createStandalonePackageToogle.getSelection() ? new FlagValue()
                            : null);
            settings.getGroupAdminPermisssions().setCreateSecondaryPackage(
                    createSecondaryPackageToogle.getSelection() ? new FlagValue()
                            : null);
            settings.getGroupAdminPermisssions().setManageUserAssistance(
                    manageAssistanceToggle.getSelection() ? new FlagValue()
                            : null);
            return settings;
        }

    }

}
