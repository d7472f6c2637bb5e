/*
 * Shows the commit date, author and comment of whichever version is selected in the package
 * history list, and offers an action that restores the package to that version. Selection events
 * from the versions viewer drive both the labels and the action's enabled state. When the
 * selection changes, the action fetches that version from the server and checks delegation and
 * group-admin permissions. Running the action may ask the user to confirm, then checks the old
 * version's references before asking the server to revert. The selected commit and the package
 * from modelChanged are shared fields read by both the section and its inner action.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.common.widgets.ITransProgressMonitor;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransSelectionAwareAction;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.config.GroupAdminPermissions;
import com.privavik.pulse.common.delivery.model.config.SystemWideSettings;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.common.delivery.model.metavc.CommitMetadata;
import com.privavik.pulse.common.delivery.model.metavc.CommitProperty;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class PackageHistoryCommentsSection extends
		ConsoleVersionedModelObjectSection<DeliveryPackage> implements
		ISelectionChangedListener {

	private TransText commentText;
	private TransLabel commitedDateValueLabel;
	private TransLabel commitedByValueLabel;
	private RestoreVersionAction restoreAction;
	/**
	 * The commit currently selected in the versions viewer, or null when the selection is not a
	 * Commit; the restore action reverts to this commit's version.
	 */
	private Commit commit = null;
	private TransGroup group;
	/**
	 * Assigned only in modelChanged; the permission checks and the revert itself read it, so it
	 * must be set before the action can run.
	 */
	private DeliveryPackage deliveryPackage;

	public PackageHistoryCommentsSection(IAdminDashboard dashboard,
			PackageHistoryVersionsSection versions) {
		super(dashboard);
		// Registers with the versions section's viewer, which must already exist when this section
		// is constructed.
		versions.getViewer().addSelectionChangedListener(this);
	}

	protected Control doCreateControls(Composite toplevelComposite) {
		group = new TransGroup("versiongroup", getDashboard().getBranding(), toplevelComposite);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Two columns: each caption label sits on the left and its value label fills the right.
		GridLayout layout = GridLayoutUtil.toGroupLayout(new GridLayout(2,
				false));
		group.setLayout(layout);

		group.setText(getDashboard().getConfiguration().get(PackageDetailsKeys.HISTORY_COMMENT_GROUP));

		// create global actions for the group
		restoreAction = new RestoreVersionAction();
		group.addAction(restoreAction);
		
		TransLabel committedDateLabel = new TransLabel(getDashboard().getBranding(), group);
		committedDateLabel.setBackgroundContributor(group);
		committedDateLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
				false, false));
		committedDateLabel.setText(getDashboard().getConfiguration().get(PackageDetailsKeys.HISTORY_COMMITTED_ON));
		commitedDateValueLabel = new TransLabel(getDashboard().getBranding(), group);
		commitedDateValueLabel.setBackgroundContributor(group);
		commitedDateValueLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, false));

		TransLabel committedByLabel = new TransLabel(getDashboard().getBranding(), group);
		committedByLabel.setBackgroundContributor(group);
		committedByLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
				false, false));
		committedByLabel.setText(getDashboard().getConfiguration().get(PackageDetailsKeys.HISTORY_COMMITTED_BY));
		commitedByValueLabel = new TransLabel(getDashboard().getBranding(), group);
		commitedByValueLabel.setBackgroundContributor(group);
		commitedByValueLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, false));

		commentText = new TransText("comment", getDashboard().getBranding(), group, SWT.MULTI | SWT.WRAP
				| SWT.READ_ONLY);
		// The comment spans both columns (horizontal span 2) and takes the remaining vertical
		// space.
		GridData gd = GridLayoutUtil.toWrapData(new GridData(SWT.FILL,
				SWT.FILL, true, true, 2, 1));
		commentText.setLayoutData(gd);
		return group;
	}

	@Override
	protected void modelUpdated(ModelObject... objects) {
		// With no model object yet, any DeliveryPackage in the update counts as a match; otherwise
		// only one with the same id does.
		ModelObject objToCheck = getModelObject();
		for(ModelObject obj : objects) {
			if( obj instanceof DeliveryPackage
					&& (objToCheck==null || ((DeliveryPackage)obj).getId().equals(objToCheck.getId()))) {
				modelChanged();
			}
		}
	}
	
	@Override
	protected void modelChanged() {
		deliveryPackage = getModelObject();	
	}

	/**
	 * Linear search of the commit metadata: returns the first entry whose key matches, or "" when
	 * there is no metadata or no match.
	 */
	protected String getValue(Commit commit, String key) {
		CommitMetadata metadata = commit.getMetadata();
		if( metadata == null ) return "";
		for( CommitProperty prop : metadata.getEntry()) {
			if( prop.getKey().equals(key)) return prop.getValue();
		}
		return "";
	}
	
	public void selectionChanged(SelectionChangedEvent event) {
		IStructuredSelection ss = (IStructuredSelection) event.getSelection();
		Object selected = ss.getFirstElement();
		if( selected instanceof Commit) {
			this.commit = (Commit) selected;
			long time = commit.getCommittedOn();
			// A committedOn of 0 is shown as "-" rather than formatted as a date.
			if( time == 0 ) {
				commitedDateValueLabel.setText("-");
			} else {
				try {
					// The no-argument SimpleDateFormat uses the default pattern of the default
					// locale.
					SimpleDateFormat sdf = new SimpleDateFormat();
					commitedDateValueLabel.setText(sdf.format(new Date(time)));
				} catch( NumberFormatException e ) {
					commitedDateValueLabel.setText("-");
				}
			}
			commitedByValueLabel.setText(commit.getUserId());
			commentText.setText(commit.getComment());
		} else {
			this.commit = null;
			commentText.setText("");
			commitedByValueLabel.setText("");
			commitedDateValueLabel.setText("");
		}
		// The event is forwarded after the commit field is updated, so the action's enabled state
		// follows the same selection that run() will use.
		restoreAction.selectionChanged(event);
	}
	
	private void revertTo( final String version ) {
		// The monitor is always finished in the finally block, including on the early returns.
		ITransProgressMonitor monitor = getDashboard().getProgressProvider().newProgressMonitor();
		try {
			monitor.setOverallTitle( getDashboard().getConfiguration().get(PackageDetailsKeys.REVERT_PROGRESS_MESSAGE));
			// Fetches the old package version from the server; a null result means it cannot be
			// restored, so the user sees an error and the revert stops.
			DeliveryPackage old = (DeliveryPackage) DeliveryDataService.getInstance().getVersionedFromServer(getModelObject(), commit.getVersion() );
			if (old == null) {
				DeliveryLog.io()
						.log(Level.WARNING,
								"Unable to revert to " + version);
				TransMessageDialog.openError(
				        new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard()),
				        this.commentText.getShell(),
						getDashboard().getConfiguration().get(PackageDetailsKeys.REVERT_ERROR_TITLE),
						MessageFormat.format(getDashboard().getConfiguration().get(
								PackageDetailsKeys.REVERT_ERROR_MESSAGE),
								version));
				return;
			} else {
				// A non-null result is an error text; it is put into the dialog message and no
				// revert is attempted.
				String validationErrors = RevertValidationTool.validateReferences(old);
				if (validationErrors != null) {
					TransMessageDialog.openError(
							new TransDialogBrandingProvider(getDashboard()),
							this.commentText.getShell(),
							"Unable to Restore Version",
							MessageFormat
							.format("Unable to restore to version {0}. {1}. Please choose a different version to restore to.",
								version, validationErrors));
					return;
					
				}
			}

			// clear pending errors before reverting
			PendingErrors errors = deliveryPackage.getDecorator(PendingErrors.class, deliveryPackage);
			// Pending errors attached to the current package are cleared before the server revert
			// replaces its contents.
			if( errors != null ) errors.clearErrors();
			DeliveryDataService.getInstance().revertVersionFromServer(deliveryPackage, version, monitor);
			
			TransMessageDialog.openInformation(
	                new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard()),
	                this.commentText.getShell(),
	                getDashboard().getConfiguration().get(PackageDetailsKeys.REVERT_SUCESS_TITLE),
					MessageFormat.format(
							getDashboard().getConfiguration().get(PackageDetailsKeys.REVERT_SUCESS_MESSAGE),
							version));
		} catch (Exception e) {
			// Any failure during fetch, validation, revert or the success dialog is logged and
			// shown with the same error dialog used for a missing version.
			DeliveryLog.io().log(Level.WARNING,
					"Unable to revert to " + version, e);
			TransMessageDialog.openError(
			        new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard()),
			        this.commentText.getShell(),
					getDashboard().getConfiguration().get(PackageDetailsKeys.REVERT_ERROR_TITLE),
					MessageFormat.format(getDashboard().getConfiguration().get(PackageDetailsKeys.REVERT_ERROR_MESSAGE),
							version));
		} finally {
			monitor.done();
		}
	}

	/**
	 * Extends TransMessageDialog so the confirm button names the version to revert to.
	 */
	private static class CustomRevertConfirmDialog extends TransMessageDialog {
		
		public CustomRevertConfirmDialog(ITransDialogBrandingProvider branding, Shell parentShell,
				String title, String message, int dialogImageType,
				String[] dialogButtonLabels, int defaultIndex) {
			super(branding, parentShell, title, message, dialogImageType, dialogButtonLabels,
					defaultIndex);
		}
		
		/**
		 * Opens a confirm dialog; returns true if the revert was confirmed.
		 */
		public static boolean open(ITransDialogBrandingProvider branding, Shell parent, String title, String message,
			int shellStyle, String version) {
			
			// Button 0 is the revert button and is also the default button. JFace reports button
			// index 0 as Window.OK (0), so open() returns true only when it is pressed.
			String[] buttonLabels = { "Revert to " + version, "Cancel"};
			CustomRevertConfirmDialog dialog= new CustomRevertConfirmDialog(branding, parent, title, message, MessageDialog.CONFIRM, buttonLabels, 0);
			// Only the SWT.SHEET bit of shellStyle is added to the dialog's style, because & binds
			// tighter than |; callers passing 0 add nothing.
			dialog.setShellStyle(dialog.getShellStyle() | shellStyle & SWT.SHEET);
			int retVal= dialog.open();
			return retVal == Window.OK;	
		}
	}
	
	
	/**
	 * A group action whose enabled flag is recomputed on every selection change; run() uses the
	 * outer commit field and shows a confirmation first when the package has ever been a
	 * delegation principal.
	 */
	private class RestoreVersionAction implements ITransSelectionAwareAction {
		boolean enabled;

		public Image getImage() {
			return Activator.getImage(ImageSize.SIZE_16x16, getDashboard().getConfiguration().get(PackageDetailsKeys.HISTORY_REVERT_ICON));
		}

		public String getText() {
			return getDashboard().getConfiguration().get(PackageDetailsKeys.HISTORY_BUTTON_RESTORE_VERSION);
		}

		public void run(int hints, int extraStyles) {
			
			// check if this package has been the principal package of a delegation
			AdminConsoleRoot root = AdminConsoleRoot.getRoot();
			// hasBeenPrincipal is checked against the package's history, not only its current
			// status, so a package that was once principal also gets the warning.
			boolean hasDelegation = root.getPrincipalDeliveryPackages().hasBeenPrincipal(getModelObject().getId());
			if( hasDelegation ) {
				String message = MessageFormat.format("Reverting this package to version {0} will change most of its configuration.\n\n" +
					"However, the principal or standalone status and the associated delegation policy will not change. " +
					"You will have to manage that status outside of the revert functionality.  " +
					"Are you sure you want to revert?", commit.getVersion().toString());

				// let's prompt the user
				boolean status =  CustomRevertConfirmDialog.open(
						new TransDialogBrandingProvider(getDashboard()),
				        group.getShell(), 
				        "Delegated Package Revert",
				        message,
				        0,
				        commit.getVersion().toString());
				// Cancelling the confirmation leaves the package unchanged.
				if( !status ) return;
			}
			
			revertTo(commit.getVersion());
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void selectionChanged(SelectionChangedEvent event) {
			// The old value is kept so the group is redrawn only when enablement actually flips.
			boolean oldEnabled = enabled;

			IStructuredSelection ss = (IStructuredSelection) event.getSelection();
			if( ss.isEmpty() ) {
				enabled = false;
			} else { 
				Object selected = ss.getFirstElement();
				if( selected instanceof Commit ) {
					enabled = isRevertAllowed((Commit) selected);					
				} else {
					enabled = false;
				}
			}

			if (oldEnabled != enabled) {
				group.redraw();
			}
		}
		
		/**
		 * Decides enablement by fetching the selected version from the server; a fetch failure or
		 * a missing version disables the action. The checks run in order: a principal with active
		 * secondaries is always refused, then a system admin is allowed, then any other principal
		 * is refused. Missing settings or permissions also refuse. Example: the current package is
		 * secondary under principal A and the old version was secondary under principal B, so
		 * hasCreateSecondaryPackage decides. Every other case returns true.
		 */
		private boolean isRevertAllowed(Commit commit) {
			// get the variables
			DeliveryPackage oldVersion = null;
			try {
				oldVersion = (DeliveryPackage) DeliveryDataService.getInstance().getVersionedFromServer(getModelObject(), commit.getVersion());
			} catch( Exception e ) {
				DeliveryLog.io().log(Level.WARNING, "Unable to get previous version of " + deliveryPackage.getId(), e );
				return false;
			}

			if( oldVersion == null ) return false;
			
			AdminConsoleRoot root = AdminConsoleRoot.getRoot();
			boolean isOldPackagePrincipal = root.isPrincipalPackage(deliveryPackage.getId());
			
			// always disable if this is a Principal Package that is delegated
			if( isOldPackagePrincipal && !root.getSecondaryPackagesFor(deliveryPackage.getId(), AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE).isEmpty() ) { 
				return false;
			}
			
			// allow system administrator
			if( isSystemAdmin()) return true;
			
			// disable for principal packages
			if( isOldPackagePrincipal ) return false;

			// get permissions
			SystemWideSettings settings = AdminConsoleRoot.getRoot().getSystemWideSettings();
			if( settings == null ) return false;
			
			GroupAdminPermissions permissions = settings.getGroupAdminPermisssions();
			if( permissions == null ) return false;
			
			if( !deliveryPackage.isSecondaryPackage() ) {
				// if the old one was secondary make sure the current user is allowed to create such a package
				if( oldVersion.isSecondaryPackage()) return permissions.hasCreateSecondaryPackage();
			} else {
				// make sure have permissions to create secondary packages
				if( deliveryPackage.isSecondaryPackage() && oldVersion.isSecondaryPackage()) {
					// if the package is being transferred to a different principal processing group require secondary group admin permissions 
					if( !deliveryPackage.getPrincipalPackageId().equals(oldVersion.getPrincipalPackageId())) {
						return permissions.hasCreateSecondaryPackage(); 
					}
				}
			}
			
			return true;
		}
		
		protected boolean isSystemAdmin() {
			AdminConsoleRoot root = AdminConsoleRoot.getRoot();
	    	// When no root is available this returns true, so isRevertAllowed treats the user as a
	    	// system admin.
	    	if( root == null ) return true;
	    	return root.isSystemAdmin();
		}		
	}
}
