/*
 * Shows the server runtime's alternate web mappings in a table inside a branded group, along with
 * a capability toggle, a remove action, a help action and a button that opens a configuration
 * dialog. The table's rows are read from the global AdminConsoleRoot server runtime each time the
 * viewer gets a new input; the input object itself is ignored. modelChanged refreshes the table
 * and selects the toggle when at least one row exists. Both the configure button and the remove
 * action send their result through SetMappingsJob, which calls the delivery web service off the UI
 * thread and posts a success or error dialog back to the display with asyncExec. doCreateControls
 * must run before modelChanged, the actions or the job, because they all use the group, viewer and
 * capability fields it assigns.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransColumnFitTightData;
import com.privavik.pulse.client.trans.ui.TransCompatibility;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransSeparator;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeWebMapping;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeWebMappings;
import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.mappings.SetWebMappingsRequest;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleImmutableModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;

import java.util.Collections;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The section listens to its own configure button, so widgetSelected below handles that button's
 * clicks.
 */
public class WebMappingsSection extends ConsoleImmutableModelObjectSection<ServerRuntime> implements
		SelectionListener {
	private TransGroup group;
	private TransTableViewer viewer;
	/**
	 * Its selected state is set only by modelChanged in this class, from whether the table has
	 * rows.
	 */
	private CapabilityToggle capability;
	

	public WebMappingsSection(IAdminDashboard dashboard) {
		super(dashboard);
	}

	@Override
	protected Control doCreateControls(Composite parent) {
		ITransBrandingProvider branding = getDashboard().getBranding();
		
		group = new TransGroup("urlMappingsGroup", branding, parent);
		GridLayout layout = GridLayoutUtil.toGroupWithTableLayout(new GridLayout(1, false));
		layout.marginRight = 10;
		layout.verticalSpacing = 0;
		group.setLayout(layout);
		// Spans two columns of the parent grid and takes extra space in both directions.
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		group.setLayoutData(data);
		group.setText("Alternate Web Mappings");
		// Actions appear in the order they are added: remove, then a separator, then help.
		group.addAction(new RemoveAction());
		group.addAction(new TransSeparator());
		group.addAction(new DeliveryHelpAction(getDashboard(), AdminHelpLink.alternate_web_mappings));
		
		capability = new CapabilityToggle("osxdetails", 
			getDashboard(), 
			group, 
			"Alternate Web Mappings", 
			"Enable mapping URLs when using reverse proxy server(s) in front of the delivery hub. End-user and admin services can be split or fronted by an HTTPS reverse proxy.");
		GridData capabilityData = new GridData(SWT.FILL, SWT.FILL, true , false);
		capabilityData.widthHint = 340;
		capabilityData.verticalIndent = 4;
		capabilityData.horizontalIndent= 4;
		capability.setLayoutData(capabilityData);
		capability.setBackgroundContributor(group);
		
		// The content provider is set after creation, so no rows exist until setInput is called.
		viewer = new MappingDetailsVisualization().createViewer(group);
		viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.setContentProvider(new MappingContentProvider());
		
		Button button = new Button(group , SWT.PUSH);
		group.applyAccessControlToChild(button);
		button.setText("Configure web mappings...");
		GridData buttonData = new GridData(SWT.CENTER, SWT.CENTER, true , false);
		buttonData.verticalIndent = 4;
		button.setLayoutData(buttonData);
		button.addSelectionListener(this);
		TransCompatibility.setupControl(button);

		// A new dummy object is enough to make the viewer query MappingContentProvider, which
		// reads the live root model rather than this input.
		viewer.setInput(new Object());
		return group;
	}

	protected void modelChanged() {
		viewer.setInput(new Object());
		// With zero rows the toggle is cleared, and with one or more rows it is set, so it follows
		// the table after each refresh.
		capability.setSelected(viewer.getTable().getItemCount() > 0);
		group.redraw();
	}

	public void widgetSelected(SelectionEvent e) {
		// If connectivity fails, the handler returns before any dialog opens.
		if (!getDashboard().validateServerConnectivity(group.getShell(), "Web Mappings")) {
			return;
		}
		WebMappingsDialog dialog = new WebMappingsDialog(new TransDialogBrandingProvider(getDashboard()), group.getShell(), getDashboard());
		// Only OK schedules a job; cancel leaves the server untouched. The bind-to-localhost
		// change flag is passed on so the success message can ask for a restart.
		if (dialog.open() == Dialog.OK) {
			ServerRuntimeWebMappings webMappings = dialog.getWebMappings();
			new SetMappingsJob(webMappings,dialog.isBindToLocalhostChanged()).schedule();
		}
	}

	/**
	 * Default selection, such as pressing Enter on the button, is ignored.
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	public void populate() {
		// Setting the model object from the global root is what leads to modelChanged being
		// called.
		setModelObject(AdminConsoleRoot.getRoot().getServerRuntime());
	}

	private enum MappingColumns {
		/**
		 * Constant order gives the column order, and each constant's name is the column header.
		 */
		TYPE("Type"), PATH("Mapping");
		
		private String name;

		private MappingColumns(String name) {
			this.name = name;
		}
		
		public String getName() {
			return name;
		}
	}

	private final class MappingContentProvider implements
			IStructuredContentProvider {
	
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	
		public void dispose() {
		}
	
		/**
		 * inputElement is unused. If the runtime has no mappings object, or it holds a null set,
		 * an empty array is returned and the table shows no rows.
		 */
		public Object[] getElements(Object inputElement) {
		    AdminConsoleRoot.getRoot().getServerRuntime().getWebMappings();
			ServerRuntimeWebMappings webMappings = AdminConsoleRoot.getRoot().getServerRuntime().getWebMappings();
			if(webMappings==null || webMappings.getWebMappings() == null){
				return Collections.EMPTY_LIST.toArray();
			}
			return webMappings.getWebMappings().toArray();
		}
	}

	private class MappingDetailsVisualization extends
			TraditionalTransTableVisualization<ServerRuntimeWebMapping, MappingColumns> {
		public MappingDetailsVisualization() {
			super("urlMappingTable", getDashboard().getBranding(), MappingColumns.class);
		}

		/**
		 * Any column outside TYPE and PATH shows an empty string.
		 */
		protected String getText(ServerRuntimeWebMapping mapping, MappingColumns columnObject) {
			switch (columnObject) {
			case TYPE:
				return mapping.getType().getLabel();
			case PATH:
				return mapping.getURI();
			default:
				return "";
			}
		}

		/**
		 * Sorts by type label, ignoring case; two mappings with the same type compare as 0,
		 * regardless of their URIs.
		 */
		protected int compare(ServerRuntimeWebMapping mapping1,
				ServerRuntimeWebMapping mapping2) {
			return mapping1.getType().getLabel()
					.compareToIgnoreCase(mapping2.getType().getLabel());
		}

		@Override
		protected String getColumnHeader(MappingColumns columnObject) {
			return columnObject.getName();
		}

		protected ColumnLayoutData getColumnLayoutData(
				MappingColumns object, TransTableViewer viewer) {
			// Every column gets the same tight-fit layout data.
			return new TransColumnFitTightData();
		}

		
	}

	private final class RemoveAction implements ITransAction {
		
	
		public Image getImage() {
			return Activator.getImage(ImageSize.SIZE_16x16, getDashboard().getConfiguration().get(AdminConsoleKeys.COMMON_REMOVE_16));
		}
	

		public String getText() {
			return "Disable scanning";
		}
	

		public void run(int x, int y) {
			// On confirmation, a mappings object with a null bind-localhost value and an empty set
			// is submitted, replacing whatever the server holds.
			if( MessageDialog.openQuestion(group.getShell(), "Remove Custom Web Mappings", "Are you sure you want to remove your custom web mappings?")){
				//Submit clean mapping as new web mappings
				ServerRuntimeWebMappings serverRuntimeWebMappings = new ServerRuntimeWebMappings();
				serverRuntimeWebMappings.setBindLocalhost(null);
				serverRuntimeWebMappings.setWebMappings(new TreeSet<>());
				ServerRuntime serverRuntime = AdminConsoleRoot.getRoot().getServerRuntime();
				// The restart note is requested only if the current mappings report a
				// bind-localhost setting; with no runtime or no mappings it stays false.
				boolean isBindToLocalhostChanged = false;
				if(serverRuntime != null && serverRuntime.getWebMappings() != null){
					isBindToLocalhostChanged = serverRuntime.getWebMappings().hasBindLocalHost();
				}
				
				new SetMappingsJob(serverRuntimeWebMappings, isBindToLocalhostChanged).schedule();
			}
		}

		public boolean isEnabled() {
			// The remove action is enabled only while the table shows at least one mapping.
			if (viewer.getTable().getItemCount() > 0) {
				return true;
			}
			return false;
			
		}
	}

	/**
	 * Use this job when setting web mappings to deliver hub
	 *
	 */
	public class SetMappingsJob extends Job{

		/**
		 * Sent unchanged as the request body; the flag only affects the wording of the success
		 * message.
		 */
		private ServerRuntimeWebMappings mappings;
		private boolean isBindToLocalhostChanged;
		
		public SetMappingsJob(ServerRuntimeWebMappings mappings, boolean isBindToLocalhostChanged) {
			super("set-mappings-job");
			this.mappings = mappings;
			this.isBindToLocalhostChanged = isBindToLocalhostChanged;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			try {
				SetWebMappingsRequest request = new SetWebMappingsRequest();
				request.setWebMappings(mappings);
				// The request is cast to the client's general request type, and the reply is cast
				// back to the abstract response so its status can be checked.
				AbstractDeliveryWebServiceResponse response = (AbstractDeliveryWebServiceResponse) DeliveryWebServiceClient.getInstance().invoke((DeliveryWebServiceRequest) request);
				if(response.getStatus().isOK()){
					//Sucess
					if(!group.getDisplay().isDisposed()){
						String message = "Web mappings updated correctly.";
						// The restart notice is appended after a blank line to the base success
						// text.
						if(isBindToLocalhostChanged){
							message += "\n\nA restart of your delivery hub is required for the change to the 'bind to localhost' option to take effect."+
								"  You may experience connectivity disruptions until this restart is performed.";
						}
						
						group.getDisplay().asyncExec(new ShowSucessMessageRunnable(message));
						
					}
				}else{
					//Failure
					if(!group.getDisplay().isDisposed()){
						group.getDisplay().asyncExec(new ShowErrorMessageRunnable(response.getStatus().getMessage()));
					}
				}
			} catch (Exception e) {
				if(!group.getDisplay().isDisposed()){
					// Combines the exception's simple class name and its message, for example
					// "...please try again; IOException - Connection refused".
					group.getDisplay().asyncExec(new ShowErrorMessageRunnable("Unable to set web mappings, please try again; "+e.getClass().getSimpleName()+" - "+e.getMessage()));
				}
			}
			return Status.OK_STATUS;
		}
	
	} 

	/**
	 * Created off the UI thread and run on it via asyncExec, so the dialog opens from the UI
	 * thread.
	 */
	public class ShowErrorMessageRunnable implements Runnable {
		
		private String errorMessage;

		public ShowErrorMessageRunnable(String errorMessage) {
			this.errorMessage = errorMessage;
		}

		public void run() {
			// Parented to the group's shell with the dashboard's branding, using a fixed title and
			// the message passed in.
			TransMessageDialog.openError(new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard()), group.getShell(), "Unable to Set Web mappings",
					errorMessage);
		}
	
	}

	public class ShowSucessMessageRunnable implements Runnable {
		
		private String message;

		public ShowSucessMessageRunnable(String message) {
			this.message = message;
		}

		public void run() {
			// Informational counterpart to the error runnable: same shell and branding, with the
			// success text built in SetMappingsJob.
			TransMessageDialog.openInformation(new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard()), group.getShell(), "Sucess",
					message);
		}
	
	}
}
