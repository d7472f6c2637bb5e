/*
 * Shows the details of one pending outgoing change chosen in another view, and promotes that
 * change when the user presses the promote button. A selection provider passes the chosen
 * VersionedChange to setVersionedChange, which stores it and schedules refreshOnUIThread to update
 * the label, the button and the details table. Pressing the button runs the checks in this order:
 * server connectivity, free disk space, component licensing for some delivery packages, then
 * licence enablement and package-count limits. Only when these pass does a comment dialog open,
 * and accepting it schedules a PromoteJob with the comment and a decision on whether to build
 * installers.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransCompatibility;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransHyperlink;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.MyEclipsePackVersionUtil;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.delegation.PrincipalPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePolicies;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.license.License;
import com.privavik.pulse.common.delivery.model.license.LicenseEnablement;
import com.privavik.pulse.common.delivery.model.license.LicensePackEnablement;
import com.privavik.pulse.common.delivery.model.license.LicenseServerEnablement;
import com.privavik.pulse.common.delivery.model.license.LicenseUtil;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicyRestrictOS;
import com.privavik.pulse.common.delivery.model.policy.DelegationPolicy;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicyComponent;
import com.privavik.pulse.common.delivery.model.runtime.ClientActionDiskRequirement;
import com.privavik.pulse.common.delivery.model.runtime.ClientActionDiskRequirementKind;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.module.ui.result.BrowserServices;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AdvancedTeamDelegationHelper;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse.tools.delivery.admin.pages.outgoing.CommentWithHistoryInputDialog.BuildInstallersMode;
import com.privavik.pulse.tools.delivery.admin.pages.system.ServerDiskSpaceService;

import java.net.URI;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Section whose widgets are built by doCreateControls. selectedChange is the only state set from
 * outside, and the viewer input copies it on each refresh. The promote handler reads that input
 * back as the object to promote.
 */
public class OutgoingPromoteDetailsSection extends
		AbstractOutgoingChangesSection {

	/**
	 * Table of the selected change's details; its input is set to the selected change on refresh
	 * and is later read back as the object to promote.
	 */
	private TransTableViewer pendingPromotionDetailsViewer;
	/**
	 * Enabled only while a change is selected; refreshOnUIThread switches it on and off.
	 */
	private Button promoteButton;

	/**
	 * Row holding the fixed caption and selectionLabel; it is hidden while nothing is selected.
	 */
	private TransComposite selectionComposite;
	private TransLabel selectionLabel;

	/**
	 * Last change given to setVersionedChange; null means no selection. It is read by
	 * refreshOnUIThread and by the licence check for the package title.
	 */
	private VersionedChange selectedChange;

	public OutgoingPromoteDetailsSection(IAdminDashboard dashboard) {
		super(dashboard);
	}

	/**
	 * The widgets are not touched here; asyncRefresh queues the update on the display thread. This
	 * must not be called before doCreateControls, because asyncRefresh dereferences the viewer.
	 */
	public void setVersionedChange(VersionedChange selectedChange) {
		this.selectedChange = selectedChange;

		asyncRefresh();
	}

	@Override
	protected Control doCreateControls(Composite composite) {
		// Builds a one-column group holding, from top to bottom, the review message, the promote
		// button, the selection caption row and the details table.
		TransGroup group = new TransGroup("detailsgroup", //$NON-NLS-1$
				getDashboard().getBranding(), composite);
		group.setLayout(GridLayoutUtil.toGroupLayout(new GridLayout(1, false)));
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		group.setText(getDashboard().getConfiguration().get(
				OutgoingChangesKeys.PENDING_PROMOTION_DETAILS_GROUP));

		TransLabel infoLabel = new TransLabel(getDashboard().getBranding(),
				group);
		infoLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		infoLabel
				.setText(getDashboard()
						.getConfiguration()
						.get(OutgoingChangesKeys.PENDING_PROMOTION_REVIEW_MESSAGE));

		promoteButton = new Button(group, SWT.PUSH);
		promoteButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true,
				false));
		promoteButton.setText(getDashboard().getConfiguration().get(
				OutgoingChangesKeys.PENDING_PROMOTION_PROMOTE));
		promoteButton.addSelectionListener(new PromoteChangesSelectionListener());
		// Starts disabled until the first refresh finds a selection.
		promoteButton.setEnabled(false);
		TransCompatibility.setupControl(promoteButton);

		selectionComposite = new TransComposite("selectioncomp", //$NON-NLS-1$
				getDashboard().getBranding(), group);
		GridData selCompData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		selCompData.verticalIndent = 10;
		selectionComposite.setLayoutData(selCompData);
		// Two columns: the fixed caption sits on the left, and the bold title fills the rest of
		// the row.
		GridLayout pendingDetailsLayout = new GridLayout(2, false);
		pendingDetailsLayout.marginWidth = 0;
		pendingDetailsLayout.marginHeight = 0;
		pendingDetailsLayout.horizontalSpacing = 1;
		selectionComposite.setLayout(pendingDetailsLayout);
		// Hidden, like the table, until refreshOnUIThread sees a selection.
		selectionComposite.setVisible(false);

		TransLabel modelObjectLabel = new TransLabel(getDashboard()
				.getBranding(), selectionComposite);
		modelObjectLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
				false, false));
		modelObjectLabel
				.setText(getDashboard()
						.getConfiguration()
						.get(OutgoingChangesKeys.PENDING_PROMOTION_SELECTED_OBJECT_MESSAGE));

		selectionLabel = new TransLabel(getDashboard().getBranding(),
				selectionComposite);
		selectionLabel
				.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		selectionLabel
				.setFont(getDashboard()
						.getToolkit()
						.createManagedFont(selectionLabel, SWT.NORMAL, SWT.BOLD));
		// Puts the no-selection text in place so the label has content before the first refresh.
		setSelectionLabel(null);

		// The viewer is built by DetailedChangesVisualization with 32x32 icons; its rows and sort
		// order come from the content provider and comparator set next.
		pendingPromotionDetailsViewer = new DetailedChangesVisualization(
				getDashboard(), ImageSize.SIZE_32x32).createViewer(group);
		pendingPromotionDetailsViewer.getTable().setBackgroundContributor(
				group);
		pendingPromotionDetailsViewer.getControl().setLayoutData(
				new GridData(GridData.FILL_BOTH));
		pendingPromotionDetailsViewer
				.setContentProvider(new DetailedChangesContentProvider());
		pendingPromotionDetailsViewer.setComparator(new DetailsComparator(
				getDashboard()));
		// Hidden until a change is selected.
		pendingPromotionDetailsViewer.getTable().setVisible(false);

		return group;
	}

	/**
	 * For null, shows the no-selection text from the configuration; otherwise shows the model
	 * object's title followed by a colon, so a title Foo becomes "Foo:".
	 */
	private void setSelectionLabel(VersionedChange selectedChange) {
		String text;

		if (selectedChange == null)
			text = getDashboard()
					.getConfiguration()
					.get(OutgoingChangesKeys.DETAILS_NO_SELECTION_TITLE);
		else
			text = getTitle(selectedChange) + ":"; //$NON-NLS-1$

		selectionLabel.setText(text);
	}

	/**
	 * Returns null for a null change; otherwise it asks the model object for its
	 * TitledVisualizationDecorator and returns that decorator's title.
	 */
	private String getTitle(VersionedChange change) {
		if (change == null)
			return null;

		return change.getModelObject()
				.getDecorator(TitledVisualizationDecorator.class,
						getDashboard()).getTitle();
	}

	/**
	 * Adds a listener that passes each selection change to setVersionedChange. The provider is not
	 * stored, so each call adds another listener.
	 */
	public void setSelectionProvider(ISelectionProvider selectionProvider) {
		selectionProvider
				.addSelectionChangedListener(new PendingPromotionSelectionListener());
	}

	/**
	 * The list-change notifications below are ignored; this section reacts only to selection
	 * changes.
	 */
	public void promotableObjectsListChanged(Set<VersionedModelObject> set) {
		// no implementation
	}

	public void outgoingObjectsListChanged(Set<VersionedModelObject> set) {
		// no implementation
	}

	public void outgoingObjectUpdatedAgain(VersionedModelObject modelObject) {
		// no implementation
	}

	/**
	 * Returns early once the viewer control is disposed, because getDisplay cannot be used on a
	 * disposed widget. Otherwise refreshOnUIThread is queued with asyncExec, so it runs later on
	 * the display thread even when the caller is already on that thread.
	 */
	private void asyncRefresh() {
		if (pendingPromotionDetailsViewer.getControl().isDisposed()) {
			return;
		}

		pendingPromotionDetailsViewer.getControl().getDisplay()
				.asyncExec(new Runnable() {
					public void run() {
						refreshOnUIThread();
					}
				});
	}

	/**
	 * For a null selectedChange this shows the no-selection text, hides the caption row and the
	 * table, and disables the button; any other value shows and enables all of them. Setting the
	 * viewer input here is what the promote handler later reads as the change to promote.
	 */
	protected void refreshOnUIThread() {
		setSelectionLabel(selectedChange);
		selectionComposite.setVisible(selectedChange != null);
		promoteButton.setEnabled(selectedChange != null);
		pendingPromotionDetailsViewer.setInput(selectedChange);
		pendingPromotionDetailsViewer.getTable().setVisible(
				selectedChange != null);
	}

	/**
	 * Turns a structured selection into the chosen VersionedChange.
	 */
	private final class PendingPromotionSelectionListener implements
			ISelectionChangedListener {
		public void selectionChanged(final SelectionChangedEvent event) {
			setVersionedChange(getSelectedChange(event));
		}

		/**
		 * Returns the first selected element when it is a VersionedChange. An empty selection or
		 * another element type gives null, which clears the details. When several rows are
		 * selected only the first one counts. The cast requires the provider to deliver a
		 * StructuredSelection.
		 */
		private VersionedChange getSelectedChange(SelectionChangedEvent event) {
			StructuredSelection selection = (StructuredSelection) event
					.getSelection();
			if (selection.isEmpty())
				return null;
			Object item = selection.getFirstElement();
			if (!(item instanceof VersionedChange))
				return null;
			return (VersionedChange) item;
		}
	}

	/**
	 * Runs the promotion checks in sequence. Any failing check returns before the comment dialog
	 * opens, so no job is scheduled.
	 */
	private class PromoteChangesSelectionListener extends SelectionAdapter {
		@SuppressWarnings("hiding") 
		public void widgetSelected(SelectionEvent arg0) {
			// Let's make sure we are still connected before having a go at
			// promotion...
			if (!getDashboard().validateServerConnectivity(
					selectionComposite.getShell(), "Unable to Promote")) //$NON-NLS-1$
				return;

			// Let's warn the user if they are running out of disk
			// space
			ServerDiskSpaceService diskSpaceService = ServerDiskSpaceService
					.getInstance();
			// The free-space rule for promotion. When space is short the warning is always shown,
			// and the requirement decides whether the press stops (a blocking requirement) or
			// carries on after the warning.
			ClientActionDiskRequirement diskRequirement = diskSpaceService
					.getFreeDiskRequirement(ClientActionDiskRequirementKind.PROMOTE);
			if (!diskSpaceService.isEnoughFreeDisk(diskRequirement)) {
				String message = null;
				if (diskRequirement.isBlock()) {
					message = "Your Delivery Hub has only {0} of hard drive space available.  To avoid data corruption, promotes have been blocked. Please talk to your administrator to solve this issue."; //$NON-NLS-1$
				} else {
					message = "Your Delivery Hub has only {0} of hard drive space available. To avoid data corruption, we recommend that you free some disk space before continuing."; //$NON-NLS-1$
				}
				TransMessageDialog
						.openWarning(
								new TransDialogBrandingProvider(
										getDashboard()),
								selectionComposite.getShell(),
								"Low Diskspace", //$NON-NLS-1$
								MessageFormat.format(
										message,
										new Object[] { diskSpaceService
												.getFormatedFreeDiskSpace() }));
				// Only a blocking requirement ends the press here; a non-blocking one lets
				// promotion continue once the warning is closed.
				if (diskRequirement.isBlock()) {
					return;
				}
			}

			// The viewer input, not selectedChange, is the object that gets promoted; it is null
			// until a change has been shown.
			final VersionedChange input = (VersionedChange) pendingPromotionDetailsViewer
					.getInput();
			if (input == null) {
				return;
			}
			VersionedModelObject modelObject = input.getModelObject();

			// Stays null for model objects that are not delivery packages. Such objects skip the
			// component check and the pack-count rule.
			DeliveryPackage deliveryPackage = null;
			if (modelObject instanceof DeliveryPackage) {
				deliveryPackage = (DeliveryPackage) modelObject;
			}

			// Both flags must end true for promotion to continue. validEnablement becomes true
			// only from a server enablement in an unexpired licence.
			boolean validEnablement = false;
			// objects other than delivery packages need no pack enablement
			boolean validPackCount = deliveryPackage == null;

			// Last package limit found to be already reached, or -1; it decides whether the
			// too-many-packages message is used.
			int invalidMaxCount = -1;
			SortedSet licenses = AdminConsoleRoot.getRoot().getLicenses();
			// Deleted packages skip the component check. For other packages, a false result means
			// the user chose not to continue in the component error dialog.
			if ((deliveryPackage != null) && !deliveryPackage.isDeleted()) {
				if (!validateDeliveryPackageLicenses(deliveryPackage)) {
					return;
				}
			}
			// Walks the licences, skipping expired ones, and stops once both a server enablement
			// and a pack allowance have been found.
			for (Iterator iterator = licenses.iterator(); iterator.hasNext();) {
				License license = (License) iterator.next();
				if (license.isExpired())
					continue;

				// check enablement
				if (validEnablement && validPackCount)
					break; // already found
				// a valid
				// enablement and
				// pack count

				// check if the license is grouped and if we have reached
				// the pack enablement count limit for the group
				String licenseGroup = license.getParameter("license.group"); //$NON-NLS-1$
				// A grouped licence counts only when its group equals the group of the package's
				// primary pack version. A negative maximum means no limit. Otherwise the package
				// fits only while fewer packages of that group are already promoted; for example,
				// a limit of 5 with 5 promoted stores 5 in invalidMaxCount.
				if (licenseGroup != null
						&& deliveryPackage != null
						&& licenseGroup.equals(LicenseUtil
								.getLicenseGroup(
										AdvancedTeamDelegationHelper
												.getPrimaryPackReference(
														deliveryPackage)
												.getLatestVersion(),
										deliveryPackage))) {
					if (license.getMaxTotalPackages() >= 0
							&& getPromotedPackageCount(licenseGroup) >= license
									.getMaxTotalPackages()) {
						invalidMaxCount = license.getMaxTotalPackages();
					} else {
						validPackCount = true;
					}
				}

				// check if we have enablement for the package
				for (Iterator iterator2 = license.getEnablements().iterator(); iterator2
						.hasNext();) {
					// Every enablement is scanned. A server enablement sets validEnablement, and a
					// pack enablement naming the primary pack can satisfy the pack count if the
					// limit allows, which ends this inner loop.
					LicenseEnablement enablement = (LicenseEnablement) iterator2
							.next();
					if (enablement instanceof LicenseServerEnablement) {
						validEnablement = true;
					}
					// Checked only while the pack count is still unmet, so a grouped licence that
					// already allowed the package is not counted again.
					if (!validPackCount
							&& deliveryPackage != null
							&& enablement instanceof LicensePackEnablement) {
						if (hasValidEnablement(deliveryPackage,
								(LicensePackEnablement) enablement)) {
							if (license.getMaxTotalPackages() >= 0
									&& getPromotedPackageCount(licenseGroup) >= license
											.getMaxTotalPackages()) {
								invalidMaxCount = license
										.getMaxTotalPackages();
							} else {
								validPackCount = true;
								break;
							}
						}
					}
				}
			}

			// Deleted objects skip the error even when a flag is false, so a deletion can be
			// promoted without enablement.
			if (!validEnablement || !validPackCount) {
				// It is possible that no server enablement has been
				// applied when modelObject is a deleted package.
				if (!modelObject.isDeleted()) {
					String message;
					// Message priority: a missing server enablement comes first, then a reached
					// limit with its number; otherwise the pack has no matching enablement and its
					// primary pack title is shown.
					if (!validEnablement) {
						message = getDashboard()
								.getConfiguration()
								.get(OutgoingChangesKeys.PENDING_PROMOTION_PROMOTE_INVALID_SERVER_ENABLEMENT);
					} else if (invalidMaxCount >= 0) {
						message = MessageFormat
								.format(getDashboard()
										.getConfiguration()
										.get(OutgoingChangesKeys.PENDING_PROMOTION_PROMOTE_INVALID_TOO_MANY_PACKAGES),
										new Object[] { new Integer(
												invalidMaxCount) });
					} else {
						message = MessageFormat
								.format(getDashboard()
										.getConfiguration()
										.get(OutgoingChangesKeys.PENDING_PROMOTION_PROMOTE_INVALID_PACK_ENABLEMENT),
										new Object[] { deliveryPackage
												.getPrimaryPackReference()
												.getBranding().getTitle() });
					}

					String title = getDashboard()
							.getConfiguration()
							.get(OutgoingChangesKeys.PENDING_PROMOTION_PROMOTE_INVALID_ENABLEMENT_TITLE);
					// Error dialog that also carries a link for requesting a licence; the press
					// ends once the dialog closes.
					TransMessageDialog dialog = new LicenseNotValidDialog(
							new TransDialogBrandingProvider(getDashboard()
									.getBranding(), getDashboard()),
							promoteButton.getShell(), title, message);
					dialog.open();
					return;
				}
			}

			// True only for a non-null delivery package, because instanceof is false for null.
			// Other objects take the else branch and never build installers.
			if (deliveryPackage instanceof DeliveryPackage) {
				// The mode decides what the comment dialog offers and, below, whether installers
				// are built.
				BuildInstallersMode buildMode = getBuildMode(deliveryPackage);
				TransDialogBrandingProvider brandingProvider = new TransDialogBrandingProvider(
						getDashboard().getBranding(), getDashboard());
				IConfigurationContext configuration = getDashboard()
						.getConfiguration();
				String commitTitle = configuration
						.get(OutgoingChangesKeys.PROMOTE_CHANGES_COMMIT_TITLE);
				String commitMessage = configuration
						.get(OutgoingChangesKeys.PROMOTE_CHANGES_COMMIT_MESSAGE);
				CommentWithHistoryInputDialog dialog = new CommentWithHistoryInputDialog(
						brandingProvider, promoteButton.getShell(),
						commitTitle, commitMessage, null,
						new CommitCommentValidator(), modelObject,
						getDashboard(), buildMode,
						CommentWithHistoryInputDialog.CommentDialogMode.PROMOTE,
						deliveryPackage);
				boolean buildInstallers;
				// Cancel schedules nothing. On OK the mode maps to the flag: NO_BUILD gives false,
				// FORCE_BUILD gives true, and PROMPT_FOR_BUILD uses the user's choice in the
				// dialog.
				if (dialog.open() == InputDialog.OK) {
					switch (buildMode) {
					case NO_BUILD:
						buildInstallers = false;
						break;

					case FORCE_BUILD:
						buildInstallers = true;
						break;

					case PROMPT_FOR_BUILD:
						buildInstallers = dialog.shouldBuildInstallers();
						break;

					default:
						buildInstallers = false;
						break;
					}

					// The promotion itself runs as a background job with the entered comment.
					new PromoteJob(modelObject, dialog.getValue(),
							getDashboard(), buildInstallers).schedule();
				}
			} else {

				// Same comment dialog, but building is turned off and the package argument is
				// null.
				TransDialogBrandingProvider brandingProvider = new TransDialogBrandingProvider(
						getDashboard().getBranding(), getDashboard());
				IConfigurationContext configuration = getDashboard()
						.getConfiguration();
				String commitTitle = configuration
						.get(OutgoingChangesKeys.PROMOTE_CHANGES_COMMIT_TITLE);
				String commitMessage = configuration
						.get(OutgoingChangesKeys.PROMOTE_CHANGES_COMMIT_MESSAGE);
				CommentWithHistoryInputDialog dialog = new CommentWithHistoryInputDialog(
						brandingProvider, promoteButton.getShell(),
						commitTitle, commitMessage, null,
						new CommitCommentValidator(), modelObject,
						getDashboard(), BuildInstallersMode.NO_BUILD,
						CommentWithHistoryInputDialog.CommentDialogMode.PROMOTE,
						deliveryPackage);
				if (dialog.open() == InputDialog.OK) {
					new PromoteJob(modelObject, dialog.getValue(),
							getDashboard(), false).schedule();
				}

			}
		}

		/**
		 * Counts promoted packages in the given licence group. Entries are removed through the
		 * iterator when they are deleted, lack a primary pack or a latest version, or belong to
		 * another group, and the remaining size is returned. For example, 4 promoted packages, one
		 * deleted and one in another group, give 2.
		 */
		@SuppressWarnings("rawtypes")
		private int getPromotedPackageCount(String licenseGroup) {
			SortedSet promotedPackages = AdminConsoleRoot.getRoot()
					.getPackages(AdminConsoleRoot.VersionedModelObjectFilter.PROMOTED);

			for (Iterator iterator = promotedPackages.iterator(); iterator
					.hasNext();) {
				DeliveryPackage dp = (DeliveryPackage) iterator.next();
				// remove packages that do not belong to our license group
				SoftwarePack primaryPackReference = AdvancedTeamDelegationHelper
						.getPrimaryPackReference(dp);
				if (dp.isDeleted()
						|| primaryPackReference == null
						|| primaryPackReference.getLatestVersion() == null
						|| !licenseGroup.equals(LicenseUtil.getLicenseGroup(
								primaryPackReference.getLatestVersion(), dp))) {
					iterator.remove();
				}
			}

			return promotedPackages.size();
		}

		/**
		 * Compares the enablement id with the id of the package's primary pack.
		 */
		private boolean hasValidEnablement(DeliveryPackage deliveryPackage,
				LicensePackEnablement enablement) {
			SoftwarePack primaryPackReference = AdvancedTeamDelegationHelper
					.getPrimaryPackReference(deliveryPackage);

			return enablement.getId().equals(primaryPackReference.getId());
		}

		/**
		 * Chooses how installers are handled, checking in this order: deleted package, pack marked
		 * as not supporting builds, principal-package delegation rules, version below 1.0.0, then
		 * earlier promotions.
		 */
		private BuildInstallersMode getBuildMode(
				DeliveryPackage deliveryPackage) {
			// if the package is deleted, it doesn't make sense
			// to build an installer for it
			if (deliveryPackage.isDeleted())
				return BuildInstallersMode.NO_BUILD;

			// if package does not support building, installers
			// shouldn't be built
			SoftwarePack softwarePack = AdminConsoleRoot.getRoot()
					.getPackByID(
							AdvancedTeamDelegationHelper.getPrimaryPack(
									deliveryPackage).getId());
			// Only the exact string "false" turns building off; a missing parameter leaves it on.
			if (softwarePack != null
					&& "false".equals(softwarePack.getLatestVersion() //$NON-NLS-1$
							.getParameter("package.supports.build"))) { //$NON-NLS-1$
				return BuildInstallersMode.NO_BUILD;
			}

			// Version of the package's versioned content, compared with 1.0.0; for example, 0.9.0
			// compares lower and forces a build.
			Version version = Version
					.parseVersion(((IVersionedContentProvider) deliveryPackage
							.getContentProvider()).getVCVersion());
			Version preMinorVersion = Version.parseVersion("1.0.0"); //$NON-NLS-1$

			// the primary pack may not be needed so don't build it
			if (AdminConsoleRoot.getRoot().isPrincipalPackage(
					deliveryPackage.getId())) {
				// For a principal package, the delegation policy is looked up again by id from the
				// root.
				PrincipalPackage principalPackage = AdminConsoleRoot.getRoot()
						.getPrincipalPackage(deliveryPackage.getId());
				DelegationPolicy originalPolicy = AdminConsoleRoot.getRoot()
						.getDelegationPolicy(
								principalPackage.getDelegationPolicy().getId());
				// When secondary packages are promoted too, versions below 1.0.0 force a build,
				// and any active secondary package lets the user choose. For example, version
				// 1.2.0 with two active secondary packages gives PROMPT_FOR_BUILD.
				if (originalPolicy.hasPromoteSecondaryPackages()) {
					if (version.compareTo(preMinorVersion) < 0) {
						return BuildInstallersMode.FORCE_BUILD;
					}

					SortedSet secondaryPackages = AdminConsoleRoot.getRoot()
							.getSecondaryPackagesFor(
									principalPackage.getId(),
									AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
					if (secondaryPackages.size() > 0) {
						return BuildInstallersMode.PROMPT_FOR_BUILD;
					}
				}
				// With no secondary package to prompt for, a policy that does not install the
				// primary pack builds nothing.
				if (!originalPolicy.hasInstallPrimaryPackage()) {
					return BuildInstallersMode.NO_BUILD;
				}
			}

			if (version.compareTo(preMinorVersion) < 0) {
				// packages below version 1.0.0 always get installers built
				return BuildInstallersMode.FORCE_BUILD;
			}

			// From 1.0.0 up, a build is forced unless an earlier promotion of this package already
			// built installers, in which case the user is asked.
			BuildInstallersMode defaultMode = BuildInstallersMode.FORCE_BUILD;
			SortedSet promotions = AdminConsoleRoot.getRoot()
					.getPackagePromotions(deliveryPackage);
			for (Iterator iterator = promotions.iterator(); iterator.hasNext();) {
				PackagePromotion promotion = (PackagePromotion) iterator.next();
				if (promotion.isInstallersBuilt()) {
					defaultMode = BuildInstallersMode.PROMPT_FOR_BUILD;
					break;
				}
			}
			return defaultMode;
		}

		/**
		 * Checks that the components a package would deliver are licensed and available on its
		 * allowed platforms, and returns true when nothing is wrong. Only packages whose primary
		 * pack id has a certain prefix and whose latest version is unified are checked; all others
		 * pass at once. Any problem opens an error dialog, and the user's choice there decides
		 * whether promotion continues.
		 */
		@SuppressWarnings("synthetic-access")
		private boolean validateDeliveryPackageLicenses(
				DeliveryPackage deliveryPackage) {

			if (!AdvancedTeamDelegationHelper.getPrimaryPack(deliveryPackage)
					.getId().startsWith("myeclipse")) //$NON-NLS-1$
				return true;

			SoftwarePackVersion myeclipseVersion = AdvancedTeamDelegationHelper
					.getPrimaryPackReference(deliveryPackage).getLatestVersion();

			if (!MyEclipsePackVersionUtil.isUnified(myeclipseVersion))
				return true;

			// Finds the current copy of the package's access policy by id among active or
			// delete-pending policies. It stays null when the package has no access policy or no
			// match exists.
			SortedSet activeAccessPolicies = AdminConsoleRoot.getRoot()
					.getAccessPolicies(
							AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT);
			DeliveryPackagePolicies dpPolicies = deliveryPackage.getPolicies();
			AccessPolicy accessPolicyX = null;
			if (dpPolicies.getAccessPolicy() != null) {
				for (Iterator iii = activeAccessPolicies.iterator(); iii
						.hasNext();) {
					AccessPolicy ap = (AccessPolicy) iii.next();
					if (ap.getId().equals(dpPolicies.getAccessPolicy().getId())) {
						accessPolicyX = ap;
						break;
					}
				}
			}

			// Same lookup, done for the environmental policy.
			SortedSet activeEnvPolicies = AdminConsoleRoot.getRoot()
					.getEnvironmentalPolicies(
							AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT);
			EnvironmentalPolicy envPolicyX = null;
			if (dpPolicies.getEnvironmentalPolicy() != null) {
				for (Iterator eii = activeEnvPolicies.iterator(); eii
						.hasNext();) {
					EnvironmentalPolicy ep = (EnvironmentalPolicy) eii.next();
					if (ep.getId().equals(
							dpPolicies.getEnvironmentalPolicy().getId())) {
						envPolicyX = ep;
						break;
					}
				}
			}

			// Platforms the access policy allows: all three when it has no OS restriction,
			// otherwise only the flagged ones. With no access policy the list stays empty and the
			// platform check is skipped.
			ArrayList availableOSs = new ArrayList();
			if (accessPolicyX != null) {
				AccessPolicyRestrictOS accessRestrictOS = accessPolicyX
						.getRestrictOS();
				if (accessRestrictOS == null) {
					availableOSs.add("linux"); //$NON-NLS-1$
					availableOSs.add("win32"); //$NON-NLS-1$
					availableOSs.add("macosx"); //$NON-NLS-1$
				} else {
					if (accessRestrictOS.hasLinux()) {
						availableOSs.add("linux"); //$NON-NLS-1$
					}
					if (accessRestrictOS.hasWindows()) {
						availableOSs.add("win32"); //$NON-NLS-1$
					}
					if (accessRestrictOS.hasMac()) {
						availableOSs.add("macosx"); //$NON-NLS-1$
					}
				}
			}

			SortedSet primaryPackComps = null;
			if (AdvancedTeamDelegationHelper.getPrimaryPack(deliveryPackage)
					.getRequirements() != null) {
				primaryPackComps = AdvancedTeamDelegationHelper
						.getPrimaryPack(deliveryPackage).getRequirements()
						.getComponents();
			}
			ArrayList blockedComponents = new ArrayList();
			ArrayList excludedPlatformComponents = new ArrayList();
			// Each required component of the primary pack is looked up in its latest version;
			// components missing there or without filters are skipped. An unlicensed component is
			// blocked, and one unavailable on an allowed platform is excluded.
			if (primaryPackComps != null && !primaryPackComps.isEmpty()) {
				for (@SuppressWarnings("rawtypes")
				Iterator iter = primaryPackComps.iterator(); iter.hasNext();) {
					IDValue packRef = (IDValue) iter.next();
					SoftwarePackVersionComponent packComp = myeclipseVersion
							.getComponentByID(packRef.getId());
					if (packComp == null) {
						continue;
					}
					if (packComp.getFilters() == null) {
						continue;
					}

					if (!MyEclipsePackVersionUtil.isComponentLicensedFor(
							packComp, deliveryPackage)) {
						blockedComponents.add(packComp);
					}

					if (!availableOSs.isEmpty()) {
						for (Iterator aos = availableOSs.iterator(); aos
								.hasNext();) {
							String os = (String) aos.next();
							if (!MyEclipsePackVersionUtil
									.isComponentAvailableForTargetPlatform(
											packComp, os)) {
								// Added once per failing platform, so a component that fails on
								// two platforms appears twice in this list.
								excludedPlatformComponents.add(packComp);
							}
						}
					}
				}
			}

			SortedSet extraComps = null;
			// Extra components from the environmental policy get the same checks, skipping any
			// already listed as blocked or excluded.
			if (envPolicyX != null
					&& envPolicyX.getExtraComponents() != null) {
				extraComps = envPolicyX.getExtraComponents();
				for (Iterator xii = extraComps.iterator(); xii.hasNext();) {
					EnvironmentalPolicyComponent xRef = (EnvironmentalPolicyComponent) xii
							.next();
					SoftwarePackVersionComponent packComp = myeclipseVersion
							.getComponentByID(xRef.getId());
					if (packComp != null) {
						if (blockedComponents.contains(packComp)
								|| excludedPlatformComponents
										.contains(packComp)) {
							// it's already there
							continue;
						}

						if (!MyEclipsePackVersionUtil.isComponentLicensedFor(
								packComp, deliveryPackage)) {
							blockedComponents.add(packComp);
						}
						if (!availableOSs.isEmpty()) {
							for (Iterator aos = availableOSs.iterator(); aos
									.hasNext();) {
								String os = (String) aos.next();
								if (!MyEclipsePackVersionUtil
										.isComponentAvailableForTargetPlatform(
												packComp, os)) {
									excludedPlatformComponents.add(packComp);
								}
							}
						}
					}
				}
			}

			IAdminDashboard dashboard = getDashboard();
			TransDialogBrandingProvider brandingProvider = new TransDialogBrandingProvider(
					dashboard.getBranding(), dashboard);
			// The dialog's title comes from selectedChange, not from the package argument.
			String packageTitle = ((TitledVisualizationDecorator) selectedChange
					.getModelObject().getDecorator(
							TitledVisualizationDecorator.class, dashboard))
					.getTitle();

			// Errors go into a sorted set, so they follow ComponentError's ordering.
			SortedSet errors = new TreeSet();
			boolean needCancel = false;

			if (!blockedComponents.isEmpty()) {
				// Blocked components mark the dialog as needing a cancel option; exclusions alone
				// do not.
				needCancel = true;
				for (Iterator iter = blockedComponents.iterator(); iter
						.hasNext();) {
					SoftwarePackVersionComponent packComp = (SoftwarePackVersionComponent) iter
							.next();
					errors.add(new ComponentError(
							ComponentError.BLOCK_PROMOTE_ERROR, packComp
									.getBranding().getTitle(), packComp
									.getFilters().getBlockPromoteFilter()
									.getMessage()));
				}
			}
			if (!excludedPlatformComponents.isEmpty()) {
				for (Iterator iter = excludedPlatformComponents.iterator(); iter
						.hasNext();) {
					SoftwarePackVersionComponent packComp = (SoftwarePackVersionComponent) iter
							.next();
					errors.add(new ComponentError(
							ComponentError.EXCLUSION_ERROR, packComp
									.getBranding().getTitle(), packComp
									.getFilters()
									.getExcludeFromPlatformFilter()
									.getMessage()));
				}
			}

			// With no blocked or excluded component, promotion continues without showing a dialog.
			if (excludedPlatformComponents.isEmpty()
					&& blockedComponents.isEmpty()) {
				return true;
			}

			ComponentsPromotionErrorDialog dialog = new ComponentsPromotionErrorDialog(
					brandingProvider, promoteButton.getShell(), needCancel,
					packageTitle, errors);
			dialog.open();

			// The result is the choice the user made in the dialog.
			return dialog.isContinuePromotion();
		}

		/**
		 * Rejects empty or whitespace-only comments with a message; returning null means the
		 * comment is valid.
		 */
		private class CommitCommentValidator implements IInputValidator {

			public String isValid(String newText) {
				if (newText.trim().length() == 0)
					return "A comment must be provided"; //$NON-NLS-1$
				return null;
			}

		}
	}

	/**
	 * Opens a browser on a licence request page, passing the host and port of the configured
	 * control server URI as query parameters. A null URI returns early, and any exception is
	 * caught, so the click then does nothing.
	 */
	private final class RequestLicenseListener extends SelectionAdapter {
		@SuppressWarnings("hiding") 
		public void widgetSelected(SelectionEvent arg0) {
			try {
				URI ls_uri = org.eclipse.core.runtime.URIUtil
						.fromString(getDashboard().getConfiguration()
								.get(AdminConsoleKeys.CONTROL_SERVER_URI));
				if (ls_uri == null)
					return;

				String url = "http://licensing.example/sdc/request-license.php?host=" + ls_uri.getHost() + "&port=" + ls_uri.getPort(); //$NON-NLS-1$ //$NON-NLS-2$
				URL uri = new URL(url);
				BrowserServices.openURL(uri);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Error dialog using the button labels for an ERROR dialog, with default button index 0, plus
	 * a right-aligned hyperlink that opens the licence request page.
	 */
	private final class LicenseNotValidDialog extends TransMessageDialog {

		public LicenseNotValidDialog(
				ITransDialogBrandingProvider brandingProvider, Shell parent,
				String dialogTitle, String dialogMessage) {
			super(brandingProvider, parent, dialogTitle, dialogMessage,
					MessageDialog.ERROR, getButtonLabels(brandingProvider,
							MessageDialog.ERROR), 0);
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			// The cast requires the superclass to build its dialog area as a TransComposite; the
			// link spans two columns of that area's grid.
			TransComposite comp = (TransComposite) super
					.createDialogArea(parent);
			TransHyperlink link = new TransHyperlink(
					"getlicense", getBranding(), comp); //$NON-NLS-1$
			link.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
					false, 2, 1));
			link.setText("Request a license"); //$NON-NLS-1$
			link.addSelectionListener(new RequestLicenseListener());
			return comp;
		}
	}
}
