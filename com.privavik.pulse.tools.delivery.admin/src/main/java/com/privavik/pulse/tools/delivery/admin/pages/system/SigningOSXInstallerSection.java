/*
 * Shows a dashboard section for the server's OS X installer signing settings: a capability toggle,
 * a four-row name/value table and buttons to configure or clear the settings. After `populate`
 * supplies the server runtime, `modelChanged` binds a per-runtime `DetailsDecorator` to this
 * section, sets the toggle and hands the runtime to the table viewer. The viewer's content
 * provider then asks that decorator for rows, which it builds once and caches; one row reads the
 * agent count from the metrics list this section keeps. Metric updates replace that list and queue
 * a UI-thread refresh that clears the cached rows. Configuring and clearing both send a
 * `SigningSettingRequest` through a background `Job`, and failures come back to the UI thread as
 * an error dialog.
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
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeOSXSigning;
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

public class SigningOSXInstallerSection extends ConsoleImmutableModelObjectSection<ServerRuntime> implements IMetricsListener {

	private TransGroup group;
	private CapabilityToggle capability;
	private TransTableViewer viewer;
	private Button configureButton;
	/**
	 * Stays null until the first `metricsUpdated` call; until then `getNumberOfAgents` answers
	 * "Unknown".
	 */
	private List<AbstractServerHealthMetric> metrics;
	
	public SigningOSXInstallerSection(IAdminDashboard dashboard) {
		super(dashboard);
	}
	
	@Override
	protected Control doCreateControls(Composite parent) {
		ITransBrandingProvider branding = getDashboard().getBranding();
		
		this.group = new TransGroup("osxsigning", branding, parent); 
		GridLayout layout = GridLayoutUtil.toGroupWithTableLayout(new GridLayout(1, false));
		layout.marginRight = 10;
		layout.verticalSpacing = 0;
		// The group uses a single-column grid, so the capability toggle, the table and the
		// configure button stack vertically in the order they are created below.
		this.group.setLayout(layout);		
		
		GridData groupLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		groupLayoutData.heightHint = 100;
		this.group.setLayoutData(groupLayoutData);
		this.group.setText("OS X Installer DMGs & Signing");
		this.group.addAction(new RemoveAction());
		this.group.addAction(new TransSeparator());		
		this.group.addAction(new DeliveryHelpAction(getDashboard(), AdminHelpLink.osx_installer_signing));
		
		this.capability = new CapabilityToggle("osxdetails", this.getDashboard(), 
			this.group, 
			"OS X Application Signing Certificate",
			"Configure your OS X application signing certificate for your company to allow installers built by SDC to be automatically signed and be packaged in Mac OS X standard DMGs as needed.");
		GridData capabilityLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		capabilityLayoutData.widthHint = 340;
		capabilityLayoutData.verticalIndent = 4;
		capabilityLayoutData.horizontalIndent = 4;
		this.capability.setLayoutData(capabilityLayoutData);
		this.capability.setBackgroundContributor(group);
		
		// Created after the capability toggle so that the table lands beneath it in the group's
		// one-column layout.
		this.viewer = new SigningDetailsVisualization().createViewer(this.group);
		GridData tableLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		tableLayoutData.heightHint = 100;
		tableLayoutData.verticalIndent = 6;
		this.viewer.getTable().setLayoutData(tableLayoutData);
		this.viewer.setContentProvider(new DetailsContentProvider());
		
		this.configureButton = new Button(this.group, SWT.PUSH);
		// Registered before the button's text and listener are set, so the group's access control
		// covers the button as soon as it exists.
		this.group.applyAccessControlToChild(this.configureButton);
		this.configureButton.setText("Configure signing...");
		GridData layoutData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
		layoutData.verticalIndent = 4;
		this.configureButton.setLayoutData(layoutData);
		this.configureButton.addSelectionListener(new UploadKeystoreListener());
		TransCompatibility.setupControl(this.configureButton);
		
		return this.group;
	}
	
	@Override
	protected void modelChanged() {
		ServerRuntime runtime = getModelObject();
		// The section is passed as the decorator's initialization argument; `setSection` then
		// rebinds it to this section even when `getDecorator` returns an instance set up with a
		// different one, so agent counts come from this section's metrics.
		DetailsDecorator decorator = runtime.getDecorator(DetailsDecorator.class, this);
		decorator.setSection(this);
		// The toggle shows as selected exactly when the runtime carries OS X signing settings.
		this.capability.setSelected(runtime.getOSXSigning() != null);
		this.viewer.setInput(runtime);
		this.group.redraw();
	}
	
	public void populate() {
		setModelObject(AdminConsoleRoot.getRoot().getServerRuntime());		
	}
	
	/**
	 * Returns the value of the first `SigningAgentMetric` whose OS equals `platformId`. For
	 * example, with metrics holding an agent metric for "macosx" valued "3", a call with "macosx"
	 * returns "3". It returns "Unknown" before any metrics arrive and "No agents" when none match.
	 * `platformId` must not be null, because `equals` is called on it.
	 */
	public String getNumberOfAgents(String platformId) {
		if (this.metrics == null) {
			return "Unknown";
		}
		
		for (AbstractServerHealthMetric metric : this.metrics) {
			if (metric instanceof SigningAgentMetric) {
				SigningAgentMetric m = (SigningAgentMetric) metric;
				if (platformId.equals(m.getOS())) {
					return m.getMetricValue();
				}
			}
		}
		
		return "No agents";
	}

	@Override
	public void metricsUpdated(List<AbstractServerHealthMetric> metrics) {
		// The list is stored even when there is no live viewer, so table rows built later still
		// see the newest metrics.
		this.metrics = metrics;
		// `viewer` is null until `doCreateControls` has run, and its control may already be
		// disposed when the section is closed.
		if (this.viewer == null || this.viewer.getControl().isDisposed()) {
			return;
		}

		// The viewer must be refreshed on its display's UI thread, so the refresh is queued rather
		// than run directly. The disposed check is repeated when the queued refresh runs.
		this.viewer.getControl().getDisplay().asyncExec(new UpdateMetricsRunnable());
	}
	
	/**
	 * The constant order sets the column order, Name first and Value second.
	 */
	private static enum SigningDetailsColumns {
		Name,
		Value;
	}
	
	private static final class SigningDetails {
		
		public final String name;
		public final String value;
		
		public SigningDetails(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}
	
	private class SigningDetailsVisualization extends TraditionalTransTableVisualization<SigningDetails, SigningDetailsColumns> {
			
			public SigningDetailsVisualization() {
				super("osxsigningdetails", 
					SigningOSXInstallerSection.this.getDashboard().getBranding(), 
					SigningDetailsColumns.class);
			}

			@Override
			protected String getText(SigningDetails object, SigningDetailsColumns column) {
				switch (column) {
				case Name:  return object.name;
				case Value: return object.value;
				// Unreachable with the two current constants; it keeps the switch total if a
				// column is added.
				default:    return "";
				}
			}

			@Override
			protected int compare(SigningDetails o1, SigningDetails o2) {
				// Rows are ordered by label, ignoring case, so "Available OS X agents" comes
				// before "Certificate signer ID".
				return o1.name.compareToIgnoreCase(o2.name);
			}

			@Override
			protected String getColumnHeader(SigningDetailsColumns column) {
				return column.name();
			}

			@Override
			protected ColumnLayoutData getColumnLayoutData(
					SigningDetailsColumns column, TransTableViewer viewer) {
				// Every column gets the same tight-fit sizing.
				return new TransColumnFitTightData();
			}

			@Override
			protected ITransTableRenderer getRenderer() {
				return new TransTableRowRenderer(getRowHeight());
			}
		}
			
	private final class RemoveAction implements ITransAction {
		
		@Override
		public Image getImage() {
			return Activator.getImage(ImageSize.SIZE_16x16, SigningOSXInstallerSection.this.getDashboard().getConfiguration().get(AdminConsoleKeys.COMMON_REMOVE_16));
		}
		
		@Override
		public String getText() {
			return "Disable scanning";
		}
		
		@Override
		public void run(int x, int y) {
			// The connectivity check comes before the confirmation dialog, so no question is asked
			// when the server can't be reached.
			if (!SigningOSXInstallerSection.this.getDashboard().validateServerConnectivity(
				SigningOSXInstallerSection.this.group.getShell(), "Remove OS X Signing")) {
				return;
			}
			
			boolean confirmed = MessageDialog.openQuestion(
				SigningOSXInstallerSection.this.group.getShell(), 
				"Disable Signing for Mac OS X", 
				"Are you sure you want to remove the current signing settings for Mac OS X and disable further signing?");
			if (!confirmed) {
				return;
			}
			
			// A `clear` OS X action asks the server to drop the stored settings; it is sent from a
			// `Job` so the network call stays off the UI thread.
			SigningSettingRequest request = new SigningSettingRequest();
			request.setOSXAction(SigningSettingRequest.Action.clear);
			new UpdateInstallerSigningJob(request).schedule();
		}
		
		@Override
		public boolean isEnabled() {
			// The action is offered only when a runtime is loaded and it currently has OS X
			// signing settings.
			if (SigningOSXInstallerSection.this.getModelObject() == null) {
				return false;
			}
			
			if (SigningOSXInstallerSection.this.getModelObject().getOSXSigning() == null) {
				return false;
			}
			
			return true;
		}
	}
			
	private class DetailsContentProvider implements IStructuredContentProvider {

		@Override
		public void dispose() {
			// nop
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// nop
		}

		@Override
		public Object[] getElements(Object inputElement) {
			// The input is always the `ServerRuntime` that `modelChanged` passes to `setInput`, so
			// this cast holds.
			ServerRuntime runtime = (ServerRuntime) inputElement;
			DetailsDecorator decorator = runtime.getDecorator(DetailsDecorator.class, SigningOSXInstallerSection.this);
			return decorator.getDetails();
		}
	}
	
	/**
	 * Caches the four table rows for one server runtime, along with the section whose metrics
	 * supply the agent count.
	 */
	public static final class DetailsDecorator implements IModelDecorator {

		private static final String NONE_SET = "Not set";
		private ServerRuntime serverRuntime;
		private SigningDetails[] values;
		private SigningOSXInstallerSection section;

		public SigningDetails[] getDetails() {
			// Rows are built lazily and kept until `modelReloaded` clears them, so the agent count
			// reflects the metrics present when they were built.
			if (this.values == null) {
				this.values = new SigningDetails[4];
				// A null signing object means nothing is configured, so the other branch fills
				// every row except the agent count with "Not set".
				ServerRuntimeOSXSigning signing = this.serverRuntime.getOSXSigning();
				if (signing != null) {
					this.values[0] = new SigningDetails("Available OS X agents", this.section.getNumberOfAgents("macosx"));
					this.values[1] = new SigningDetails("Certificate signer ID", signing.getSignerID());
					this.values[2] = new SigningDetails("Installer signing", signing.isRequireSignedInstallers() ? "Required" : "When possible");
					this.values[3] = new SigningDetails("TSA URL configured",
							signing.getTimestampURL() != null && signing.getTimestampURL().trim().length() > 0 ? "Configured" : "Not configured");
				}
				else {
					this.values[0] = new SigningDetails("Available OS X agents", this.section.getNumberOfAgents("macosx"));
					this.values[1] = new SigningDetails("Certificate signer subject", NONE_SET);
					this.values[2] = new SigningDetails("Installer signing", NONE_SET);
					this.values[3] = new SigningDetails("TSA URL configured", NONE_SET);
				}
			}
			
			return this.values;
		}
		
		@Override
		public void initialize(ModelObject input, Object arg) {
			// Both casts require the input to be a `ServerRuntime` and the argument to be this
			// section type, which `getDecorator` receives in this file.
			this.serverRuntime = (ServerRuntime) input;
			this.section = (SigningOSXInstallerSection) arg;
		}
		
		public void setSection(SigningOSXInstallerSection section) {
			this.section = section;
		}

		@Override
		public void modelReloaded() {
			// Dropping the cache makes the next `getDetails` call rebuild every row from the
			// current runtime and metrics.
			this.values = null;
		}		
	}
	
	/**
	 * Opens the error dialog over the group's shell; it has to run on the UI thread, which is why
	 * the job queues it with `asyncExec`.
	 */
	public class ShowErrorMessageRunnable implements Runnable {
		
		private String errorMessage;

		public ShowErrorMessageRunnable(String errorMessage) {
			this.errorMessage = errorMessage;	
		}
		
		@Override
		public void run() {
			TransMessageDialog.openError(
				new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard()), 
				group.getShell(), 
				"Unable to Update Signing Settings", 
				this.errorMessage);
		}		
	}
	
	public class UpdateInstallerSigningJob extends Job {
		
		private DeliveryWebServiceRequest<? extends AbstractDeliveryWebServiceResponse> request;

		public UpdateInstallerSigningJob(DeliveryWebServiceRequest<? extends AbstractDeliveryWebServiceResponse> request) {
			super("update-installer-signing");
			this.request = request;
		}

		/**
		 * Treats a thrown exception and a non-OK response status the same way, by collecting a
		 * message and showing it in a dialog on the UI thread.
		 */
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			String errorMessage = null;
			try {
				AbstractDeliveryWebServiceResponse response = DeliveryWebServiceClient.getInstance().invoke(this.request);
				if (!response.getStatus().isOK()) {
					errorMessage = response.getStatus().getMessage();
				}
			}
			catch (Exception e) {				
				// The exception's string form is appended after a blank line, so the dialog shows
				// its type and message.
				errorMessage = "Low-level error uploading keystore to server.\n\n" + e;
			}
			
			if (errorMessage != null) {
				Display.getDefault().asyncExec(new ShowErrorMessageRunnable(errorMessage));
			}
			
			// OK is returned even on failure, so the job framework reports nothing; the dialog is
			// the only sign of an error.
			return Status.OK_STATUS;
		}	
	}
	
	private final class UpdateMetricsRunnable implements Runnable {
		
		@Override
		public void run() {
			// The control can be disposed between queuing this runnable and running it, so the
			// check from `metricsUpdated` is repeated here.
			if (SigningOSXInstallerSection.this.viewer.getControl().isDisposed()) {
				return;
			}
			ServerRuntime runtime = SigningOSXInstallerSection.this.getModelObject();
			if (runtime != null) {
				// Clears the cached rows so the agent-count row is rebuilt from the new metrics
				// when the viewer refreshes next.
				runtime.getDecorator(DetailsDecorator.class, SigningOSXInstallerSection.this).modelReloaded();
			}
			// Refreshes from the content provider and updates the labels of existing rows, so the
			// changed agent count is shown.
			SigningOSXInstallerSection.this.viewer.refresh(true, true);
		}
	}
	
	public class UploadKeystoreListener extends SelectionAdapter {
		
		@Override
		public void widgetSelected(SelectionEvent e) {			
			if (!SigningOSXInstallerSection.this.getDashboard().validateServerConnectivity(SigningOSXInstallerSection.this.group.getShell(), "OS X Signing")) {
				return;
			}
			
			// The dialog starts from the current OS X signing settings, which are null when
			// nothing is configured yet.
			SigningOSXSettingsDialog dialog = new SigningOSXSettingsDialog(
				new TransDialogBrandingProvider(SigningOSXInstallerSection.this.getDashboard().getBranding(), 
				SigningOSXInstallerSection.this.getDashboard()), 
				group.getShell(), 
				SigningOSXInstallerSection.this.getModelObject().getOSXSigning());
			// Cancelling the dialog returns before any request is built or sent.
			if (dialog.open() != Window.OK) {
				return;
			}

			SigningSettingRequest request = dialog.getSettingsRequest();
			new UpdateInstallerSigningJob(request).schedule();
		}
	}
}
