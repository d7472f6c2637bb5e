/*
 * Shows the third-party libraries of the admin console in a table, with actions to import, remove
 * and open help. The nested visualization draws each library as its title with a configured icon.
 * The remove action is enabled only when no version of the selected library is required by another
 * library version, package or environmental policy. After the user confirms, a background job asks
 * the delivery web service to delete the library. RemoveLibraryService's running flag is set when
 * that job is created and cleared when it ends, and the action reports itself disabled while the
 * flag is set. Failures are logged through DeliveryErrorService and shown as error popups on the
 * display thread.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransSelectionAwareAction;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransNotificationPopup;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.library.DeleteLibraryVersionRequest;
import com.privavik.pulse.common.delivery.ws.library.DeleteLibraryVersionResponse;
import com.privavik.pulse.common.delivery.ws.user.DeleteUserResponse;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.ILibraryRemovalAction;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;

import java.text.MessageFormat;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ThirdPartyLibrariesSection extends LibrariesSection {

	private class ThirdPartyLibraryVisualization
			extends
			TraditionalTransTableVisualization<ThirdPartyLibrary, LibraryColumns> {

		public ThirdPartyLibraryVisualization() {
			super(
					"libraries", getDashboard().getBranding(), LibraryColumns.class); //$NON-NLS-1$
		}

		protected int getRowHeight() {
			return 18;
		}

		/**
		 * Only the TITLE column gets an icon, and every row shares it: the image key is read from
		 * the dashboard configuration and loaded at 16x16. Every other column returns null.
		 */
		protected Image getImage(ThirdPartyLibrary lib, LibraryColumns column) {
			switch (column) {
			case TITLE:
				return Activator
						.getImage(
								ImageSize.SIZE_16x16,
								getDashboard()
										.getConfiguration()
										.get(LibrariesKeys.THIRD_PARTY_LIBRARY_IMAGE));

			}
			return null;
		}

		protected String getText(ThirdPartyLibrary lib, LibraryColumns column) {
			switch (column) {
			case TITLE:
				return lib.getTitle();
			}
			return null;
		}

		/**
		 * Null libraries sort after non-null ones. Titles compare case-insensitively first; a tie
		 * falls back to an exact comparison and then to the id. For example, "ABC" and "abc" tie
		 * at the first step, and "ABC" comes first at the second because upper-case letters have
		 * lower code points. Two libraries with the same title therefore still get a fixed order.
		 */
		protected int compare(ThirdPartyLibrary lib1, ThirdPartyLibrary lib2) {
			if (lib1 == null)
				if (lib2 == null)
					return 0;
				else
					return 1;

			if (lib2 == null)
				return -1;

			int rc = lib1.getTitle().compareToIgnoreCase(lib2.getTitle());
			if (rc == 0) {
				rc = lib1.getTitle().compareTo(lib2.getTitle());
			}

			if (rc == 0) {
				rc = lib1.getId().compareTo(lib2.getId());
			}

			return rc;
		}

		protected ColumnLayoutData getColumnLayoutData(LibraryColumns column,
				TransTableViewer viewer) {
			// Every column gets the same weight of 100, so the columns share the table width
			// evenly.
			return new ColumnWeightData(100);
		}

		protected String getColumnHeader(LibraryColumns column) {
			// Header text is not fixed: it comes from the dashboard configuration under the key
			// the column supplies.
			return getDashboard().getConfiguration().get(
					column.getHeaderKey());
		}

	}

	public ThirdPartyLibrariesSection(IAdminDashboard parent) {
		super(parent);
	}

	@Override
	protected TraditionalTransTableVisualization<?, ?> getTableVisualization() {
		return new ThirdPartyLibraryVisualization();
	}

	@Override
	protected void setViewerInput() {
		// The input is the whole third-party library collection held by the shared
		// AdminConsoleRoot, not a copy built by this section.
		getLibrariesViewer().setInput(
				AdminConsoleRoot.getRoot().getThirdPartyLibraries());
	}

	@Override
	protected ITransAction getImportAction() {
		return new ImportLibraryAction(getDashboard());
	}

	/**
	 * Reuses the inherited import flow and supplies only the label, the sequence id, the parent
	 * shell and how errors are reported.
	 */
	private class ImportLibraryAction extends AbstractImportLibraryVersionAction {

		public ImportLibraryAction(IAdminDashboard dashboard) {
			super(dashboard);
		}

		public String getText() {
			return getDashboard().getConfiguration().get(
					LibrariesKeys.LIBRARIES_SECTION_THIRD_PARTY_IMPORT);
		}

		@Override
		protected String getSequence() {
			return "oneinstall.admin.import.library"; //$NON-NLS-1$
		}

		@Override
		protected Shell getShell() {
			// Dialogs are parented to the shell that holds this section's control.
			return ThirdPartyLibrariesSection.this.getControl().getShell();
		}

		/**
		 * The exception goes only to DeliveryErrorService. The user sees the configured generic
		 * import error message, not the exception text.
		 */
		@Override
		protected void handleError(Exception e) {
			TransDialogBrandingProvider branding = new TransDialogBrandingProvider(
					getDashboard().getBranding(), getDashboard());
			DeliveryErrorService.getDefault().handle(
					4,
					DeleteUserResponse.DeleteAdminError.UNKNOWN.code(),
					"An error occured while setting up to import a library version", //$NON-NLS-1$
					e, DeliveryErrorService.ErrorKind.ADMIN);
			String title = getDashboard().getConfiguration().get(
					LibrariesKeys.LIBRARIES_SECTION_THIRD_PARTY_IMPORT_ERROR_TITLE);
			String closeText = getDashboard().getConfiguration().get(
					LibrariesKeys.LIBRARIES_SECTION_THIRD_PARTY_IMPORT_ERROR_CLOSE);
			String detailMsg = getDashboard().getConfiguration().get(
					LibrariesKeys.LIBRARIES_SECTION_THIRD_PARTY_IMPORT_DEFINITION_ERROR_MESSAGE);
			TransNotificationPopup.openError(branding, getShell(), title, detailMsg,
					closeText);
		}

		@Override
		protected void handleError(IStatus status) {
			TransDialogBrandingProvider branding = new TransDialogBrandingProvider(
					getDashboard().getBranding(), getDashboard());
			DeliveryErrorService.getDefault().handle(status, DeliveryErrorService.ErrorKind.ADMIN);
			String title = getDashboard().getConfiguration().get(
					LibrariesKeys.LIBRARIES_SECTION_THIRD_PARTY_IMPORT_ERROR_TITLE);
			String closeText = getDashboard().getConfiguration().get(
					LibrariesKeys.LIBRARIES_SECTION_THIRD_PARTY_IMPORT_ERROR_CLOSE);
			String detailMsg = getDashboard().getConfiguration().get(
					LibrariesKeys.LIBRARIES_SECTION_THIRD_PARTY_IMPORT_DEFINITION_ERROR_MESSAGE);
			TransNotificationPopup.openError(branding, getShell(), title, detailMsg,
					closeText);
		}

	}

	/**
	 * Keeps the result of the last selection check in enabled; isEnabled combines it with the
	 * global removal-running flag.
	 */
	private class RemoveLibraryAction implements ITransSelectionAwareAction,
			ILibraryRemovalAction {

		private IAdminDashboard dashboard;
		private TransGroup group;
		/**
		 * Starts false, so the action stays disabled until the first selection event arrives.
		 */
		private boolean enabled = false;

		public RemoveLibraryAction(IAdminDashboard dashboard, TransGroup group) {
			this.dashboard = dashboard;
			this.group = group;
		}

		public Image getImage() {
			return dashboard.getImages().get(AdminConsoleKeys.COMMON_REMOVE_16);
		}

		public String getText() {
			return dashboard
					.getConfiguration()
					.get(LibrariesKeys.LIBRARIES_SECTION_THIRD_PARTY_DELETE);
		}

		/**
		 * The column and row arguments are ignored, and the viewer's current selection is read
		 * again. The action returns without doing anything if that selection is empty or is not a
		 * library, or if the connectivity check fails.
		 */
		public void run(int column, int row) {
			IStructuredSelection selection = (IStructuredSelection) getLibrariesViewer()
					.getSelection();
			if (selection.isEmpty()
					|| !(selection.getFirstElement() instanceof ThirdPartyLibrary))
				return;

			if (!dashboard.validateServerConnectivity(getControl()
					.getShell(), "Unable to Remove Library")) //$NON-NLS-1$
				return;

			ThirdPartyLibrary lib = (ThirdPartyLibrary) selection
					.getFirstElement();

			TransDialogBrandingProvider branding = new TransDialogBrandingProvider(
					getDashboard().getBranding(), getDashboard());
			String dialogTitle = dashboard
					.getConfiguration()
					.get(LibrariesKeys.LIBRARIES_SECTION_THIRD_PARTY_DELETE_TITLE);
			String confirmMsg = dashboard.getConfiguration().get(
					LibrariesKeys.LIBRARIES_SECTION_THIRD_PARTY_DELETE_CONFIRM);
			// The configured text is a MessageFormat pattern with the title as argument {0}. For
			// example, "Delete {0}?" becomes "Delete Foo?". Single quotes in the pattern are
			// treated as escapes.
			confirmMsg = MessageFormat.format(confirmMsg, lib.getTitle());
			if (TransMessageDialog.openConfirm(branding, getControl().getShell(),
					dialogTitle, confirmMsg)) {
				DeleteThirdPartyLibraryJob job = new DeleteThirdPartyLibraryJob(
						lib, dashboard, group);
				// The delete runs off the UI thread. The job's constructor has already set the
				// running flag, so isEnabled returns false from this point on.
				job.schedule();
			}
		}

		public boolean isEnabled() {
			boolean removalInProgress = RemoveLibraryService.getInstance()
					.isRunning();
			return (!removalInProgress && enabled);
		}

		/**
		 * The old state is kept in visible so that the group is redrawn only when the enabled
		 * state actually changes.
		 */
		public void selectionChanged(SelectionChangedEvent event) {
			boolean visible = enabled;
			IStructuredSelection selection = (IStructuredSelection) event
					.getSelection();
			enabled = true;
			if (selection.isEmpty()
					|| !(selection.getFirstElement() instanceof ThirdPartyLibrary))
				enabled = false;
			if (enabled) {
				ThirdPartyLibrary lib=(ThirdPartyLibrary) selection.getFirstElement();
				// Every version is checked, and the first version with any reference disables the
				// action and stops the scan. For example, if version 2.0 of a library is required
				// by one package, the library cannot be removed, even if version 1.0 has no
				// references.
				for (Object obj : lib.getVersions()) {
					final ThirdPartyLibraryVersion libVersion = (ThirdPartyLibraryVersion) obj;
					SortedSet libraryReferences = AdminConsoleRoot
							.getRoot()
							.getThirdPartyLibraryVersionsRequiring(libVersion);

					// get all packages that require this library version
					SortedSet packageReferences = AdminConsoleRoot
							.getRoot()
							.getPackagesRequiringThirdPartyLibraryVersion(
									libVersion,
									AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT);

					// get all environmental policies that require this library version
					SortedSet policyReferences = AdminConsoleRoot
							.getRoot()
							.getEnvironmentalPoliciesRequiringThirdPartyLibraryVersion(
									libVersion,
									AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT);
					
					if (!libraryReferences.isEmpty() || !packageReferences.isEmpty()
							|| !policyReferences.isEmpty()) {
						enabled = false;
						break;
					}
						
				}
			}

			if (visible != enabled)
				group.redraw();

		}

	}

	/**
	 * Static, so the job holds its own references to the library, the dashboard and the group
	 * instead of to the section.
	 */
	static class DeleteThirdPartyLibraryJob extends Job {

		final ThirdPartyLibrary library;
		final IAdminDashboard dashboard;
		final TransGroup group;

		public DeleteThirdPartyLibraryJob(final ThirdPartyLibrary library,
				final IAdminDashboard dashboard, final TransGroup group) {
			super("deleteThirdPartyLibrary"); //$NON-NLS-1$
			this.library = library;
			this.dashboard = dashboard;
			this.group = group;
			// The flag is set here, before schedule is called, so there is no gap between
			// confirmation and the job starting in which the remove action could still report
			// itself enabled.
			RemoveLibraryService.getInstance().setRunning(true);
		}

		protected IStatus run(IProgressMonitor monitor) {
			try {
				// The request names the first entry of the library's sorted version set and sets
				// deleteAll. If the library has no versions, first() throws
				// NoSuchElementException, and the catch block below reports it like any other
				// failure.
				final ThirdPartyLibraryVersion libVersion = library
						.getVersions().first();
				final DeleteLibraryVersionRequest request = new DeleteLibraryVersionRequest(
						libVersion.getId(), libVersion.getVersion());
				request.setDeleteAll(true);

				final DeleteLibraryVersionResponse response = DeliveryWebServiceClient
						.getInstance().invoke(request);

				if (!response.isSuccess()) {
					// The job runs on a worker thread, so the logging and the popup are posted to
					// the display thread with asyncExec. The popup shows the message from the
					// response status.
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							DeliveryErrorService.getDefault()
									.handle(response.getStatus(),
											DeliveryErrorService.ErrorKind.ADMIN);
							String title = dashboard
									.getConfiguration()
									.get(LibrariesKeys.LIBRARIES_SECTION_THIRD_PARTY_DELETE_ERROR_TITLE);
							String closeText = dashboard
									.getConfiguration()
									.get(LibrariesKeys.LIBRARIES_SECTION_THIRD_PARTY_DELETE_ERROR_CLOSE);
							TransDialogBrandingProvider dialogBranding=new TransDialogBrandingProvider(dashboard.getBranding(), dashboard);
							TransNotificationPopup.openError(dialogBranding,
									group.getShell(), title, response.getStatus()
											.getMessage(), closeText);
						}
					});
				}
			} catch (final Exception e) {
				// The user-facing message is built from the library title and used both for the
				// log entry and for the popup.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						String message = "An error occured while deleting " //$NON-NLS-1$
								+ library.getTitle();
						DeliveryErrorService.getDefault().handle(
								4,
								DeleteUserResponse.DeleteAdminError.UNKNOWN.code(), message, e,
								DeliveryErrorService.ErrorKind.ADMIN);
						String title = dashboard
								.getConfiguration()
								.get(LibrariesKeys.LIBRARIES_SECTION_THIRD_PARTY_DELETE_ERROR_TITLE);
						String closeText = dashboard.getConfiguration().get(
								LibrariesKeys.LIBRARIES_SECTION_THIRD_PARTY_DELETE_ERROR_CLOSE);
						TransDialogBrandingProvider dialogBranding=new TransDialogBrandingProvider(dashboard.getBranding(), dashboard);
						TransNotificationPopup.openError(dialogBranding, group.getShell(),
								title, message, closeText);
					}
				});
			} finally {
				// Runs after success, after a failed response and after an exception, so the
				// remove action can become enabled again in every case.
				RemoveLibraryService.getInstance().setRunning(false);
			}
			// Always returns OK: failures are reported only through the popups, never through the
			// job's result.
			return Status.OK_STATUS;
		}

	}

	@Override
	protected ITransSelectionAwareAction getRemoveAction(TransGroup group) {
		return new RemoveLibraryAction(getDashboard(), group);
	}

	@Override
	protected ModelObject getInterestingChange(Set<ModelObject> changes) {
		// Returns the first matching change in the set's iteration order, or null when none match.
		for (ModelObject object : changes) {
			if (isInterestingChange(object))
				return object;
		}
		return null;
	}

	/**
	 * Is the given model object change relevant to the third-party library list
	 */
	protected boolean isInterestingChange(ModelObject changedObject) {
		if (changedObject instanceof ThirdPartyLibrary
				|| changedObject instanceof DeliveryPackageIncludeExposedIU
				|| changedObject instanceof DeliveryPackage) {
			return true;
		}
		return false;
	}

	@Override
	protected DeliveryHelpAction getHelpAction() {
		return new DeliveryHelpAction(getDashboard(),
				AdminHelpLink.third_party_libraries_libraries);
	}

}
