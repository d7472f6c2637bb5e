/*
 * Shows and manages the versions of the third-party library chosen in the libraries section,
 * supplying the base section with a table visualization, a comparator, a help link and the import
 * and remove actions. setCurrentLibrary stores the chosen library, and setViewerInput loads it
 * into the viewer and updates import enablement. Removal looks only at the first selected version
 * and checks that nothing still requires it. After the user confirms, a background Job performs
 * the delete. A shared RemoveLibraryService running flag is set when that job is created and
 * cleared when it ends, which keeps the remove action disabled while a delete is in flight.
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
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.library.DeleteLibraryVersionRequest;
import com.privavik.pulse.common.delivery.ws.library.DeleteLibraryVersionResponse;
import com.privavik.pulse.common.delivery.ws.user.DeleteUserResponse;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.ILibraryRemovalAction;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class ThirdPartyLibraryVersionsSection extends LibraryVersionsSection {

	/**
	 * Set only through setCurrentLibrary. Null means no library is chosen, which empties the table
	 * and disables import.
	 */
	private ThirdPartyLibrary currentLibrary;
	/**
	 * Created in getImportAction. setViewerInput calls into it without a null check, so
	 * getImportAction must have run before the first input is set.
	 */
	private ImportLibraryVersionAction importAction;
	
	public ThirdPartyLibraryVersionsSection(Composite parent, IAdminDashboard dashboard, LibrariesSection librariesSection) {
		super(parent, dashboard, librariesSection);
	}	
	
	@Override
	protected void setCurrentLibrary(Object object) {
		// Unchecked cast: a non-null object that is not a ThirdPartyLibrary throws
		// ClassCastException, and null clears the current library.
		currentLibrary = (ThirdPartyLibrary)object;
	}

	@Override
	protected void setViewerInput() {
		if(currentLibrary == null) {
			// An empty array gives a table with no rows when no library is chosen.
			getVersionsViewer().setInput(new Object[0]);
		} else {
			getVersionsViewer().setInput(currentLibrary.getVersions());
		}
		
		
		// Refreshed on every input change so the import button tracks whether a library is now
		// chosen.
		importAction.updateImportActionEnablement();
	}
	
	@Override
	protected TitledItemTransTableVisualization<?> getTableVisualization() {
		return new ThirdPartyLibraryVersionVisualization(getDashboard());
	}
	
	@Override
	protected ViewerComparator getTableViewerComparator() {
		return new ThirdPartyLibraryVersionsViewerComparator();
	}
	
	@Override
	protected ITransAction getImportAction(TransGroup group) {
		// Kept in a field so setViewerInput can update its enablement later.
		importAction = new ImportLibraryVersionAction(getDashboard(), group);
		return importAction;
	}
	
	@Override
	protected ITransSelectionAwareAction getRemoveAction(TransGroup group) {
		return new RemoveLibraryVersionAction(getDashboard(), group);
	}
	
	@Override
	protected void selectInterestingAddition(Set<ModelObject> versions) {
		ModelObject modelObject = null;
		// Selects only the first ThirdPartyLibraryVersion in the set's iteration order and skips
		// other model objects. A set without one leaves the selection unchanged.
		for(Iterator<ModelObject> iter = versions.iterator(); iter.hasNext() ;) {
			modelObject = iter.next();
			if(modelObject instanceof ThirdPartyLibraryVersion) {
				getVersionsViewer().setSelection(new StructuredSelection(modelObject));
				break;
			}
		}
	}

	@Override
	protected boolean hasInterestingChange(Set<ModelObject> versions) {
		ModelObject modelObject = null;
		// Returns true as soon as any third-party library version appears. An empty set, or one
		// holding only other model types, yields false.
		for(Iterator<ModelObject> iter = versions.iterator(); iter.hasNext() ;) {
			modelObject = iter.next();
			if(modelObject instanceof ThirdPartyLibraryVersion) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected DeliveryHelpAction getHelpAction() {
		return new DeliveryHelpAction(getDashboard(), AdminHelpLink.third_party_libraries_library_versions); 
	}
	
	/**
	 * Deletes the first selected version. Its enabled state is cached from selection events and
	 * combined with the shared removal flag.
	 */
	private class RemoveLibraryVersionAction implements ITransSelectionAwareAction, ILibraryRemovalAction {
		
		private IAdminDashboard dashboard;
		private TransGroup group;
		/**
		 * Result of the last selection check, so isEnabled does not need to query the model tree.
		 */
		private boolean enabled = false;
		
		public RemoveLibraryVersionAction(IAdminDashboard dashboard, TransGroup group) {
			this.dashboard = dashboard; 
			this.group = group;
		}
		
		public Image getImage() {
			return dashboard.getImages().get(AdminConsoleKeys.COMMON_REMOVE_16);
		}

		public String getText() {
			return dashboard.getConfiguration().get(LibrariesKeys.LIBRARY_VERSIONS_SECTION_THIRD_PARTY_DELETE);
		}

		public void run(int index, int mask) {
			IStructuredSelection structuredSelection = (IStructuredSelection)getVersionsViewer().getSelection();
			// The rule is checked again at run time because the model may have changed since the
			// last selection event.
			if (structuredSelection.isEmpty() || !shouldEnable(structuredSelection.getFirstElement())){
				return;
			}
			// Stops here if the dashboard's connectivity check fails for this shell.
			if(!dashboard.validateServerConnectivity(getControl().getShell(), "Unable to Remove Library Version")) {
        return;
      }
			ThirdPartyLibraryVersion version = (ThirdPartyLibraryVersion)structuredSelection.getFirstElement();
			
			TransDialogBrandingProvider brandingProvider = new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard());
			String title = dashboard.getConfiguration().get(LibrariesKeys.LIBRARY_VERSIONS_SECTION_THIRD_PARTY_DELETE_TITLE);
			// The confirm pattern takes the version title as {0} and the version's string form as
			// {1}.
			String message = MessageFormat.format(dashboard.getConfiguration().get(LibrariesKeys.LIBRARY_VERSIONS_SECTION_THIRD_PARTY_DELETE_CONFIRM), 
					version.getTitle(), version.getVersion().toString());

			if(TransMessageDialog.openConfirm(brandingProvider, getControl().getShell(), title, message)) {
				// The delete runs off the UI thread. The job's constructor sets the running flag
				// before scheduling, so isEnabled turns false at once.
				new DeleteThirdPartyLibraryVersionJob(version, dashboard, group).schedule();
			}
		}
		
		public boolean isEnabled() {
			// Stays disabled while any delete job runs, even when a removable version is selected.
			if(!RemoveLibraryService.getInstance().isRunning() && enabled) {
				return true;
			}
			return false;
		}

		public void selectionChanged(SelectionChangedEvent event) {
			
			boolean oldState = enabled;
			
			IStructuredSelection structuredSelection = (IStructuredSelection)event.getSelection();
			if(structuredSelection.isEmpty()) {
				enabled = false;
			} else {
				enabled = shouldEnable(structuredSelection.getFirstElement());
			}
			
			// Redraws the group only when the state really changes, so its button shows the new
			// state.
			if(oldState != enabled) {
				group.redraw();
			}
		}
		
		/**
		 * A version can be removed only when no other library version requires it and no package
		 * or environmental policy in the active or pending-delete state requires it. An element
		 * that is not a version is never removable.
		 */
		private boolean shouldEnable(Object candidate) {
			if(!(candidate instanceof ThirdPartyLibraryVersion)) {
				return false;
			}
			
			ThirdPartyLibraryVersion version = (ThirdPartyLibraryVersion)candidate;
			
			AdminConsoleRoot.getRoot().getThirdPartyLibraryVersionsRequiring(version);
			
			SortedSet<?> versions = AdminConsoleRoot.getRoot().getThirdPartyLibraryVersionsRequiring(version);
			SortedSet<?> packs = AdminConsoleRoot.getRoot().getPackagesRequiringThirdPartyLibraryVersion(version, AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT);
			SortedSet<?> policies = AdminConsoleRoot.getRoot().getEnvironmentalPoliciesRequiringThirdPartyLibraryVersion(version, AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT);
			
			
			if( versions.isEmpty() && packs.isEmpty() && policies.isEmpty()) {
				return true;
			}
			
			return false;
		}
	}

	/**
	 * Launches import with a context prefilled from the chosen library's last version.
	 */
	private class ImportLibraryVersionAction extends AbstractImportLibraryVersionAction {

		private TransGroup group;
		private boolean enabled = false;

		public ImportLibraryVersionAction(IAdminDashboard dashboard, TransGroup group) {
			super(dashboard);
			this.group = group;
		}

		public String getText() {
			return getDashboard().getConfiguration().get(LibrariesKeys.LIBRARY_VERSIONS_SECTION_THIRD_PARTY_IMPORT);
		}

		@Override
		protected String getSequence() {
			return "oneinstall.admin.import.library.version";
		}

		@Override
		protected void initializeContext(LibraryVersionImportContext context) {
			// With no library chosen there is nothing to copy, so the context keeps its defaults.
			if(currentLibrary == null) {
				return;
			}

			// Every later setting is copied from the last element of the library's versions.
			ThirdPartyLibraryVersion latest = currentLibrary.getVersions().last();

			context.setID(latest.getId());
			context.setTitle(latest.getTitle());
			context.setSourceSites(latest.getImportedFrom());
			context.setAvailableReferencedSites(latest.getReferencedSites());
			context.setSoftwarePackDependencies(latest.getPackDependencies());
			context.setThirdPartyLibraryDependencies(latest.getThirdPartyDependencies());
			context.setExposedSoftware(latest.getExposed());
			context.setImportAll(latest.isImportAll());
			// Collects the version number of every existing version of this library and hands the
			// set to the context.
			final Set existingVersions = new HashSet<>();
			for(ThirdPartyLibraryVersion version : currentLibrary.getVersions()) {
				existingVersions.add(version.getVersion());
			}
			context.setExistingVersions(existingVersions);
			// Maps the stored mode to the matching import mode. Any other mode throws, which
			// aborts the context setup.
			switch (latest.getMode()) {
			case UPDATESITE:
				context.setImportMode(LibraryVersionImportContext.LibraryVersionImportMode.UPDATESITE);
				break;
			case BINARYCONTENT:
				context.setImportMode(LibraryVersionImportContext.LibraryVersionImportMode.BINARY);
				break;
			case JETBRAINS:
				context.setImportMode(LibraryVersionImportContext.LibraryVersionImportMode.JETBRAINS);
				break;
			default:
				throw new RuntimeException("Support not available for "+latest.getMode());
			}
		}

		public boolean isEnabled() {
			return enabled;
		}

		/**
		 * Enabled exactly when a library is chosen. The group is redrawn only when that changes.
		 */
		protected void updateImportActionEnablement() {
			boolean oldState = enabled;
			enabled = currentLibrary != null;
			if(oldState != enabled) {
				group.redraw();
			}
		}

		protected Shell getShell() {
			return getControl().getShell();
		}

		@Override
		protected void handleError(Exception ex) {
			TransDialogBrandingProvider brandingProvider = new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard());
			DeliveryErrorService.getDefault().handle(IStatus.ERROR, DeleteUserResponse.DeleteAdminError.UNKNOWN.code(),
					"An error occured while setting up to import a library version", ex, DeliveryErrorService.ErrorKind.ADMIN);
			String title = getDashboard().getConfiguration().get(LibrariesKeys.LIBRARY_VERSIONS_SECTION_THIRD_PARTY_IMPORT_ERROR_TITLE);
			String closeButtonText = getDashboard().getConfiguration().get(LibrariesKeys.LIBRARY_VERSIONS_SECTION_THIRD_PARTY_IMPORT_ERROR_CLOSE);
			String message = getDashboard().getConfiguration().get(LibrariesKeys.LIBRARY_VERSIONS_SECTION_THIRD_PARTY_IMPORT_DEFINITION_ERROR_MESSAGE);
			TransNotificationPopup.openError(brandingProvider, getShell(), title, message, closeButtonText);
		}

		@Override
		protected void handleError(IStatus status) {
			TransDialogBrandingProvider brandingProvider = new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard());
			DeliveryErrorService.getDefault().handle(status, DeliveryErrorService.ErrorKind.ADMIN);
			String title = getDashboard().getConfiguration().get(LibrariesKeys.LIBRARY_VERSIONS_SECTION_THIRD_PARTY_IMPORT_ERROR_TITLE);
			String closeButtonText = getDashboard().getConfiguration().get(LibrariesKeys.LIBRARY_VERSIONS_SECTION_THIRD_PARTY_IMPORT_ERROR_CLOSE);
			String message = getDashboard().getConfiguration().get(LibrariesKeys.LIBRARY_VERSIONS_SECTION_THIRD_PARTY_IMPORT_DEFINITION_ERROR_MESSAGE);
			TransNotificationPopup.openError(brandingProvider, getShell(), title, message, closeButtonText);
		}
	}

	/**
	 * Deletes a single library version in the background and reports any failure back on the UI
	 * thread.
	 */
	private class DeleteThirdPartyLibraryVersionJob extends Job {

		private final ThirdPartyLibraryVersion library;
		private final IAdminDashboard dashboard;
		private final TransGroup group;

		public DeleteThirdPartyLibraryVersionJob(ThirdPartyLibraryVersion library, 
				IAdminDashboard dashboard, TransGroup group) {
			super("deleteThirdPartyLibraryVersion");
			
			this.library = library;
			this.dashboard = dashboard;
			this.group = group;
			
			// Set in the constructor rather than in run, so removal is disabled from the moment
			// the job is created. The finally block in run clears it.
			RemoveLibraryService.getInstance().setRunning(true);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			try {
				DeleteLibraryVersionRequest request = new DeleteLibraryVersionRequest(library.getId(), library.getVersion());
				// False so that only this one version is deleted.
				request.setDeleteAll(false);


				final DeleteLibraryVersionResponse response = DeliveryWebServiceClient.getInstance().invoke(request);
				
				// Popups must open on the UI thread, so the failure is posted through the
				// display's asyncExec. The server's own status message is shown to the user.
				if(!response.isSuccess()) {
					getControl().getDisplay().asyncExec(new Runnable() {
						
						public void run() {
							DeliveryErrorService.getDefault().handle(response.getStatus(), DeliveryErrorService.ErrorKind.ADMIN);
							String title = dashboard.getConfiguration().get(LibrariesKeys.LIBRARY_VERSIONS_SECTION_THIRD_PARTY_DELETE_ERROR_TITLE);
							String closeButtonText = dashboard.getConfiguration().get(LibrariesKeys.LIBRARY_VERSIONS_SECTION_THIRD_PARTY_DELETE_ERROR_CLOSE);
							TransDialogBrandingProvider provider = new TransDialogBrandingProvider(dashboard.getBranding(), dashboard);
							TransNotificationPopup.openError(provider, group.getShell(), title, response.getStatus().getMessage(), closeButtonText);  
						}
					});
				}
			} catch (final Exception ex) {
				// Any exception, including one from the web service call, is logged and shown on
				// the UI thread. The message names the version title.
				getControl().getDisplay().asyncExec(new Runnable() {
					
					public void run() {
						String message = new StringBuilder("An error occured while deleting ").append(library.getTitle()).toString();
						DeliveryErrorService.getDefault().handle(IStatus.ERROR, DeleteUserResponse.DeleteAdminError.UNKNOWN.code(), message, 
								ex, DeliveryErrorService.ErrorKind.ADMIN);
						String title = dashboard.getConfiguration().get(LibrariesKeys.LIBRARY_VERSIONS_SECTION_THIRD_PARTY_DELETE_ERROR_TITLE);
						String closeButtonText = dashboard.getConfiguration().get(LibrariesKeys.LIBRARY_VERSIONS_SECTION_THIRD_PARTY_DELETE_ERROR_CLOSE);
						TransDialogBrandingProvider provider = new TransDialogBrandingProvider(dashboard.getBranding(), dashboard);
						TransNotificationPopup.openError(provider, group.getShell(), title, message, closeButtonText);  
					}
				});
				
			} finally {
				// Cleared on every path, so removal becomes available again even after a failure.
				RemoveLibraryService.getInstance().setRunning(false);
			}
			
			// Always returns OK because errors have already been reported to the user, so the job
			// framework never sees an error status.
			return Status.OK_STATUS;
		}
	}
}
