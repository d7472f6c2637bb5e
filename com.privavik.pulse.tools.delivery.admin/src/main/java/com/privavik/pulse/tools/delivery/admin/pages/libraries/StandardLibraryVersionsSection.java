/*
 * Shows the versions of one software pack in a table and offers an uninstall action, which is
 * withheld only when a console root exists and reports that the user is not a system
 * administrator. The base section passes the selected pack to setCurrentLibrary, and
 * setViewerInput then fills the viewer from it. The uninstall action tracks the first selected
 * version and enables itself only when nothing depends on that version. When the user confirms, it
 * schedules a background job that sends the delete request. The action and the job share the
 * RemovePackVersionService running flag, which keeps the action disabled while a delete is in
 * progress.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransSelectionAwareAction;
import com.privavik.pulse.client.trans.ui.TitledItemTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransNotificationPopup;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.ws.pack.DeleteSoftwarePackVersionRequest;
import com.privavik.pulse.common.delivery.ws.pack.DeleteSoftwarePackVersionResponse;
import com.privavik.pulse.common.delivery.ws.user.DeleteUserResponse;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.ILibraryRemovalAction;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;

import java.text.MessageFormat;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class StandardLibraryVersionsSection extends LibraryVersionsSection {

	/**
	 * Written only by setCurrentLibrary; null means no pack is selected and the table is emptied.
	 */
	private SoftwarePack currentPack;
	
	public StandardLibraryVersionsSection(Composite parent, IAdminDashboard dashboard, LibrariesSection libraries) {
		super(parent, dashboard, libraries);
	}
	
	@Override
	protected void setCurrentLibrary(Object object) {
		// A null argument passes the cast and clears the pack; any object that is not a
		// SoftwarePack throws ClassCastException.
		this.currentPack = (SoftwarePack)object;
	}

	@Override
	protected void setViewerInput() {
		// With no pack selected the viewer gets an empty array, so the table shows no rows.
		if (currentPack == null)
			getVersionsViewer().setInput(new Object[0]);
		else
			getVersionsViewer().setInput(currentPack.getVersions());
	}

	@Override
	protected TitledItemTransTableVisualization<?> getTableVisualization() {
		return new StandardLibraryVersionVisualization(getDashboard());
	}

	@Override
	protected ViewerComparator getTableViewerComparator() {
		return new StandardLibraryVersionsViewerComparator();
	}

	@Override
	protected ITransAction getImportAction(TransGroup group) {
		return null;
	}

	@Override
	protected ITransSelectionAwareAction getRemoveAction(TransGroup group) {
		AdminConsoleRoot consoleRoot = AdminConsoleRoot.getRoot();
		// If no console root exists the action is still created; only a root that reports a
		// non-system-admin returns null.
		if (consoleRoot != null && !consoleRoot.isSystemAdmin())
			return null;
		return new UninstallSoftwarePackVersionAction(getDashboard(), group);
	}

	@Override
	protected DeliveryHelpAction getHelpAction() {
		return new DeliveryHelpAction(getDashboard(), AdminHelpLink.standard_libraries);
	}

	@Override
	protected void selectInterestingAddition(Set<ModelObject> canonical) {
		// noop
	}

	@Override
	protected boolean hasInterestingChange(Set<ModelObject> changes) {
		// Returns true at the first SoftwarePackVersion found; an empty set, or one holding only
		// other model types, yields false.
		for (ModelObject change : changes) {
			if (change instanceof SoftwarePackVersion)
				return true;
		}
		return false;
	}
	
	/**
	 * The enabled field is updated from selection events and combined with the global running flag
	 * in isEnabled.
	 */
	private class UninstallSoftwarePackVersionAction implements ITransSelectionAwareAction, ILibraryRemovalAction {

		private IAdminDashboard dashboard;
		private boolean enabled = false;
		private TransGroup group;
		
		public UninstallSoftwarePackVersionAction(IAdminDashboard dashboard, TransGroup group) {
			this.dashboard = dashboard;
			this.group = group;
		}
		
		@Override
		public Image getImage() {
			return dashboard.getImages().get(AdminConsoleKeys.COMMON_REMOVE_16);
		}

		@Override
		public String getText() {
			return dashboard.getConfiguration().get(LibrariesKeys.LIBRARY_VERSIONS_SECTION_STANDARD_UNINSTALL);
		}

		@Override
		public void run(int horizontalValue, int verticalValue) {
			IStructuredSelection selection = (IStructuredSelection)getVersionsViewer().getSelection();
			// shouldEnable is checked again at click time, so the dependency checks use the model
			// as it is now rather than as it was at the last selection event; only the first
			// selected element is ever uninstalled.
			if (!selection.isEmpty() && shouldEnable(selection.getFirstElement())) {
				// check connectivity to the server
				if (!dashboard.validateServerConnectivity(getControl().getShell(), "Unable to Uninstall Pack Version"))
					return;
				
				// run the delete job
				SoftwarePackVersion version = (SoftwarePackVersion)selection.getFirstElement();
				TransDialogBrandingProvider brandingProvider = new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard());
				String title = dashboard.getConfiguration().get(LibrariesKeys.LIBRARY_VERSIONS_SECTION_STANDARD_UNINSTALL_TITLE);
				// The confirm text receives the pack title as argument 0 and the version string as
				// argument 1.
				String question = MessageFormat.format(dashboard.getConfiguration().get(LibrariesKeys.LIBRARY_VERSIONS_SECTION_STANDARD_UNINSTALL_CONFIRM), 
						version.getBranding().getTitle(), version.getBranding().getVersion());
				// The job is built and scheduled only on confirmation; cancelling leaves the model
				// untouched and the running flag unset.
				if (TransMessageDialog.openConfirm(brandingProvider, getControl().getShell(), title, question)) {
					UninstallSoftwarePackVersionJob job = new UninstallSoftwarePackVersionJob(version, dashboard, group);
					job.schedule();
				}				
			}
		}

		@Override
		public boolean isEnabled() {
			// Stays disabled while any uninstall job holds the running flag, even when the current
			// selection qualifies.
			if (RemovePackVersionService.getInstance().isRunning() || !enabled)
				return false;
			return true;
		}

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			// The group is redrawn only when the enabled state flips, so moving from one removable
			// version to another triggers no redraw.
			boolean was = this.enabled;
			IStructuredSelection selection = (IStructuredSelection)event.getSelection();
			boolean is = selection.isEmpty() ? false : shouldEnable(selection.getFirstElement());
			if (was != is) {
				this.enabled = is;
				group.redraw();
			}
		}

		/**
		 * Returns false for non-version objects and for any version that other pack versions or
		 * third-party library versions require, that is marked not removable, or that active or
		 * delete-pending packages or environmental policies reference; otherwise it returns true.
		 */
		private boolean shouldEnable(Object object) {
			if (!(object instanceof SoftwarePackVersion))
				return false;
			SoftwarePackVersion version = (SoftwarePackVersion)object;
			
			// check for software pack version dependencies
			if (!AdminConsoleRoot.getRoot().getSoftwarePackVersionsRequiring(version).isEmpty()) 
				return false;
			
			// check for library version dependencies
			if (!AdminConsoleRoot.getRoot().getThirdPartyLibraryVersionsRequiring(version).isEmpty())
				return false;
			
			// check for removable indicator
			String removable = version.getParameter("package.removable");
			// Comparing the literal against the value avoids a null dereference, so a missing
			// parameter, or any value other than "false", counts as removable.
			if ("false".equals(removable))
				return false;
			
			// check for package inclusion
			SortedSet<?> requiringPackages = AdminConsoleRoot.getRoot().getPackagesRequiringSoftwarePackVersion(version, AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT);
			SortedSet<?> requiringPolicies = AdminConsoleRoot.getRoot().getEnvironmentalPoliciesRequiringSoftwarePackVersion(version, AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT);
			if (!requiringPackages.isEmpty() || !requiringPolicies.isEmpty())
				return false;
			
			return true;
		}

	}
	
	/**
	 * Runs the delete call off the UI thread and reports any failure back on the display thread.
	 */
	private class UninstallSoftwarePackVersionJob extends Job {

		private final SoftwarePackVersion version; 
		private final IAdminDashboard dashboard;
		private final TransGroup group;

		public UninstallSoftwarePackVersionJob(SoftwarePackVersion version, IAdminDashboard dashboard, TransGroup group) {
			super("uninstallSoftwarePackVersion");
			
			this.version = version;
			this.dashboard = dashboard;
			this.group = group;
			
			// set the running flag to true
			RemovePackVersionService.getInstance().setRunning(true);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			try {
				// make the delete call
				final DeleteSoftwarePackVersionRequest asyncRequest = new DeleteSoftwarePackVersionRequest(version.getId(), version.getVersion());
				final DeleteSoftwarePackVersionResponse response = DeliveryWebServiceClient.getInstance().invoke(asyncRequest);
				if (!response.isSuccess()) {
					// run executes on a job worker thread, and SWT widgets may only be touched
					// from the display thread, so error reporting is posted with asyncExec.
					getControl().getDisplay().asyncExec(new Runnable() {
						public void run() {
							// notify of error
							DeliveryErrorService.getDefault().handle(response.getStatus(), DeliveryErrorService.ErrorKind.ADMIN);
							String title = dashboard.getConfiguration().get(LibrariesKeys.LIBRARY_VERSIONS_SECTION_STANDARD_UNINSTALL_ERROR_TITLE);
							String close = dashboard.getConfiguration().get(LibrariesKeys.LIBRARY_VERSIONS_SECTION_STANDARD_UNINSTALL_ERROR_CLOSE);
							// The popup shows the message carried in the server's failure status.
							TransNotificationPopup.openError(new TransDialogBrandingProvider(dashboard.getBranding(), dashboard), group.getShell(), title, response.getStatus().getMessage(), close); 
						}
					});
				}
			} catch (final Exception e) {
				// Any exception thrown while building or invoking the request ends up here and is
				// logged under the UNKNOWN admin error code, with a message that names the pack
				// title.
				getControl().getDisplay().asyncExec(new Runnable() {
					public void run() {
						String message = "An error occured while deleting " + version.getBranding().getTitle();
						DeliveryErrorService.getDefault().handle(IStatus.ERROR, DeleteUserResponse.DeleteAdminError.UNKNOWN.code(), message, e, DeliveryErrorService.ErrorKind.ADMIN);
						String title = dashboard.getConfiguration().get(LibrariesKeys.LIBRARY_VERSIONS_SECTION_STANDARD_UNINSTALL_ERROR_TITLE);
						String close = dashboard.getConfiguration().get(LibrariesKeys.LIBRARY_VERSIONS_SECTION_STANDARD_UNINSTALL_ERROR_CLOSE);
						TransNotificationPopup.openError(new TransDialogBrandingProvider(dashboard.getBranding(), dashboard), group.getShell(), title, message, close);
					}
				});
			} finally {
				// set the running flag to false
				RemovePackVersionService.getInstance().setRunning(false);
			}
			// Failures are already reported through the popups, so the job itself always finishes
			// with OK status.
			return Status.OK_STATUS;
		}
	}
	
}
