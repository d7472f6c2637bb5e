/*
 * A singleton that adds a Get Packs button to admin console panels and opens the Get Packs wizard.
 * The button is only added for system administrators, and only when the server runtime does not
 * report pack installation as disabled. Clicking the button checks the server's free disk space
 * first. It warns when space is low, stops when the requirement blocks, and otherwise builds the
 * wizard. Building the wizard creates an isolated child sequence machine, a context around a new
 * GetPacksContainer, and the dashboard in the Get Packs context. It also merges the wizard
 * definition loaded from this bundle into the installer instance, then runs the machine.
 */
package com.privavik.pulse.tools.delivery.admin.pages.softwarepack;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransButton;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.ClientActionDiskRequirement;
import com.privavik.pulse.common.delivery.model.runtime.ClientActionDiskRequirementKind;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.installer.context.IBaseContextProvider;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.InstallerContextProvider;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.machine.ISequenceMachine;
import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.container.GetPacksContainer;
import com.privavik.pulse.tools.delivery.admin.contexts.IGetPacksContext;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse.tools.delivery.admin.pages.system.ServerDiskSpaceService;

import java.net.URL;
import java.text.MessageFormat;
import java.util.logging.Level;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Shell;

public class GetPacksService {

    /**
     * The identifier passed to newIsolatedChildMachine for the wizard's child machine.
     */
    private final static String GET_PACKS_SEQUENCE_ID = "oneinstall.admin.get.packs";

    /**
     * Eagerly created once when the class loads, and shared through getInstance.
     */
    private static GetPacksService instance = new GetPacksService();

    private GetPacksService() {
    }

    public static GetPacksService getInstance() {
        return instance;
    }

    /**
     * Does nothing unless the page implements the IShowGetPacks marker interface.
     */
    public void injectGetPacksButton(ConsoleDetailsPage page,
            TransComposite panel, IAdminDashboard dashboard) {
        if (!(page instanceof IShowGetPacks)) {
            return;
        }
        injectGetPacksButton(panel, dashboard);
    }

    public void injectGetPacksButton(TransComposite panel,
            IAdminDashboard dashboard) {
        // For users who may not install packs, no button is created at all, so the panel layout
        // has no slot for it.
        if(isInstallPackDisabled()) {
            return;
        }
        
        TransButton button = new TransButton("getpacks",
                dashboard.getBranding(), panel);
        button.setImage(Activator.getImage(
                null,
                dashboard.getConfiguration().get(
                        AdminConsoleKeys.COMMON_GET_PACKS_IMAGE)));
        button.setToolTipText(dashboard.getConfiguration().get(AdminConsoleKeys.COMMON_GET_PACKS_WIZARD_TITLE));
        // Right-aligned in one column and spanning two rows of the panel's grid.
        button.setLayoutData(new GridData(SWT.RIGHT,
                SWT.CENTER, false, false, 1, 2));
        button
                .addSelectionListener(new OpenGetPacksWizardListener(panel
                        .getShell(), dashboard));
    }

    /**
     * The admin check runs first. A null server runtime is not treated as disabled, so a system
     * admin still gets the button.
     */
    public boolean isInstallPackDisabled() {
        // Get Packs will  be disabled to non Sys-admins
        if (!AdminConsoleRoot.getRoot().isSystemAdmin()) {
            return true;
        }

        // Disable Get Packs if pack installation is disabled on the server
        ServerRuntime serverRuntime = AdminConsoleRoot.getRoot()
                .getServerRuntime();
        if (serverRuntime != null && serverRuntime.hasPackInstallDisabled()) {
            return true;
        }

        // otherwise, get packs
        return false;
    }

    public void showGetPacksWizard(Shell parentShell,
            IAdminDashboard dashboard) {

        // A disposed parent shell means the wizard has nowhere to open, so it returns before any
        // machine or context is created.
        if (parentShell.isDisposed()) {
            return;
        }

        ISequenceMachine isolatedMachine = dashboard.getContextProvider()
                .getSequenceMachine().newIsolatedChildMachine(
                        GET_PACKS_SEQUENCE_ID);
        IBaseContextProvider rootContext = InstallerContextProvider
                .createContext(isolatedMachine);
        GetPacksContainer container = new GetPacksContainer(parentShell);
        rootContext.setContainer(container);

        // The scoped context is keyed by the container, so the installer instance and Get Packs
        // context obtained below belong to this wizard run.
        IScopedContextProvider scopedContext = rootContext.scopedContext(
                container);

        MInstallerInstance installerInstance = scopedContext.getContext(
                IInstallerInstanceContext.class).getInstallerInstance();

        scopedContext.getContext(IGetPacksContext.class).setDashboard(
                dashboard);

        MInstallerDefinition definition;
        // Any failure to locate or parse the definition, including a null entry URL, is logged,
        // and the wizard is not shown.
        try {
            // base wizard
            URL baseURL = Activator.getDefault().getBundle().getEntry(
                    "definitions/get-packs/installer.xml");
            definition = ValidatedModelMarshaller.getInstance()
                    .unmarshalDefinition(baseURL.toURI());
        } catch (Exception e) {
            DeliveryLog.admin().log(Level.SEVERE,
                    "An error occurred while displaying the get packs wizard",
                    e);
            return;
        }
        // The loaded definition is merged into the scoped installer instance before the machine
        // runs, so the wizard runs from that definition.
        installerInstance.mergeWith(definition);

        // run the sequence machine
        isolatedMachine.run(rootContext, container);
    }

    private static class OpenGetPacksWizardListener extends SelectionAdapter {

        private final Shell shell;
        private final IAdminDashboard dashboard;

        public OpenGetPacksWizardListener(Shell shell, IAdminDashboard dashboard) {
            this.shell = shell;
            this.dashboard = dashboard;
        }

        /**
         * A blocking requirement shows the low-space warning and stops. A non-blocking one shows
         * the same warning and then opens the wizard. When space is sufficient, the wizard opens
         * directly.
         */
        public void widgetSelected(SelectionEvent e) {
            ServerDiskSpaceService diskSpaceService = ServerDiskSpaceService
                    .getInstance();
            ClientActionDiskRequirement diskRequirement = diskSpaceService
                    .getFreeDiskRequirement(ClientActionDiskRequirementKind.GET_PACKS);
            if(!diskSpaceService.isEnoughFreeDisk(diskRequirement)) {
                String requirement;
                if(diskRequirement.isBlock()) {
                    requirement = "Your Delivery Hub has only {0} of hard drive space available. To avoid data corruption, Software Pack installations have been blocked.  Please talk to your administrator to solve this issue.";
                }else {
                    requirement = "Your Delivery Hub has only {0} of hard drive space available. To avoid data corruption, we recommend that you free some disk space before continuing.";
                }
                TransMessageDialog.openWarning(new TransDialogBrandingProvider(dashboard), shell, "Low Diskspace", 
                        MessageFormat.format(requirement, diskSpaceService.getFormatedFreeDiskSpace()));
                if(diskRequirement.isBlock()) {
                    return;
                }
            }
            GetPacksService.getInstance().showGetPacksWizard(shell, dashboard);
        }
    }

}
