/*
 * Shows and edits the server's Windows installer signing settings as a group in the admin console.
 * modelChanged reads the ServerRuntime, sets the capability toggle and feeds a two-column table
 * whose rows come from a DetailsDecorator attached to that runtime. The decorator caches its rows
 * until the model reloads, except the agent-count row, which reads the health metrics that
 * metricsUpdated stores and then refreshes on the display thread. The Configure button and the
 * Remove action both check server connectivity, build a SigningSettingRequest and send it from an
 * UpdateInstallerSigningJob, which reports failure in an error dialog posted back to the display
 * thread. doCreateControls must run before modelChanged, since modelChanged uses the toggle,
 * viewer and group that it creates.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransTableRenderer;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransColumnFitTightData;
import com.privavik.pulse.client.trans.ui.TransCompatibility;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransSeparator;
import com.privavik.pulse.client.trans.ui.TransTableRowRenderer;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.IModelDecorator;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeWindowsSigning;
import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.signing.SigningSettingRequest;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleImmutableModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;

import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class SigningWindowsInstallerSection extends ConsoleImmutableModelObjectSection<ServerRuntime> implements IMetricsListener {

    private TransGroup group;
    private CapabilityToggle capability;
    private TransTableViewer viewer;
    private Button configureButton;
    /**
     * Latest metrics pushed through metricsUpdated; null until the first push, which makes
     * getNumberOfAgents answer "Unknown".
     */
    private List<AbstractServerHealthMetric> metrics;

    public SigningWindowsInstallerSection(final IAdminDashboard dashboard) {
        super(dashboard);
    }

    @Override
    protected Control doCreateControls(final Composite parent) {
        ITransBrandingProvider branding = getDashboard().getBranding();
        group = new TransGroup("windowssigning", branding, parent);
        
        GridLayout layout = GridLayoutUtil.toGroupWithTableLayout(new GridLayout(1, false));
        layout.marginRight = 10;
        layout.verticalSpacing = 0;
        group.setLayout(layout);
        GridData groupData = new GridData(SWT.FILL, SWT.FILL, true, true);
        groupData.heightHint = 100;
        group.setLayoutData(groupData);
        group.setText("Windows Installer Signing");
        // The remove action comes first in the group's action list, then a separator, then the
        // help link.
        group.addAction(new RemoveAction());
        group.addAction(new TransSeparator());
        group.addAction(new DeliveryHelpAction(getDashboard(), AdminHelpLink.windows_installer_signing));
        
        // The toggle only shows state here: modelChanged selects it when the runtime has Windows
        // signing settings and clears it when they are null.
        capability = new CapabilityToggle("windowsdetails", getDashboard(), group, "Windows Signing Certificate", 
            "Configure your Windows executable signing certificate for your company to allow the EXE-based installers built by SDC to be automatically signed when needed.");
        GridData capabilityData = new GridData(SWT.FILL, SWT.FILL, true, false);
        capabilityData.widthHint = 340;
        capabilityData.verticalIndent = 4;
        capabilityData.horizontalIndent = 4;
        capability.setLayoutData(capabilityData);
        capability.setBackgroundContributor(group);
        
        SigningDetailsVisualization visualization = new SigningDetailsVisualization();
        viewer = visualization.createViewer(group);
        GridData viewerData = new GridData(SWT.FILL, SWT.FILL, true, false);
        viewerData.heightHint = 100;
        viewerData.verticalIndent = 6;
        viewer.getTable().setLayoutData(viewerData);
        // The content provider ignores the viewer's own state and asks the runtime's
        // DetailsDecorator for rows each time the viewer fetches elements.
        viewer.setContentProvider(new DetailsContentProvider());
        
        configureButton = new Button(group, SWT.PUSH);
        // Access control is applied to the button right after it is created, so it follows the
        // group's permission rules like the group's other children.
        group.applyAccessControlToChild(configureButton);
        configureButton.setText("Configure signing...");
        GridData buttonData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
        buttonData.verticalIndent = 4;
        configureButton.setLayoutData(buttonData);
        // Clicking opens the settings dialog; see UploadKeystoreListener.
        configureButton.addSelectionListener(new UploadKeystoreListener());
        
        TransCompatibility.setupControl(configureButton);
        
        return group;
    }

    @Override
    protected void modelChanged() {
        ServerRuntime modelObject = getModelObject();
        
        // The section is passed as the decorator id, and initialize casts that id back to the
        // section, so the decorator can ask this section for agent counts.
        DetailsDecorator decorator = modelObject.getDecorator(DetailsDecorator.class, this);
        // Re-points the decorator at this section on every model change, so getDetails reads this
        // section's metrics rather than those of whichever section it was first bound to.
        decorator.setSection(this);
        
        capability.setSelected(modelObject.getWindowsSigning() != null);
        // Setting the input makes the viewer call DetailsContentProvider.getElements, which yields
        // the decorator's four rows.
        viewer.setInput(modelObject);
        
        group.redraw();
    }

    public void populate() {
        setModelObject(AdminConsoleRoot.getRoot().getServerRuntime());
    }
    
    /**
     * Scans the metrics for the first SigningAgentMetric whose OS equals os and returns its value
     * as text. Returns "Unknown" before any metrics arrive and "No agents" when none match,
     * including an empty list. os must not be null, since equals is called on it.
     */
    public String getNumberOfAgents(final String os) {
        if (metrics == null) {
            return "Unknown";
        }
        for (AbstractServerHealthMetric metric : metrics) {
            if (!(metric instanceof SigningAgentMetric)) {
                continue;
            }
            SigningAgentMetric signingMetric = (SigningAgentMetric) metric;
            if (os.equals(signingMetric.getOS())) {
                return signingMetric.getMetricValue();
            }
        }
        return "No agents";
    }

    @Override
    public void metricsUpdated(final List<AbstractServerHealthMetric> metrics) {
        // Stored even when the viewer is absent or disposed, so the next getDetails call still
        // sees the newest counts.
        this.metrics = metrics;
        if (viewer != null && !viewer.getControl().isDisposed()) {
            // The refresh is posted to the control's display thread with asyncExec, since SWT
            // widgets may only be touched from that thread; the caller does not wait for it.
            viewer.getControl().getDisplay().asyncExec(new UpdateMetricsRunnable());
        }
    }


    /**
     * The enum constant names double as column headers, so renaming a constant changes the visible
     * header text.
     */
    private enum SigningDetailsColumns {
        Name,
        Value
    }
    
    
    /**
     * One immutable table row: a label and its display text.
     */
    private static final class SigningDetails {
        
        public final String name;
        public final String value;
        
        public SigningDetails(final String name, final String value) {
            this.name = name;
            this.value = value;
        }
        
    }
    
    private class SigningDetailsVisualization extends TraditionalTransTableVisualization<SigningDetails, SigningDetailsColumns> {

        public SigningDetailsVisualization() {
            super("windowssigningdetails", SigningWindowsInstallerSection.this.getDashboard().getBranding(), SigningDetailsColumns.class);
        }

        @Override
        protected String getText(final SigningDetails element, final SigningDetailsColumns column) {
            switch (column) {
            case Name:
                return element.name;
            case Value:
                return element.value;
            default:
                return "";
            }
        }

        @Override
        protected int compare(final SigningDetails element1, final SigningDetails element2) {
            // Rows sort by label ignoring case, which keeps them in the same order getDetails
            // builds them: Available Windows agents, Certificate signer subject, Installer
            // signing, TSA URL configured.
            return element1.name.compareToIgnoreCase(element2.name);
        }

        @Override
        protected String getColumnHeader(final SigningDetailsColumns column) {
            return column.name();
        }

        @Override
        protected ColumnLayoutData getColumnLayoutData(final SigningDetailsColumns column, final TransTableViewer viewer) {
            // Both columns use the same tight-fit layout data.
            return new TransColumnFitTightData();
        }
        
        @Override
        protected ITransTableRenderer getRenderer() {
            return new TransTableRowRenderer(getRowHeight());
        }
    }
    
    private class DetailsContentProvider implements IStructuredContentProvider {

        public void dispose() {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }

        @Override
        public Object[] getElements(Object input) {
            // The input is always the ServerRuntime set in modelChanged; the decorator is looked
            // up with this section as its id, the same key modelChanged uses.
            DetailsDecorator decorator = ((ServerRuntime) input).getDecorator(DetailsDecorator.class, SigningWindowsInstallerSection.this);
            return decorator.getDetails();
        }
        
    }
    
    /**
     * Model decorator holding the table rows for one ServerRuntime; it is created through the
     * runtime's getDecorator lookup, which calls initialize with the runtime and the owning
     * section.
     */
    public static final class DetailsDecorator implements IModelDecorator {

        /**
         * Shown in the three settings rows when the runtime has no Windows signing settings.
         */
        private static final String NONE_SET = "Not set";

        private ServerRuntime serverRuntime;
        private SigningDetails[] values;
        private SigningWindowsInstallerSection section;

        /**
         * Rows are built once and reused until modelReloaded clears them. The agent count row is
         * rebuilt on every call so it shows the current value.
         */
        public SigningDetails[] getDetails() {
            if (values == null) {
                values = new SigningDetails[4];
                ServerRuntimeWindowsSigning windowsSigning = serverRuntime.getWindowsSigning();
                if (windowsSigning != null) {
                    // The agent row always reads section, so setSection or initialize must have
                    // run before the first getDetails call.
                    values[0] = new SigningDetails("Available Windows agents", section.getNumberOfAgents("win32"));
                    values[1] = new SigningDetails("Certificate signer subject", windowsSigning.getSignerSubject());
                    values[2] = new SigningDetails("Installer signing", 
                        windowsSigning.isRequireSignedInstallers() ? "Required" : "When possible");
                    // A timestamp URL that is null or only whitespace counts as not configured: "
                    // " trims to length 0, so it shows "Not configured".
                    values[3] = new SigningDetails("TSA URL configured", 
                        (windowsSigning.getTimestampURL() == null || windowsSigning.getTimestampURL().trim().length() == 0) ? "Not configured" : "Configured");
                } else {
                    values[0] = new SigningDetails("Available Windows agents", section.getNumberOfAgents("win32"));
                    values[1] = new SigningDetails("Certificate signer subject", NONE_SET);
                    values[2] = new SigningDetails("Installer signing", NONE_SET);
                    values[3] = new SigningDetails("TSA URL configured", NONE_SET);
                }
            }
            values[0] = new SigningDetails("Available Windows agents", section.getNumberOfAgents("win32"));
            return values;
        }
        
        /**
         * The id is cast to the section, so any other id type would throw ClassCastException here.
         */
        public void initialize(final ModelObject modelObject, final Object id) {
            serverRuntime = (ServerRuntime) modelObject;
            section = (SigningWindowsInstallerSection) id;
        }

        public void setSection(final SigningWindowsInstallerSection section) {
            this.section = section;
        }

        /**
         * Dropping the cached rows forces the next getDetails call to rebuild all four rows from
         * the reloaded runtime.
         */
        public void modelReloaded() {
            values = null;
        }
        
    }
    
    /**
     * Shows a branded error dialog over the group's shell; it is posted from the background job so
     * that the dialog opens on the display thread.
     */
    public class ShowErrorMessageRunnable implements Runnable {

        private String errorMessage;
        
        public ShowErrorMessageRunnable(final String errorMessage) {
            this.errorMessage = errorMessage;
        }
        
        @Override
        public void run() {
            TransMessageDialog.openError(new TransDialogBrandingProvider(
                SigningWindowsInstallerSection.this.getDashboard().getBranding(),
                SigningWindowsInstallerSection.this.getDashboard()), group.getShell(),
                    "Unable to Update Signing Settings", errorMessage);
        }
        
    }

    private final class UpdateMetricsRunnable implements Runnable {
        @Override
        public void run() {
            // The control can be disposed between the asyncExec post and this run, so the refresh
            // is skipped then.
            if (viewer.getControl().isDisposed())
                return;
            // Refreshing makes the viewer fetch elements again, which rebuilds the agent-count row
            // from the current metrics.
            viewer.refresh(true, true);
        }
    }

    /**
     * Sends one signing settings request to the server off the UI thread, as Eclipse jobs run on
     * worker threads.
     */
    public class UpdateInstallerSigningJob extends Job {
        private DeliveryWebServiceRequest<? extends AbstractDeliveryWebServiceResponse> request;

        public UpdateInstallerSigningJob(
                final DeliveryWebServiceRequest<? extends AbstractDeliveryWebServiceResponse> request) {
            super("update-installer-signing");
            this.request = request;
        }
        
        @SuppressWarnings("unchecked")
        protected IStatus run(final IProgressMonitor monitor) {
            // Stays null on success; a non-null message means an error dialog is shown.
            String errorMessage = null;
            try {
                AbstractDeliveryWebServiceResponse response = 
                    DeliveryWebServiceClient.getInstance().invoke(request);
                // A response that arrives but reports a non-OK status is shown with the server's
                // own message.
                if (!response.getStatus().isOK()) {
                    errorMessage = response.getStatus().getMessage();
                }
            } catch (Exception e) {
                DeliveryLog.io().log(Level.WARNING, "Low-level exception occurred enabling signing on server", e);
                // Any exception from the call is logged and shown with its toString appended after
                // a blank line.
                errorMessage = "Low-level error enabling signing on the server.\n\n" + e;
            }
            
            if (errorMessage != null) {
                Display.getDefault().asyncExec(new ShowErrorMessageRunnable(errorMessage));
            }
            // Always returns OK, so failures reach the user only through the dialog and not
            // through the job framework.
            return Status.OK_STATUS;
        }
    }
    
    private final class RemoveAction implements ITransAction {

        public Image getImage() {
            return Activator.getImage(ImageSize.SIZE_16x16, getDashboard().getConfiguration().get(AdminConsoleKeys.COMMON_REMOVE_16)); 
        }

        @Override
        public String getText() {
            return "Disable scanning";
        }

        @Override
        public void run(final int button, final int stateMask) {
            // Stops before asking for confirmation when the server check fails.
            if (!getDashboard().validateServerConnectivity(group.getShell(), "Remove Windows Signing")) {
                return;
            }
            if (MessageDialog.openQuestion(group.getShell(), "Disable Signing for Windows", 
                    "Are you sure you want to remove the current signing settings for Windows and disable further signing?")) {
                SigningSettingRequest request = new SigningSettingRequest();
                // A clear action on the Windows side asks the server to remove the stored signing
                // settings.
                request.setWindowsAction(SigningSettingRequest.Action.clear);
                new UpdateInstallerSigningJob(request).schedule();
            }   
        }

        @Override
        public boolean isEnabled() {
            // Enabled only while a model is set and it holds Windows signing settings, so nothing
            // can be removed before one exists.
            if (getModelObject() != null && getModelObject().getWindowsSigning() != null) {
                return true;
            }
            return false;
        }
    }
    
    public class UploadKeystoreListener extends SelectionAdapter {

        public void widgetSelected(final SelectionEvent e) {
            if (!getDashboard().validateServerConnectivity(group.getShell(), "Windows Signing")) {
                return;
            }
            // The dialog starts from the current Windows signing settings, which are null when
            // none are configured.
            SigningWindowsSettingsDialog dialog = new SigningWindowsSettingsDialog(
                    new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard()), group.getShell(),
                    getModelObject().getWindowsSigning());
            // Only an OK close sends a request; cancelling leaves the server untouched.
            if (dialog.open() == Window.OK) {
                SigningSettingRequest settingsRequest = dialog.getSettingsRequest();
                new UpdateInstallerSigningJob(settingsRequest).schedule();
            }
        }
        
    }
    
}
