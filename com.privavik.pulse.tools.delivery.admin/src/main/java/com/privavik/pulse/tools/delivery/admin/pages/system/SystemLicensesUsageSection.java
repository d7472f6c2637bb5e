/*
 * Shows which machines have used a selected license group and lets an administrator revoke one
 * machine or export the list to CSV. Another viewer's selection drives selectionChanged, which
 * picks the license group and shows the retrieve link. Clicking the link schedules a background
 * job that downloads CSV usage rows, and the job posts them back to the UI thread for the table.
 * The group's StackLayout shows one of four pages at a time, and the topControl field is the
 * shared state that every runnable, job and action reads or sets. A revoke runs as its own job and
 * then reloads the list.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.IStrikethroughProvider;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransSelectionAwareAction;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransHyperlink;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransSeparator;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransWorkIndicator;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.license.License;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.metrics.CorrelationResolution;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValueType;
import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.license.RevokeLicenseRequest;
import com.privavik.pulse.common.delivery.ws.license.RevokeLicenseResponse;
import com.privavik.pulse.common.delivery.ws.metrics.MachinesDataRequest;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;

/**
 * The section also listens for selection on another viewer, and that selection decides which
 * license group the jobs query. createControls must run before any selection event, because the
 * retrieve job is created there.
 */
public class SystemLicensesUsageSection extends
		ConsoleModelObjectSection<AdminConsoleRoot> implements
		ISelectionChangedListener  {
	
	private TransGroup group;
	private TransComposite tableComposite;
	private TransComposite loadComposite;
	private TransComposite loadingComposite;
	private TransComposite noLicenseComposite;
	private TransWorkIndicator loadingIndicator;
	private StackLayout stackLayout;
	/**
	 * Set only when the chosen element is a license group; both background jobs read it at run
	 * time, not when they were scheduled.
	 */
	private LicenseGroupsContentProvider.LicenseGroup selectedLicense;
	
	/**
	 * A single instance, created once, that is cancelled and scheduled again for each load.
	 */
	private RetrieveMachinesJob retrieveMachinesJob;
	private TransTableViewer machinesViewer;
	
	/**
	 * The visualization receives this enum's class; each switch below maps a constant to its cell
	 * text, width and header.
	 */
	private static enum MachinesColumns {
		// User	Host	Client IP	External IP	When
	    USER,
	    HOST,
	    CLIENTIP,
	    EXTERNALIP,
	    WHEN
	}
	
	/**
	 * One parsed CSV row; when is milliseconds since the epoch, as handed to new Date, and revoked
	 * drives both the strikethrough and whether revoke is offered.
	 */
	public class LicenseUsageMetric {
		private int machineId;
		private String clientip;
		private String externalip;
		private String host;
		private String user;
		private long when;		
		private boolean revoked;
		
		public LicenseUsageMetric(int machineId, String clientip, String externalip, String host, String user, long when, boolean revoked) {
			this.machineId = machineId;
			this.clientip = clientip;
			this.externalip = externalip;
			this.host = host;
			this.user = user;
			this.when = when;			
			this.revoked = revoked;
		}
		
		public int getMachineId() {
			return machineId;
		}
		
		public String getClientIP() {
			return clientip;
		}
		
		public String getExternalIP() {
			return externalip;
		}
		
		public String getHost() {
			return host;
		}
		
		public String getUser() {
			return user;
		}
				
		public long getWhen() {
			return when;
		}
		public boolean isRevoked() {
			return revoked;
		}
	}
	
	
	private class MachinesVisualization extends
			TraditionalTransTableVisualization<LicenseUsageMetric, MachinesColumns> implements IStrikethroughProvider{

		public MachinesVisualization(ITransBrandingProvider provider) {
			super("machinesvisualization", provider, MachinesColumns.class);
		}

		@Override
		protected String getText(LicenseUsageMetric usage, MachinesColumns column) {
			// WHEN is formatted as a long date in the default locale; the other columns show the
			// raw strings from the server.
			switch (column) {
			case USER:
					return usage.user;
			case HOST:
				return usage.host;
			case CLIENTIP:
				return usage.clientip;
			case EXTERNALIP:
				return usage.externalip;
			case WHEN:
				return DateFormat.getDateInstance(DateFormat.LONG).format(new Date(usage.getWhen()));
			}
			return "";
		}

		@Override
		protected int compare(LicenseUsageMetric e1, LicenseUsageMetric e2) {
			// Sorts by user, then host, both ignoring case, then by when in descending order
			// because the arguments are swapped. Example: same user and host with when 200 and 100
			// puts the 200 row first.
			int compared = e1.user.compareToIgnoreCase(e2.user);
			if (compared != 0) return compared;
			compared = e1.host.compareToIgnoreCase(e2.host);
			if (compared != 0) return compared;
			return new Long(e2.when).compareTo(e1.when);
		}

		@Override
		protected ColumnLayoutData getColumnLayoutData(
				MachinesColumns column, TransTableViewer viewer) {
			// Weights are relative: 100 for user, host and date, 80 for each IP column, so the
			// total is 460 and a 100 column gets about 22% of the width, an 80 column about 17%.
			switch (column) {
			case USER:
			case HOST:
			case WHEN:
				return new ColumnWeightData(100);
			default:
				return new ColumnWeightData(80);
			}
		}

		@Override
		protected String getColumnHeader(MachinesColumns column) {
			switch (column) {
			case USER:
				return "User";
			case HOST:
				return "Host";
			case CLIENTIP:
				return "Client IP";
			case EXTERNALIP:
				return "External IP";
			case WHEN:
				// The WHEN value is the last usage time reported by the server.
				return "Last Usage";
			}
			return "";
		}
		
        public TransTableViewer createViewer(Composite control) {
            // Registering itself as strikethrough provider makes rows of revoked machines draw
            // struck through.
            TransTableViewer viewer = super.createViewer(control);
            viewer.setStrikethroughProvider(this);
            return viewer;
        }

		@Override
		public boolean isStrikethrough(Object element) {
			// Elements are always LicenseUsageMetric, since the viewer input is an array of them.
			LicenseUsageMetric usage = (LicenseUsageMetric) element;			
			return usage.isRevoked();
		}
	}
	
	
	public SystemLicensesUsageSection(IAdminDashboard dashboard) {
		super(dashboard);
	}

	public boolean containsLicense(Set<ModelObject> set) {
        // False for null or empty; true as soon as any element is a License. Example: a set
        // holding one other model object and one License gives true.
        if(set == null || set.isEmpty()) 
        	return false;
        for(Iterator<ModelObject> it = set.iterator(); it.hasNext();) 
        	if(it.next() instanceof License)
        		return true;        
        return false;
	}
	
	@Override
	public Control createControls(Composite parent) {
		// Builds the four stacked pages (table, retrieve link, loading indicator, hint label)
		// inside one group and starts on the hint page.
		ITransBrandingProvider bp = getDashboard().getBranding();
		
		group = new TransGroup("systemlicensesusagegroup", bp, parent);
	    stackLayout = new StackLayout();
	    group.setLayout(stackLayout);

	    // Spans two columns of the parent grid and fills both directions; the 40 pixel height hint
	    // only sets the preferred height, and the fill lets the group grow beyond it.
	    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
	    gd.heightHint = 40;
	    group.setLayoutData(gd);
	    
	    group.setText("System Licenses Usage");
	    
	    tableComposite = new TransComposite("tablecomposite", bp, group);
	    tableComposite.setLayout(GridLayoutUtil.toGroupWithTableLayout(new GridLayout()));
	    tableComposite.setBackgroundContributor(group);
	    
		machinesViewer = new MachinesVisualization(bp).createViewer(tableComposite);
		
		// An array content provider means the input must be an array; UpdateLicenseUsageRunnable
		// supplies one and ExportAction casts it back to LicenseUsageMetric[].
		machinesViewer.setContentProvider(new ArrayContentProvider());
		machinesViewer.getTable().setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true));
		
		machinesViewer.getTable().setBackgroundContributor(group);

		RevokeLicenseAction revoke = new RevokeLicenseAction();
		group.addAction(revoke);
		group.addAction(new TransSeparator());
		group.addAction(new ExportAction());
		group.addAction(new TransSeparator());
		group.addAction(new DeliveryHelpAction(getDashboard(), AdminHelpLink.system_system_wide_license_usage));
		
		// The revoke action recomputes its enabled state and chosen machine from each machine
		// selection change.
		machinesViewer.addSelectionChangedListener(revoke);
		
		loadComposite = new TransComposite("loadcomposite", bp, group);
		loadComposite.setLayout(new GridLayout());
		loadComposite.setBackgroundContributor(group);
		
		TransHyperlink hlink = new TransHyperlink("loadmachineslink",
				bp, loadComposite);
		hlink.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER,
				true, true));
		hlink.setText("Retrieve machines using the selected license");
		// Clicking this link is the only way, besides a reload after revoke, to start a retrieval.
		hlink.addSelectionListener(new RetrieveMachinesSelectionListener());
		hlink.setBackgroundContributor(group);
		
		loadingComposite = new TransComposite("loadingcomposite", bp, group);
		loadingComposite.setLayout(new GridLayout(1, true));
		loadingComposite.setBackgroundContributor(group);

		loadingIndicator = new TransWorkIndicator(getDashboard().getBranding(),
				loadingComposite, 40, 40, 3);
		loadingIndicator.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER,
				true, true));
		// The indicator stays idle until a load starts; UpdateLicenseUsageRunnable turns it off
		// again.
		loadingIndicator.setWorking(false);
		loadingIndicator.setBackgroundContributor(group);
		
		this.noLicenseComposite = new TransComposite("nolicensecomposite", bp, group);
		this.noLicenseComposite.setLayout(new GridLayout());
		this.noLicenseComposite.setBackgroundContributor(group);
		
		TransLabel information = new TransLabel(bp, noLicenseComposite);		
		information.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER,
				true, true));
		information.setFont(getDashboard().getToolkit().createManagedFont(information, SWT.NORMAL, 1));
		information.setText("Select a license to see usage details");
		information.setBackgroundContributor(group);
		information.setBackgroundContributor(group);

		// With StackLayout only topControl is visible; the hint page shows until a license group
		// is selected.
		this.stackLayout.topControl = noLicenseComposite;

		retrieveMachinesJob = new RetrieveMachinesJob();
		
		return group;
	}

	public Control getControl() {
		return group;
	}

	@Override
	protected void modelChanged() {
		// Nothing to update on model changes
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		// Any selection change cancels a pending retrieval so the job does not load usage for a
		// license that is no longer selected.
		retrieveMachinesJob.cancel();
		
		IStructuredSelection selection = (IStructuredSelection) event.getSelection();
		// Clearing the machine selection fires the viewer's selection event, so the revoke action
		// drops its machine and disables itself.
		this.machinesViewer.setSelection(StructuredSelection.EMPTY);
		
		if (selection.isEmpty()) {
			this.stackLayout.topControl = this.noLicenseComposite;
			group.layout(true);
			group.redraw();
			return;
		}

		Object element = selection.getFirstElement();
		// Only an element that is a group leads to the retrieve page; anything else, such as a
		// single license, shows the hint page. Old table data is hidden but not cleared.
		if (element instanceof LicenseGroupsContentProvider.LicenseGroup
				&& ((LicenseGroupsContentProvider.LicenseGroup) element).isGroup()) {
			this.selectedLicense = (LicenseGroupsContentProvider.LicenseGroup) element;
			this.stackLayout.topControl = loadComposite;
			group.layout(true);
			group.redraw();
		} else { 
			this.stackLayout.topControl = noLicenseComposite;
			group.layout(true);
			group.redraw();	
		}
	}
	
	/**
	 * Posted with asyncExec from the job thread, since SWT widgets may only be touched on the UI
	 * thread.
	 */
	private class SetTopCompositeRunnable implements Runnable {
		
		private final TransComposite toShow;
		
		public SetTopCompositeRunnable(TransComposite toShow) {
			this.toShow = toShow;
		}
		
		@Override
		public void run() {
			stackLayout.topControl = toShow;
		}
		
	}
	
	/**
	 * Runs on the UI thread: stops the indicator, copies the list into the array the content
	 * provider needs, then shows the table.
	 */
	private class UpdateLicenseUsageRunnable implements Runnable {
		
		private final List<LicenseUsageMetric> usageMetrics;
		
		public UpdateLicenseUsageRunnable(List<LicenseUsageMetric> usageMetrics) {
			this.usageMetrics  = usageMetrics;
		}
		
		@Override
		public void run() {
			loadingIndicator.setWorking(false);
			machinesViewer.setInput(usageMetrics.toArray(new LicenseUsageMetric[usageMetrics.size()]));

			//now show the table
			stackLayout.topControl = tableComposite;
			
			group.layout(true);
			group.redraw();
		}
		
	}
	
	/**
	 * Posted after a successful revoke so the list is fetched again and the revoked row appears
	 * struck through.
	 */
	private class ReloadMachinesRunnable implements Runnable {

		@Override
		public void run() {
			retrieveMachinesJob.cancel();
			stackLayout.topControl = loadingComposite;
			loadingIndicator.setWorking(true);

			group.layout(true);
			group.redraw();
			// The one second delay matches the delay used when the link is clicked.
			retrieveMachinesJob.schedule(1000);
		}
		
	}
	
	/**
	 * Asks the server for monthly usage of the selected license group and parses the response as
	 * CSV.
	 */
	private class RetrieveMachinesJob extends Job {
		
		public RetrieveMachinesJob() {			
			super("retrieve machines");
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
	        MachinesDataRequest request = new MachinesDataRequest();
			request.setEntityType(GlobalMetricsEntityType.LICENSE_GROUP);
			// "MyEclipse Flex" usage is queried under the "MyEclipse" group id
			String gid = selectedLicense.getGroupID();
			if("MyEclipse Flex".equals(gid)) {
				gid = "MyEclipse";
			}
			request.setEntityID(gid);
			request.setType(GlobalMetricsEntityValueType.USAGE);
		    request.setResolution(CorrelationResolution.MONTH);
					        
	        try {
		        // The response stream is read as UTF-8 text; its first line is a header.
		        BinaryWebServiceResponse response = DeliveryWebServiceClient.getInstance().invoke(request);
				
		        BufferedReader reader = 
		        	new BufferedReader(new InputStreamReader(response.getStream(), "UTF-8"));
		          
		        String headerLine = reader.readLine();
				// The header only fixes how many fields each row must have; fields are read by
				// position, so a row needs at least seven. Example: "ip1,ip2,h1,u1,5000,false,42"
				// gives machine 42, user u1, when 5000, not revoked.
				String[] headers = headerLine.split(",");
				List<LicenseUsageMetric> usageMetrics = new ArrayList<LicenseUsageMetric>(1024);
				
		        String line;
		        while ((line = reader.readLine()) != null) {
		        	// Blank lines are skipped rather than counted as rows.
		        	if (line.length() == 0) {
		        		continue;
		        	}
		        	
		        
					String[] columns = line.split(",");
					// One malformed row aborts the whole load, and the catch below returns to the
					// retrieve page.
					if (headers.length != columns.length) {
						throw new IOException("Incorrect number of columns: " + line);
					}
					
					String clientIP = columns[0];
					String externalIP = columns[1];
					String host = columns[2];
					String user = columns[3];
					long when = Long.parseLong(columns[4]);
					// Only the exact text "true" counts as revoked; "TRUE" gives false.
					boolean revoked = columns[5].equals("true");
					int machineId = Integer.parseInt(columns[6]);
					
					usageMetrics.add(new LicenseUsageMetric(machineId, clientIP, externalIP, host, user, when, revoked));
				}

						
				// The table is only updated while the group still exists.
				if(!group.isDisposed())
					group.getDisplay().asyncExec(new UpdateLicenseUsageRunnable(usageMetrics));

			} catch (Exception e) {
				InstallLog.io().log(Level.WARNING, "Unable to retrieve metrics from the server", e);
		        //Unable to retrieve results, back to load composite
				if(!group.isDisposed())
					group.getDisplay().asyncExec(new SetTopCompositeRunnable(loadComposite));
			} 
			
			// Returns OK even on failure, since the error has already been logged and shown by the
			// page change.
			return Status.OK_STATUS;
		}

		
	}
	
/**
 * Enabled only while one machine that is not yet revoked is selected in the table.
 */
private final class RevokeLicenseAction implements ITransSelectionAwareAction {
		
		private boolean enabled;
		private LicenseUsageMetric selectedMachine;
		
        public void run(int x, int y) {            	
        	// Nothing happens unless the dashboard confirms the server can be reached.
        	if(!getDashboard().validateServerConnectivity(group.getShell(), "Revoke License"))
                return;        	        	
                        	
        	boolean confirmed = TransMessageDialog.openConfirm(new TransDialogBrandingProvider(getDashboard()), 
        			group.getShell(), 
        			"Revoke License",
        			"Are you sure you want to revoke the license for this machine?  Revocation will " +
        			"stop this machine from counting to license usage for this license pool.\n\n" +
        			"Licenses are tracked per developer and if this developer has other machines, " +
        			"revoking this machine may not have a direct impact to license counts.  If this " +
        			"machine shows up again using this licensed software, this revocation will be " +
        			"removed and the license will again be consumed.");   
        		
        	// The job gets the machine chosen at this moment, so later selection changes do not
        	// alter what is revoked.
        	if(confirmed)
        		new RevokeLicenseJob(selectedMachine).schedule();
        }

        public boolean isEnabled() {
        	return this.enabled;
        }

        public String getText() {
        	return "Revoke License";
        }

        public Image getImage() {
        	return getDashboard().getImages().get(AdminConsoleKeys.COMMON_REMOVE_16);
        }

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			boolean currentEnabled = this.enabled;
			boolean requestedEnabled = false;
			
			IStructuredSelection selection = (IStructuredSelection) machinesViewer.getSelection();			

			if (selection.isEmpty()) {
				requestedEnabled = false;
				this.selectedMachine = null;
			}

			if(selection.getFirstElement() instanceof LicenseUsageMetric) {
				// A revoked row keeps the action disabled while still being recorded as the
				// selected machine.
				requestedEnabled = !((LicenseUsageMetric)selection.getFirstElement()).isRevoked();
				this.selectedMachine = ((LicenseUsageMetric)selection.getFirstElement());
			} else { 
				this.selectedMachine = null;
			}
			if (currentEnabled != requestedEnabled) {
				this.enabled = requestedEnabled;  
				group.redraw();
			}

		}
	}
	
/**
 * Sends one revoke request for a machine in the selected group and reports the result in a dialog
 * on the UI thread.
 */
private class RevokeLicenseJob extends Job {

	private final LicenseUsageMetric selectedMachine;
	
	public RevokeLicenseJob(LicenseUsageMetric selected){
		super("revoke license");
		this.selectedMachine = selected;
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		
		RevokeLicenseRequest request = new RevokeLicenseRequest();
		// Uses the license group selected when the job runs, not when it was scheduled.
		request.setLicenseGroup(selectedLicense.getGroupID());
		
		request.setMachineId(selectedMachine.getMachineId());
					
		try {
			RevokeLicenseResponse response = DeliveryWebServiceClient
					.getInstance().invoke(request);
			
			// A non-OK status shows an error, logs the status exception and ends without
			// reloading.
			if (!response.getStatus().isOK()) {
				group.getDisplay().asyncExec(
						new OpenTransErrorRunnable(
								getDashboard(),
								group, 
								"Error Revokig License",
								"Unable to revoke license for the selected machine"));
				
				DeliveryLog.io().log(
						Level.WARNING,
						"Unable to revoke license for the selected machine",
						 response.getStatus().getException());
				return Status.OK_STATUS;
			}			
			group.getDisplay().asyncExec(
					new OpenTransInformationRunnable(
						getDashboard(),
						group,
						"License Revoked", 
						"The license have been revoked for the selected machine"));
		} catch (DeliveryException e1) {
			// A delivery failure is reported and logged the same way as a non-OK status.
			group.getDisplay().asyncExec(
					new OpenTransErrorRunnable(
							getDashboard(),
							group, 
							"Error Revokig License",
							"Unable to revoke license for the selected machine"));
			
			DeliveryLog.io().log(
					Level.WARNING,
					"Unable to revoke license for the selected machine",
					e1);
			return Status.OK_STATUS;
		}

		// Only a successful revoke reloads the list, and only while the display is still alive.
		if (!group.getDisplay().isDisposed()) {
			group.getDisplay().asyncExec(new ReloadMachinesRunnable());
		}
		
		return Status.OK_STATUS;
	}

}


	/**
	 * Starts a retrieval when the retrieve link is clicked; default selection does nothing.
	 */
	private class RetrieveMachinesSelectionListener implements
			SelectionListener {

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			if (!getDashboard().validateServerConnectivity(group.getShell(),
					"Retrieve License Usage")) {
				return;
			}

			// Shows the loading page before scheduling, so the user sees progress during the one
			// second delay and the request.
			stackLayout.topControl = loadingComposite;
			loadingIndicator.setWorking(true);

			group.layout(true);
			group.redraw();
			retrieveMachinesJob.schedule(1000);

		}

	}
	
	/**
	 * Writes the current table rows to a CSV file chosen by the user.
	 */
	public class ExportAction implements ITransAction {

		public Image getImage() {
			return getDashboard().getImages()
					.get(AdminConsoleKeys.COMMON_EXPORT_16);
		}

		@Override
		public String getText() {
			return getDashboard().getConfiguration().get(
					AdminConsoleKeys.COMMON_EXPORT_LABEL);
		}

		@Override
		public boolean isEnabled() {
			// Enabled only while the table page is visible; that page is shown only after the
			// viewer's input has been set to the array that run casts below.
			if(stackLayout.topControl == tableComposite)
				return true;
			return false;
		}

		@Override
		public void run(int x, int y) {
			FileDialog dialog = new FileDialog(group.getShell(), SWT.SAVE);

			dialog.setText("Export to CSV File:");

			String[] filterNames = new String[] { "CSV Files", "All Files (*)" };
			String[] filterExtensions = new String[] { "*.csv;*.txt", "*" };

			// Windows uses "*.*" for the match-all filter, other platforms "*".
			if ("win32".equals(Platform.getOS())) {
				filterNames = new String[] { "CSV Files", "All Files (*.*)" };
				filterExtensions = new String[] { "*.csv;*.txt", "*.*" };
			}

			dialog.setFilterNames(filterNames);
			dialog.setFilterExtensions(filterExtensions);
			dialog.setFileName("machines-export.csv");

			String filename = dialog.open();
			if (filename != null) {
				File file = new File(filename);
				// Creates missing parent folders so the writer can open the file.
				if (file.getParentFile() != null) {
					file.getParentFile().mkdirs();
				}

				try {
					PrintWriter pw = new PrintWriter(new FileWriter(file));
					try {
						// The header and row order follow the table columns; machine id and
						// revoked state are not exported.
						pw.print("USER");
						pw.print(",");
						pw.print("HOST");
						pw.print(",");
						pw.print("CLIENTIP");
						pw.print(",");
						pw.print("EXTERNALIP");
						pw.print(",");
						pw.println("WHEN");

						// Dates use the short format here, unlike the long format shown in the
						// table.
						DateFormat df = SimpleDateFormat
								.getDateInstance(DateFormat.SHORT);
						
						for (LicenseUsageMetric metric : (LicenseUsageMetric[]) SystemLicensesUsageSection.this.machinesViewer.getInput())  {
							pw.print(metric.user);
							pw.print(",");
							pw.print(metric.host);
							pw.print(",");
							pw.print(metric.clientip);
							pw.print(",");
							pw.print(metric.externalip);
							pw.print(",");
							pw.println(df.format(new Date(metric.when)));
						}
					} finally {
						// Closing in finally releases the file even when a row fails to write.
						pw.close();
					}

					TransMessageDialog.open(new TransDialogBrandingProvider(
							getDashboard()), SWT.ICON_INFORMATION, group
							.getShell(), "Machines Exported",
							"Machines have been saved to " + file.getName(), 0);
				} catch (Exception ex) {
					TransMessageDialog.open(new TransDialogBrandingProvider(
							getDashboard()), SWT.ICON_ERROR, group.getShell(),
							"Unable to Export CSV",
							"An unexpected error occurred while saving CSV: "
									+ ex, 0);
				}
			}
		}
	}
}
