/*
 * Runs as an Eclipse background job that installs one software pack after first installing the
 * packs it needs. run collects the direct requirements, then walks their requirements recursively
 * through addRequeremients, and installs them in PackInstallerDependencyComparator order with the
 * requested pack last. Each pack that is not yet installed is downloaded to a temp file, uploaded,
 * and sent as an install request. installPack then polls until received(), acting as a
 * DeliveryEventListener, stores the final alert status for the matching request id. While packs
 * install, a shell listener asks for confirmation before the dashboard window closes, and failures
 * go through reportError.
 */
package com.privavik.pulse.tools.delivery.admin.modules.getpacks;

import com.privavik.pulse.client.common.widgets.ITransProgressMonitor;
import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.delivery.ws.FileUploadServiceClient;
import com.privavik.pulse.client.delivery.ws.events.DeliveryEventListener;
import com.privavik.pulse.client.delivery.ws.events.EventsService;
import com.privavik.pulse.client.trans.ui.ITransProgressProvider;
import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.alert.BackgroundTaskIdentifier;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.packs.install.SoftwarePackInstaller;
import com.privavik.pulse.common.delivery.ws.api.APIInstallPackRequest;
import com.privavik.pulse.common.delivery.ws.api.APIInstallPackResponse;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.common.delivery.ws.event.DeliveryEvent;
import com.privavik.pulse.common.delivery.ws.event.TargetedMessageEvent;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.dash.ui.container.IDashContainer;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.processors.NetworkSettingsServices;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

class GetPacksInstallJob extends Job implements DeliveryEventListener
{
	private SoftwarePackInstaller		installer;
	private IAdminDashboard				dashboard;
	/**
	 * Request id of the install in flight; received() ignores events whose target or task id
	 * differs.
	 */
	private String						listenFor;
	/**
	 * Volatile so that a write from received(), which may come from another thread, is seen by the
	 * polling loop in installPack.
	 */
	private volatile IStatus			packInstallResult;
	private boolean						reportError			= true;
	/**
	 * Packs still to install. Entries are removed once installed or found already installed, so
	 * reportError marks only the rest as failed.
	 */
	private SortedSet<SoftwarePackInstaller>	requirements;
	/**
	 * Gathers every pack found by the recursive walk; merged into requirements only when the whole
	 * walk succeeds.
	 */
	private SortedSet<SoftwarePackInstaller>	tempRequirements;
	private IScopedContextProvider		provider;
	private List<SoftwarePackInstaller>	toInstall;
	/**
	 * Set when any nested requirement lookup fails, so the recursion unwinds and run stops without
	 * installing anything.
	 */
	private boolean						requirementsFailed;
	/**
	 * Kept so the wait loop in installPack can see cancellation of this job.
	 */
	private IProgressMonitor			jobMonitor;

	public GetPacksInstallJob(SoftwarePackInstaller installer, IScopedContextProvider provider, IAdminDashboard dashboard)
	{
		super("Install Pack "+installer.getBranding().getTitle()+ " "+installer.getBranding().getVersion());
		this.provider=provider;
		this.dashboard= dashboard;
		this.installer= installer;
	}

	/**
	 * Returns true only when the user confirms, and ShutdownConfirmAdapter uses that as the close
	 * event's doit.
	 */
	public boolean promptForShutdownDuringPackInstall()
	{
		return MessageDialog.openQuestion(getShell(), "Confirm Close",
		"Closing the Admin Console now will cancel the pack install(s) you have requested.\n\nAre you sure you want to close the Admin Console now?");
	}

	private Shell getShell()
	{
		return dashboard.getContextProvider().getContainer(IDashContainer.class).getShell();
	}

	@Override
	public IStatus run( IProgressMonitor monitor )
	{
		// Both sets are rebuilt on each run, so a rerun of the job starts empty.
		this.requirements=new TreeSet<SoftwarePackInstaller>(new PackInstallerDependencyComparator()); ;
		this.requirementsFailed=false;
		this.jobMonitor=monitor;
		this.tempRequirements= new TreeSet<SoftwarePackInstaller>(new PackInstallerDependencyComparator());

		// Failures are reported through reportError, not through the job status. The job returns
		// OK on every path but a cancelled install, which returns CANCEL.
		IStatus req=GetPacksController.getInstance().populateRequirements(this.installer, requirements);
		if(!req.isOK())
		{
			reportError();
			return Status.OK_STATUS;
		}
		ITransProgressProvider progressProvider = dashboard.getProgressProvider();
		// Adds the requirements of the requirements, depth first, into tempRequirements; failures
		// are reported inside.
		addRequeremients(requirements);
		if(requirementsFailed)
			return Status.OK_STATUS;
		// Because the set is a TreeSet, the comparator fixes the install order, and packs that
		// compare equal, such as a shared requirement found twice, collapse into one entry.
		requirements.addAll(tempRequirements);
		toInstall= new ArrayList<SoftwarePackInstaller>(requirements);
		// The requested pack goes last, after everything it depends on.
		toInstall.add(this.installer);
		
		Shell shell=null;
		ShutdownConfirmAdapter adapter=new ShutdownConfirmAdapter();
		
		try {
			
			shell=getShell();
			// The close prompt is active only while installs run; the finally block removes it on
			// every exit, including early returns.
			modifyShellListener(shell, adapter, true);
			
		for(SoftwarePackInstaller installer:toInstall)
		{
			try{
				// Already installed packs are skipped and dropped from requirements so a later
				// failure does not mark them failed.
				if(GetPacksController.getInstance().isPackInstalled(installer.getPackId(), installer.getPackVersion()))
				{
					DeliveryLog.io().log(Level.INFO, "Install Packs: Pack "+installer.toString()+" is already installed");
					requirements.remove(installer);
					continue;
				}
	
				ITransProgressMonitor installMonitor = progressProvider.newProgressMonitor();
				installMonitor.setOverallTitle("Downloading "+installer.toString());
				installMonitor.beginTask("Downloading "+installer.toString(), 100);
				
				IStatus downloadResult =downloadInstaller(installer,installMonitor);
				if(!downloadResult.isOK())
				{
					reportError();
					return Status.OK_STATUS;
				}
	
				IStatus installResult= installPack(installer);//install current pack only
				if (!installResult.isOK())
				{
					if(monitor.isCanceled())
						return Status.CANCEL_STATUS;
					reportError();
					return Status.OK_STATUS;
				}
				requirements.remove(installer);
				GetPacksController.getInstance().installationComplete(installer);
				
			}finally
			{
				// Runs on every exit, including continue and return, so the downloaded temp file
				// is removed; it is null when no download succeeded for this pack.
				if (installer.getInstallerFile()!=null)
					installer.getInstallerFile().delete();
			}
		}
		
		// Starts the next queued install once every pack succeeded; failure paths do this through
		// reportError.
		GetPacksController.getInstance().triggerNextInstall(provider);  
		}finally
		{
			modifyShellListener(shell, adapter, false);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Depth first: for each pack its own requirements are collected and handled before the pack
	 * itself is added. For A needing B and B needing C, called with {B}, it looks up {C},
	 * recurses, adds C, then adds B.
	 */
	private void  addRequeremients( SortedSet<SoftwarePackInstaller> set )
	{
		if(set.isEmpty()|| set ==null)
			return;

		for(SoftwarePackInstaller si:set)
		{
			SortedSet<SoftwarePackInstaller> temp= new TreeSet<SoftwarePackInstaller>(new PackInstallerDependencyComparator());
			IStatus req=GetPacksController.getInstance().populateRequirements(si, temp);
			if(!req.isOK())
			{
				requirementsFailed=true;
				reportError();
				return ;
			}
			addRequeremients(temp);
			if(requirementsFailed)
				return;

			if(si!= null)
				tempRequirements.add(si);			
		}
	}

	/**
	 * SWT widgets must be changed on the UI thread, so the change runs through syncExec, which
	 * blocks this job until it is done.
	 */
	private void modifyShellListener(Shell shell, ShellListener listener, boolean add)
	{
		if(shell ==null)
			return;
		Display display= shell.getDisplay();
		if(display.isDisposed())
			return;
		
		display.syncExec(new ModifyShellListenerRunnable(shell, listener, add));
	}

	/**
	 * Marks every pack still in requirements and the requested pack as failed, then starts the
	 * next queued install so the queue keeps moving.
	 */
	private void reportError()
	{
		if(reportError)
			GetPacksController.getInstance().createErrorTodo("Error installing "+ this.installer.toString(), "Error installing "+ this.installer.toString() + ".\nCheck logs for details.", dashboard);
		
		if(requirements!=null)
			for(SoftwarePackInstaller installer:requirements)
			{
				GetPacksController.getInstance().installationFailed(installer);
			}
			
		GetPacksController.getInstance().installationFailed(this.installer);
		GetPacksController.getInstance().triggerNextInstall(provider);  
	}

	/**
	 * Network settings are copied before the download and reset in finally, whatever the outcome.
	 * On success the temp file, named like pack-installer-<millis>.run, is attached to the
	 * installer for installPack and the cleanup in run; on failure it is deleted.
	 */
	private IStatus downloadInstaller(SoftwarePackInstaller installer, IProgressMonitor monitor)
	{
		NetworkSettingsServices.getInstance().copyNetworkSettings(provider);

		try
		{
			File file;
			try
			{
				file= File.createTempFile("pack-installer-"+System.currentTimeMillis(), ".run");
			} catch ( IOException e )
			{
				DeliveryLog.io().log(Level.SEVERE, "Install Packs: Unable to download installer for "+installer.toString(), e  );
				return new Status(Status.ERROR, "com.privavik.pulse.tools.delivery.admin", "Unable to download installer for "+installer.toString(), e);
			}

			IStatus result= GetPacksController.getInstance().downloadInstaller( installer, file,monitor);

			if(!result.isOK())
			{
				DeliveryLog.io().log(Level.SEVERE, "Install Packs: Unable to download installer for "+installer.toString(), result.getException());
				file.delete();
				return new Status(Status.ERROR, "com.privavik.pulse.tools.delivery.admin", "Unable to download installer for "+installer.toString(), result.getException());
			}

			installer.setInstallerFile(file);
			return Status.OK_STATUS;
		}finally
		{
			NetworkSettingsServices.getInstance().resetConnectionSettings(provider);
			monitor.done();
		}
	}

	/**
	 * Installed state is checked before upload and again after it, since the upload can take time.
	 * The listener is registered before the request is sent, so no event for this request is
	 * missed, and it is removed in finally.
	 */
	private IStatus installPack(SoftwarePackInstaller installer)
	{
		if(GetPacksController.getInstance().isPackInstalled(installer.getPackId(), installer.getPackVersion()))
		{
			DeliveryLog.io().log(Level.INFO, "Install Packs: Pack "+installer.toString()+" is already installed");
			return Status.OK_STATUS;
		}
		
		UploadedFileIdentifier uploadedFile = null;
		
		ITransProgressMonitor monitor= dashboard.getProgressProvider().newProgressMonitor();
		monitor.setOverallTitle("Uploading installer for "+installer.toString());
		DeliveryLog.io().log(Level.INFO, "Install Packs: Uploading installer for "+installer.toString());

		try{
			uploadedFile= FileUploadServiceClient.getInstance().upload( installer.getInstallerFile(),SubMonitor.convert(monitor,100));
		}catch ( Exception e )
		{
			DeliveryLog.io().log(Level.SEVERE, "Install Packs: Unable to upload installer for "+installer.toString(), e  );
			return new Status(Status.ERROR, "com.privavik.pulse.tools.delivery.admin", "Unable to upload installer for "+installer.toString(), e);
		}finally
		{
			monitor.done();
		}
		if(GetPacksController.getInstance().isPackInstalled(installer.getPackId(), installer.getPackVersion()))
		{
			DeliveryLog.io().log(Level.INFO, "Install Packs: Pack "+installer.toString()+" is already installed");
			return Status.OK_STATUS;
		}
		DeliveryLog.io().log(Level.INFO, "Install Packs: Installing pack "+installer.toString());
		APIInstallPackRequest request= new APIInstallPackRequest();
		request.setUploadedAt(uploadedFile);
		request.setPackID(installer.getPackId());
		request.setVersionInternal(installer.getPackVersion());
		request.setOverwrite(false);

		// Request id used to match the events sent back for this install
		listenFor= installer.getPackId()+"-"+installer.getPackVersion()+"-"+System.currentTimeMillis();
		request.setRequestID(listenFor); 

		EventsService.getInstance().addListener(this);
		try{
			APIInstallPackResponse response= DeliveryWebServiceClient.getInstance().<APIInstallPackResponse>invoke(request);
			if(!response.getStatus().isOK())
			{
				IStatus status= response.getStatus().isOK() ? packInstallResult :response.getStatus(); 
				DeliveryLog.io().log(Level.SEVERE, "Install Packs: Unable to install pack "+installer.toString(), status.getException()  );
				return status;
			}

			// Blocks, checking once per second, until received() stores the final status of the
			// matching alert or the job is cancelled.
			while(packInstallResult==null)
			{
				// Cancellation is checked before each one-second sleep, so a cancel is seen within
				// about a second.
				if(jobMonitor!=null && jobMonitor.isCanceled())
					return Status.CANCEL_STATUS;
				Thread.sleep(1000);
			}
		}catch ( Exception e )
		{
			DeliveryLog.io().log(Level.SEVERE, "Install Packs: Unable to install pack "+installer.toString(), e  );
			return new Status(Status.ERROR, "com.privavik.pulse.tools.delivery.admin", "Unable to install pack "+installer.toString(), e);
		}finally{
			EventsService.getInstance().removeListener(this);
		}

		// Any severity other than ERROR, including WARNING and CANCEL, counts as installed. The
		// field is reset so the next pack's wait loop blocks again.
		if(!packInstallResult.matches(IStatus.ERROR))
		{
			packInstallResult= null;
			DeliveryLog.io().log(Level.SEVERE, "Install Packs: Pack "+installer.toString()+" has been installed correctly" );
			return Status.OK_STATUS;
		}
		else
		{
			DeliveryLog.io().log(Level.SEVERE, "Install Packs: Unable to install "+installer.toString()+". "+packInstallResult.getMessage(), packInstallResult.getException());
			reportError=false;
			return packInstallResult;
		}
	}

	/**
	 * Targeted messages for the current request are only logged. An alert whose background task id
	 * equals listenFor sets the result only once it is no longer active, so active alerts leave
	 * installPack waiting.
	 */
	@Override
	public void received( DeliveryEvent event )
	{
		if (event instanceof TargetedMessageEvent)
		{
			TargetedMessageEvent message= (TargetedMessageEvent)event;
			if (listenFor!=null && listenFor.equals(message.getTarget()))
			{
				DeliveryLog.io().log( Level.INFO, message.getMessage());
			}
		}

		if (event instanceof AlertEvent)
		{
			DeliveryLog.io().log(Level.INFO, "In alert event, of install pack");
			Alert alert= ((AlertEvent)event).getAlert();
			if(alert!=null && alert.getIdentifier() instanceof BackgroundTaskIdentifier)
			{
				BackgroundTaskIdentifier id=(BackgroundTaskIdentifier)alert.getIdentifier();
				if (listenFor!=null && listenFor.equals(id.getTaskId()))
				{
					DeliveryLog.io().log(Level.INFO, "In alert event, with task id "+id.getTaskId());
					if(!alert.isActive())
					{
						this.packInstallResult=alert.getStatus();
					}
				}
			}
		}
	}
	
	/**
	 * Carries the arguments of modifyShellListener into syncExec, and checks on the UI thread that
	 * the shell is still undisposed before changing its listeners.
	 */
	public class ModifyShellListenerRunnable implements Runnable
	{
		private Shell shell;
		private ShellListener listener;
		private boolean add;

		
		public ModifyShellListenerRunnable(Shell shell, ShellListener listener, boolean add) {
			super();
			this.shell = shell;
			this.listener = listener;
			this.add = add;
		}

		public void run()
		{
			if(shell.isDisposed())
				return;
			
			if(add)
				shell.addShellListener(listener);
			else
				shell.removeShellListener(listener);
		}
		
	}
	
	/**
	 * Setting doit to false vetoes the window close when the user declines.
	 */
	public class ShutdownConfirmAdapter extends ShellAdapter
	{
		public void shellClosed( ShellEvent event )
		{
			event.doit= promptForShutdownDuringPackInstall();
		}
	}
}
