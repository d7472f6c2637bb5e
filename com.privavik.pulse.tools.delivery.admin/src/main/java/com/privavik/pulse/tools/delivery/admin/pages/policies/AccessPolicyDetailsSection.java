/*
 * Drives the details panel for the access policy selected in a master list of policies. The
 * constructor subscribes to the master's selection, and selectionChanged hands the chosen
 * AccessPolicy to the base section. doCreateControls builds a title field and a vertical folder of
 * four tab objects, and modelChanged refills every tab from the current policy before re-checking
 * errors. Each editable control is registered with an IApplyModelChanges object that writes its
 * value into the policy; a null result from apply means nothing was changed. Validation state is
 * kept in the policy's PendingErrors decorator, keyed by four string constants, and
 * setGroupErrorMessage turns that map into the group's error banner. Background images dropped or
 * browsed in go through saveImage, which accepts only 600x400 images and stores them in the
 * policy's versioned content.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.common.widgets.ui.ImageServices;
import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransAccessControl;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransCheckboxTableViewer;
import com.privavik.pulse.client.trans.ui.TransCompatibility;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransHeaderWithActions;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransTabVerticalFolder;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.CancellableOutputStream;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.JetBrainsPackVersionUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicyRestrictOS;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.PoliciesReadOnlyAccessControl;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.AbstractApplyModelChangesOnDrop;
import com.privavik.pulse.tools.delivery.admin.pages.BrowseImageAction;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.CommitError;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.DropTargetCanvas;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsKeys;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PendingErrors;
import com.privavik.pulse2.common.util.BinarySignatureService;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.URLTransfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Base section typed to AccessPolicy; it also listens directly to the master viewer's selection so
 * that picking a row switches the edited policy.
 */
public class AccessPolicyDetailsSection extends
        ConsoleVersionedModelObjectSection<AccessPolicy> implements
        ISelectionChangedListener {

	/**
	 * Relative location inside the policy's versioned content where saveImage writes the
	 * background, and the same string is stored on the policy as its background image path.
	 */
	private static final String backgroundRelativePath = "resources/background.png"; //$NON-NLS-1$

	/**
	 * Suffixes accepted by isValidImageFile, including the leading dot; they are compared without
	 * regard to case, so ".PNG" matches ".png".
	 */
	private static final String[] extensions = new String[] {
	        ".jpeg", ".jpg", ".png", ".gif", ".bmp", ".gif" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	};

	/**
	 * Supplies branding, configured texts, images and the toolkit for every control built here and
	 * in the tab classes.
	 */
	private IAdminDashboard dashboard;

	/**
	 * Root control of the section and the background contributor of nearly every child; it is null
	 * until doCreateControls runs.
	 */
	private TransGroup group;
	private TransText titleText;

	/**
	 * The three packaging toggles are created in PackagingTab.createContents; validateInstallers
	 * and the installer apply classes read all three together.
	 */
	private TransToggleWithDetails portalToggle;
	private TransToggleWithDetails onlineInstallerToggle;
	private TransToggleWithDetails offlineInstallerToggle;
	/**
	 * Created in AvailabilityTab.createContents; its selection together with the OS check states
	 * decides the OS restriction error.
	 */
	private TransToggleWithDetails restrictOSToggle;
	/**
	 * Holds the strings "linux", "macosx" and "win32"; the check state of each maps to one flag of
	 * AccessPolicyRestrictOS.
	 */
	private TransCheckboxTableViewer osCheckTableViewer;

	/**
	 * The master section's viewer, refreshed after edits that change values the list may display.
	 */
	private TransTableViewer policiesViewer;

	/**
	 * Kept as a field because checkErrors re-applies it outside the modify listener when a
	 * restored title turns out to be valid.
	 */
	private ApplyTitleChange applyTitleChange;

	/**
	 * Single decoration on the title field, shown by validateName for both the missing-title and
	 * the non-unique-title error.
	 */
	private ControlDecoration titleError;

	private TransToggleWithDetails showOnHomePageToggle;
	private TransToggleWithDetails showOnGroupPageToggle;

	/**
	 * Filled by populateTabs; modelChanged walks it in order to refill each tab.
	 */
	private IGroupTab[] groupTabs;

	public TransText companyNameText;
	public TransText welcomeTitle;
	public TransText welcomeMessage;
	public TransText licenseText;
	private TransText copyrightText;
	public TransText shortcutPath;
	public DropTargetCanvas target;
	public BrowseImageAction<AccessPolicy> browse;
	public TransHeaderWithActions installerBackgroundHeader;
	/**
	 * Read-only combo whose input is InstallerOptimization.values(); the selection is stored as
	 * the presence or absence of the CPU flag.
	 */
	protected ComboViewer installationOptimization;
	/**
	 * Warning icon in the right branding column; its visibility follows whether the admin root
	 * holds the pack family checked in createJetbrainsWarning.
	 */
	private TransLabel jetbrainsWarning;

	// Pending error keys
	private static final String ACCESS_POLICY_TITLE_MISSING = "access.policy.title.missing"; //$NON-NLS-1$
	/**
	 * Stored with the rejected title as error data, so checkErrors can put that text back into the
	 * field.
	 */
	private static final String ACCESS_POLICY_TITLE_NOT_UNIQUE = "access.policy.title.not.unique"; //$NON-NLS-1$
	private static final String ACCESS_POLICY_OS_RESTRICTION_MISSING = "access.policy.os.restriction.missing"; //$NON-NLS-1$
	/**
	 * Added when none of the portal, online and offline toggles is selected.
	 */
	private static final String ACCESS_POLICY_NO_INSTALLERS_TO_BUILD = "access.policy.no.installers.to.build"; //$NON-NLS-1$

	/**
	 * Shows at most one banner message: nothing when the policy has no pending errors, the generic
	 * multiple-errors text when it has two or more, otherwise the text for the single key present.
	 * A single key not handled below hides the banner. For example, a map holding both the
	 * missing-title and the OS restriction keys has size 2, so the generic text is shown.
	 */
	public void setGroupErrorMessage() {
		// The decorator is looked up on the current policy, so a policy must be set before any of
		// the validation methods run.
		PendingErrors decorator = getModelObject()
		        .getDecorator(PendingErrors.class, getModelObject());
		Map<String, CommitError> errors = decorator.getErrors();
		if (errors.size() == 0) {
			group.hideErrorMessage();
		} else if (errors.size() > 1) {
			group.setErrorMessage(getDashboard().getConfiguration().get(
			        AdminConsoleKeys.COMMON_GROUP_MULTIPLE_ERRORS));

		} else if (errors.containsKey(ACCESS_POLICY_TITLE_MISSING)) {
			group.setErrorMessage(getDashboard().getConfiguration().get(
			        AccessPoliciesKeys.TITLE_REQUIRED_GROUP_ERROR));
		} else if (errors.containsKey(ACCESS_POLICY_TITLE_NOT_UNIQUE)) {
			group.setErrorMessage(getDashboard().getConfiguration().get(
			        AccessPoliciesKeys.TITLE_NOT_UNIQUE_GROUP_ERROR));
		} else if (errors.containsKey(ACCESS_POLICY_OS_RESTRICTION_MISSING)) {
			group.setErrorMessage(getDashboard().getConfiguration().get(
			        AccessPoliciesKeys.OS_RESTRICTION_GROUP_ERROR));
		} else if (errors.containsKey(ACCESS_POLICY_OS_RESTRICTION_MISSING)) {
			group.setErrorMessage(getDashboard().getConfiguration().get(
			        AccessPoliciesKeys.OS_RESTRICTION_GROUP_ERROR));
		} else if (errors.containsKey(ACCESS_POLICY_NO_INSTALLERS_TO_BUILD)) {
			group.setErrorMessage(getDashboard().getConfiguration().get(
			        AccessPoliciesKeys.NO_INSTALLERS_ERROR));
		} else {
			group.hideErrorMessage();
		}
	}

	/**
	 * Registers for selection from the master section; when that section is an
	 * AccessPoliciesMasterSection, this instance is also passed to it as the pack load listener.
	 */
	public AccessPolicyDetailsSection(IAdminDashboard dashboard,
	        PoliciesMasterSection policies) {
		super(dashboard);
		this.dashboard = dashboard;
		policies.addSelectionChangedListener(this);
		this.policiesViewer = policies.getPoliciesViewer();

		if (policies instanceof AccessPoliciesMasterSection) {
			((AccessPoliciesMasterSection) policies)
			        .setPackLoadListener(this);
		}
	}

	/**
	 * Returns the group built by doCreateControls, or null before the controls exist.
	 */
	public Control getControl() {
		return group;
	}

	/**
	 * An empty selection is ignored, so the panel keeps showing the last policy; with several rows
	 * selected only the first is edited.
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		IStructuredSelection selection = (IStructuredSelection) event
		        .getSelection();
		if (selection.isEmpty()) {
			return;
		}

		// The cast relies on the master viewer holding only AccessPolicy elements.
		setModelObject((AccessPolicy) selection.getFirstElement());
	}

	/**
	 * Builds the group first because every later control uses it as parent or background
	 * contributor; the title row sits above the tab folder, which spans both grid columns.
	 */
	@Override
	protected Control doCreateControls(Composite composite) {
		ITransBrandingProvider branding = dashboard.getBranding();

		group = new TransGroup("policiesgroup", branding, composite); //$NON-NLS-1$
		// Read-only access control for the group; PackagingTab later fetches access control from a
		// descendant composite through findAccessControl.
		group.setAccessControl(new PoliciesReadOnlyAccessControl());
		GridLayout gridLayout = GridLayoutUtil
		        .toNoMarginLayout(new GridLayout(2, true));
		gridLayout.verticalSpacing = 8;
		group.setLayout(gridLayout);
		// Spans three columns of the parent grid and grows in both directions.
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		group.setLayoutData(gd);
		group.setText(dashboard.getConfiguration().get(
		        AccessPoliciesKeys.DETAILS_GROUP));
		group.addAction(new DeliveryHelpAction(getDashboard(),
		        AdminHelpLink.access_selected_access_policy));

		{
			// Two-column strip above the folder: the title label and field on the left, the
			// warning icon on the right.
			TransComposite brandingComposite = new TransComposite("brandingcomp", //$NON-NLS-1$
			        branding, group);
			brandingComposite.setLayout(GridLayoutUtil.toNoMarginLayout(new GridLayout(
			        2, true)));
			brandingComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
			        false, 2, 1));
			brandingComposite.setBackgroundContributor(group);
			{
				TransComposite left = new TransComposite("brandingleft", //$NON-NLS-1$
				        branding, brandingComposite);
				GridLayout layout = GridLayoutUtil
				        .toLeftColumnLayout(new GridLayout(2, false));
				layout.marginBottom = 0;
				left.setLayout(layout);
				left
				        .setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				                true));
				left.setBackgroundContributor(group);

				TransLabel nameLabel = new TransLabel(branding, left);
				nameLabel.setBackgroundContributor(group);
				{
					GridData gridData = new GridData(SWT.FILL, SWT.CENTER,
					        false, false);
					gridData.widthHint = 48;

					nameLabel.setAlignment(SWT.CENTER);
					nameLabel.setLayoutData(gridData);
					nameLabel
					        .setText(dashboard.getConfiguration().get(
					                AccessPoliciesKeys.TITLE_LABEL));
				}

				// Single-line bordered field for the policy title, validated on every modification
				// through applyTitleChange.
				titleText = new TransText("AccessPolicyTitle", //$NON-NLS-1$
				        dashboard.getBranding(), left, SWT.BORDER
				                | SWT.SINGLE);

				{
					GridData gridData = new GridData(SWT.FILL, SWT.CENTER,
					        true, false);
					gridData.widthHint = 50;

					titleText.setLayoutData(gridData);
				}
				// Registered before the modify listener, so line breaks and tabs are already
				// replaced when the change is applied.
				titleText.addVerifyListener(new TitleVerifyListener());

				applyTitleChange = new ApplyTitleChange();
				// Each edit of the title runs ApplyTitleChange through the base section, which
				// validates and then sets the trimmed title.
				addApplyingModifyListener(titleText, applyTitleChange);

				// The decoration stays hidden until validateName finds an error.
				titleError = new ControlDecoration(titleText, SWT.LEFT | SWT.TOP);
				titleError.hide();
			}

			{
				TransComposite right = new TransComposite(
				        "brandingright", branding, brandingComposite); //$NON-NLS-1$
				GridLayout layout = GridLayoutUtil
				        .toRightColumnLayout(new GridLayout());
				layout.marginBottom = 0;
				right.setLayout(layout);
				right.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				        false));
				right.setBackgroundContributor(group);

				// The warning label is created here, and its initial visibility is set from the
				// admin root at build time.
				createJetbrainsWarning(right, branding);
			}
		}

		TransTabVerticalFolder folder = new TransTabVerticalFolder(
		        "accesspolicytab", branding, 24); //$NON-NLS-1$
		folder.setShowTopLine(true);
		folder.createControls(group);
		folder.setBackgroundContributor(group);
		// The folder spans both columns and takes the remaining height of the group.
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		folder.getControl().setLayoutData(data);

		// The tab objects are created here and kept in groupTabs, so populate can later be called
		// on each one.
		folder.setTabs(populateTabs());

		return group;
	}

	/**
	 * Creates the warning icon with its configured tooltip and crop enabled. It is made visible
	 * only when the admin root exists and holds the pack family given by INTELLIJ_FAMILY; if the
	 * root is null, the label keeps its default visibility.
	 */
	private void createJetbrainsWarning(TransComposite treeComposite,
	        ITransBrandingProvider branding) {
		jetbrainsWarning = new TransLabel(branding, treeComposite);
		jetbrainsWarning.setImage(dashboard.getImages().get(
		        AdminConsoleKeys.NOTIFICATION_WARNING_IMAGE));
		jetbrainsWarning.setToolTipText(dashboard.getConfiguration().get(
		        PoliciesKeys.JETBRAINS_WARNING_MESSAGE));
		GridData gdata = new GridData(SWT.TRAIL, SWT.BOTTOM, true, false);
		jetbrainsWarning.setLayoutData(gdata);
		jetbrainsWarning.setCropEnabled(true);
		if (AdminConsoleRoot.getRoot() != null) {
			jetbrainsWarning.setVisible(AdminConsoleRoot.getRoot()
			        .getPackFamilyByID(
			                JetBrainsPackVersionUtil.INTELLIJ_FAMILY) != null);
		}
	}

	/**
	 * Fixes the four tabs in the order availability, packaging, branding, license and stores them
	 * for modelChanged.
	 */
	private TransTabVerticalFolder.ITransTab[] populateTabs() {
		groupTabs = new IGroupTab[] {
		        new AvailabilityTab(), new PackagingTab(), new BrandingTab(),
		        new LicenseTab()
		};

		return groupTabs;

	}

	/**
	 * Reacts only to updated objects that are AccessPolicy instances with the same id as the shown
	 * policy; other model objects are ignored. Each matching entry triggers a full modelChanged,
	 * so an array listing the policy twice refreshes twice.
	 */
	@Override
	protected void modelUpdated(ModelObject... updatedModelObject) {
		AccessPolicy policy = getModelObject();
		for (ModelObject obj : updatedModelObject) {
			if (obj instanceof AccessPolicy
			        && (policy != null && ((AccessPolicy) obj).getId().equals(
			                policy.getId()))) {
				modelChanged();
			}
		}
	}

	/**
	 * Refreshes the whole panel from the current policy, which must be non-null because its title
	 * is read at once. The tabs are filled first and the layout recomputed; checkErrors then may
	 * overwrite fields with values held in pending errors, and validateRestrictOs re-checks the OS
	 * state that results.
	 */
	@Override
	protected void modelChanged() {
		AccessPolicy policy = getModelObject();
		titleText.setText(ensureNotNull(policy.getTitle()));
		for (IGroupTab groupTab : groupTabs) {
			groupTab.populate();
		}
		group.layout(true, true);
		checkErrors();
		validateRestrictOs();
	}

	/**
	 * Restores in the controls the invalid input that pending errors describe, since the model
	 * never received it. A missing OS selection unchecks every OS, a missing title empties the
	 * title field, a non-unique title puts the rejected text back, and a missing installer turns
	 * all three packaging toggles off. The current title text is then validated again, and the
	 * banner is updated.
	 */
	public void checkErrors() {
		PendingErrors pendingError = getModelObject()
		        .getDecorator(PendingErrors.class, getModelObject());
		Map<String, CommitError> errors = pendingError.getErrors();

		if (errors.containsKey(ACCESS_POLICY_OS_RESTRICTION_MISSING)) {
			osCheckTableViewer.uncheckAllElements();
		}

		if (errors.containsKey(ACCESS_POLICY_TITLE_MISSING)) {
			titleText.setText(""); //$NON-NLS-1$
		}

		if (errors.containsKey(ACCESS_POLICY_TITLE_NOT_UNIQUE)) {
			CommitError error = errors.get(ACCESS_POLICY_TITLE_NOT_UNIQUE);
			// The error data is the title string validateName passed to addError; ensureNotNull
			// guards a null value.
			String nonUnique = ensureNotNull((String) error.getData());
			titleText.setText(ensureNotNull(nonUnique));
		}
		if (errors.containsKey(ACCESS_POLICY_NO_INSTALLERS_TO_BUILD)) {
			portalToggle.setSelected(false);
			offlineInstallerToggle.setSelected(false);
			onlineInstallerToggle.setSelected(false);
		}
		// Example: the model title is "A" and a pending non-unique error holds "B". The field now
		// shows "B", and if "B" has become unique since, validateName clears the error and,
		// because "B" differs from "A", the title change is applied to the model.
		if (validateName(getModelObject(), pendingError, titleText.getText())) {
			if (!titleText.getText().equals(getModelObject().getTitle()))
				applyChanges(applyTitleChange);
		}
		setGroupErrorMessage();
	}

	/**
	 * Requires at least one of the portal, online and offline toggles to be selected. On success
	 * it clears the error and the decorations of all three toggles; otherwise it records the error
	 * and shows the same message on each of them. The banner is refreshed in both cases, and the
	 * result tells callers whether to write the change.
	 */
	private boolean validateInstallers() {
		PendingErrors pendingError = getModelObject()
		        .getDecorator(PendingErrors.class, getModelObject());
		if (onlineInstallerToggle.getSelection()
		        || offlineInstallerToggle.getSelection()
		        || portalToggle.getSelection()) {
			pendingError.removeError(ACCESS_POLICY_NO_INSTALLERS_TO_BUILD);
			onlineInstallerToggle.getDecoration().hide();
			offlineInstallerToggle.getDecoration().hide();
			portalToggle.getDecoration().hide();
			setGroupErrorMessage();
			return true;
		}
		String message = getDashboard().getConfiguration().get(
		        AccessPoliciesKeys.NO_INSTALLERS_ERROR);
		pendingError.addError(ACCESS_POLICY_NO_INSTALLERS_TO_BUILD, message);
		showErrorDecoration(onlineInstallerToggle.getDecoration(), message);
		showErrorDecoration(offlineInstallerToggle.getDecoration(), message);
		showErrorDecoration(portalToggle.getDecoration(), message);
		setGroupErrorMessage();
		return false;
	}

	/**
	 * Reports an error only when the restriction toggle is on and no OS is checked; with the
	 * toggle off the check states are ignored and any earlier error is removed.
	 */
	private void validateRestrictOs() {
		PendingErrors pendingError = getModelObject()
		        .getDecorator(PendingErrors.class, getModelObject());
		if (restrictOSToggle.getSelection()
		        && osCheckTableViewer.getCheckedElements().length == 0) {
			pendingError
			        .addError(
			                ACCESS_POLICY_OS_RESTRICTION_MISSING,
			                dashboard.getConfiguration().get(
			                        AccessPoliciesKeys.ERROR_RESTRICT_OS_SELECTION_REQUIRED));
			showErrorDecoration(restrictOSToggle.getDecoration(), dashboard
			        .getConfiguration().get(
			                AccessPoliciesKeys.ERROR_RESTRICT_OS_SELECTION_REQUIRED));
		} else {
			restrictOSToggle.getDecoration().hide();
			pendingError.removeError(ACCESS_POLICY_OS_RESTRICTION_MISSING);
		}
		setGroupErrorMessage();
	}

	/**
	 * Used for every error decoration here, not only the title one, despite the parameter name; it
	 * sets the message and the standard JFace error image before showing it.
	 */
	private void showErrorDecoration(ControlDecoration titleError,
	        String message) {
		FieldDecorationRegistry reg = FieldDecorationRegistry.getDefault();
		FieldDecoration fieldDecoration = reg
		        .getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);
		Image errorImage = fieldDecoration.getImage();
		titleError.setDescriptionText(message);
		titleError.setImage(errorImage);

		titleError.show();
	}

	/**
	 * Checks the title in two steps: an empty title is reported as missing and returns at once,
	 * skipping the uniqueness check. A non-empty title must be unique among access policies
	 * according to the admin root, excluding the given policy itself; a clash stores the title as
	 * error data. Only a title passing both steps clears the not-unique error, hides the
	 * decoration and returns true.
	 */
	private boolean validateName(AccessPolicy policy,
	        PendingErrors pendingError, String title) {
		if (title.length() == 0) {
			String message = getDashboard().getConfiguration().get(
			        AccessPoliciesKeys.TITLE_REQUIRED_GROUP_ERROR);
			pendingError.addError(ACCESS_POLICY_TITLE_MISSING, message);
			showErrorDecoration(titleError, message);
			setGroupErrorMessage();
			return false;
		} else {
			pendingError.removeError(ACCESS_POLICY_TITLE_MISSING);
		}
		// AdminConsoleRoot.getRoot() is dereferenced here without a null check.
		if (!AdminConsoleRoot.getRoot().isAccessPolicyTitleUnique(title, policy)) {
			String message = getDashboard().getConfiguration().get(
			        AccessPoliciesKeys.TITLE_NOT_UNIQUE_GROUP_ERROR);
			pendingError.addError(ACCESS_POLICY_TITLE_NOT_UNIQUE, message, title);
			showErrorDecoration(titleError, message);
			setGroupErrorMessage();
			return false;
		}
		pendingError.removeError(ACCESS_POLICY_TITLE_NOT_UNIQUE);
		titleError.hide();
		return true;
	}

	/**
	 * Loads the stored background into the drop canvas as a 300x200 preview; a valid 600x400
	 * background is therefore shown at exactly half its size. Any read or scaling failure is
	 * logged and the canvas keeps whatever image it had. When the policy has no background path,
	 * the canvas is cleared.
	 */
	private void updateImage(AccessPolicy policy) {
		// The canvas is created by BrandingTab.createContents, so earlier calls return without
		// doing anything.
		if (target == null) {
			// in the process of creating the page
			return;
		}

		if (policy.getInstallerBackgroundImage() != null) {
			try {
				InputStream is = policy.getInstallerBackgroundImageStream();
				try {
					// The image stream is copied into memory because ImageServices.createScaled
					// takes a byte array.
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					try {
						StreamServices.copy(is, bytes);
						byte[] imgBytes = bytes.toByteArray();
						target.setImage(ImageServices.createScaled(imgBytes,
						        300, 200));
					} finally {
						bytes.close();
					}
				} finally {
					is.close();
				}
			} catch (Exception e) {
				DeliveryLog
				        .io()
				        .log(Level.WARNING,
				                "Can not get install background for delivery group", e); //$NON-NLS-1$
			}
		} else {
			target.setImage(null);
		}
	}

	/**
	 * Copies the incoming stream to a temporary file so the data can be read twice: once to check
	 * its size and once to upload it. An image that is not exactly 600x400 gets an error dialog,
	 * its temp file is deleted and false is returned. A valid image is written to
	 * backgroundRelativePath in the policy's content provider, after which the path and checksum
	 * are recorded on the policy. Any exception is logged, reported in a dialog and returns false.
	 */
	private boolean saveImage(InputStream imgStream) {
		try {
			File tmp = File.createTempFile("deliveryGroup", "back"); //$NON-NLS-1$ //$NON-NLS-2$
			boolean badImg = false;
			try {
				{
					FileOutputStream fos = new FileOutputStream(tmp);
					try {
						StreamServices.copy(imgStream, fos);
					} finally {
						fos.close();
					}
				}

				{
					FileInputStream fis = new FileInputStream(tmp);
					try {
						Point bounds = ImageServices
						        .getImageBoundsNoCaching(fis);
						// the background must be exactly 600x400
						if (bounds.x != 600 || bounds.y != 400) {
							badImg = true;
							TransMessageDialog
							        .openError(
							                new TransDialogBrandingProvider(
							                        getDashboard()
							                                .getBranding(),
							                        getDashboard()),
							                target.getShell(),
							                getDashboard()
							                        .getConfiguration()
							                        .get(DeliveryGroupKeys.INVALID_BG_TITLE),
							                getDashboard()
							                        .getConfiguration()
							                        .get(DeliveryGroupKeys.INVALID_BG_MSG));
						}
					} finally {
						fis.close();
					}
				}
			} catch (Exception e) {
				// The temp file is removed before the exception is passed on to the outer handler,
				// which logs it and shows the dialog.
				tmp.delete();
				throw e;
			} finally {
				// The caller's stream is closed here whether the checks pass or fail.
				imgStream.close();
			}

			if (badImg) {

				if (tmp.exists()) {
					tmp.delete();
				}
				return false;
			}

			{
				// The cast requires the policy's content provider to be an
				// IVersionedContentProvider.
				IVersionedContentProvider cp = (IVersionedContentProvider) getModelObject()
				        .getContentProvider();

				FileInputStream fis = new FileInputStream(tmp);
				try {
					CancellableOutputStream cos = cp.getOutputStream(backgroundRelativePath);
					try {
						StreamServices.copy(fis, cos);
						// The policy fields are set only after the copy has succeeded; the temp
						// file is still present at this point for the checksum.
						setBackgroundImageAndChecksum(backgroundRelativePath, tmp);
					} finally {
						cos.close();
					}
				} finally {
					fis.close();
					// The temp file is deleted on success and on failure alike once the upload
					// attempt is over.
					tmp.delete();
				}
			}

			return true;
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING,
			        "Unable to save the branding image on the server", //$NON-NLS-1$
			        e);
			TransMessageDialog
			        .openError(
			                new TransDialogBrandingProvider(getDashboard()
			                        .getBranding(), getDashboard()),
			                target.getShell(),
			                getDashboard()
			                        .getConfiguration()
			                        .get(PackageDetailsKeys.IMAGERY_CANT_SAVE_FILE_TITLE),
			                getDashboard()
			                        .getConfiguration()
			                        .get(PackageDetailsKeys.IMAGERY_CANT_SAVE_FILE_ERROR));
			return false;
		}
	}

	/**
	 * Takes the suffix from the last dot and compares it with the allowed extensions. Example:
	 * "Logo.PNG" yields ".PNG", which matches; "README" has no dot and fails; "shot." yields ".",
	 * which matches nothing.
	 */
	protected boolean isValidImageFile(String name) {
		int index = name.lastIndexOf('.');
		if (index == -1 || index == name.length()) {
			return false;
		}
		String toTest = name.substring(index);
		for (String ext : extensions) {
			if (toTest.equalsIgnoreCase(ext)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The path is always stored; the checksum is computed from the temp file and stored only when
	 * that calculation succeeds, otherwise the earlier checksum value is left on the policy.
	 */
	private void setBackgroundImageAndChecksum(String path, File tmp) {
		AccessPolicy policy = getModelObject();
		policy.setInstallerBackgroundImage(path);
		String checkSum = null;
		try {
			checkSum = BinarySignatureService.calculateBinarySignature(tmp);
		} catch (IOException e) {
			DeliveryLog
					.admin()
					.log(Level.WARNING,
							"Couldn't calculate the Background Image Checksum", e); //$NON-NLS-1$
		}
		if (checkSum != null)
			policy.setInstallerBackgroundImageChecksum(checkSum);
	}

	/**
	 * Posts the visibility update to the display thread with asyncExec, so it can be called from
	 * any thread; it needs getControl() to be non-null, meaning the controls must already exist.
	 */
	public void updateJetbrainsWarning() {
		Display display = getControl().getDisplay();
		if (display != null && !display.isDisposed()) {
			display.asyncExec(new UpdateJetbrainsWarningRunnable());
		}
	}

	/**
	 * Trims the field text and validates it; an invalid title returns null and leaves the policy's
	 * title unchanged. A valid one is stored, the master list is refreshed to show it, and the
	 * banner is updated.
	 */
	private final class ApplyTitleChange implements
	        IApplyModelChanges<AccessPolicy> {
		public ModelObject[] apply(AccessPolicy policy) {
			PendingErrors pendingError = getModelObject()
			        .getDecorator(PendingErrors.class, getModelObject());
			String title = titleText.getText().trim();
			if (!validateName(policy, pendingError, title)) return null;
			policy.setTitle(title);
			policiesViewer.refresh();
			setGroupErrorMessage();
			return new ModelObject[] {
				policy
			};
		}
	}

	/**
	 * A FlagValue marks a packaging option as on and null marks it off. When the installers error
	 * was pending before this change, the other two flags are also written from their toggles,
	 * because toggle changes were rejected while the error stood. Example: the model has only the
	 * portal on and the user turns it off, so that change is rejected. When the user then turns
	 * online on, online is stored and portal is written as off.
	 */
	private final class ApplyAvailableOnPortalChange implements
	        IApplyModelChanges<AccessPolicy> {
		public ModelObject[] apply(AccessPolicy accessPolicy) {
			// Read before validateInstallers, because that call removes the error key once the
			// selection is valid.
			boolean hadError = hasInstallersError();
			boolean isValid = validateInstallers();
			if (!isValid) return null;
			accessPolicy.setAvailableOnPortal(portalToggle.getSelection() ? new FlagValue()
			        : null);
			if (hadError) {
				accessPolicy.setOnlineInstaller(onlineInstallerToggle
				        .getSelection() ? new FlagValue() : null);
				accessPolicy.setOfflineInstaller(offlineInstallerToggle
				        .getSelection() ? new FlagValue() : null);
			}
			return new ModelObject[] {
				accessPolicy
			};
		}
	}

	/**
	 * Same rule as the portal change, with the online toggle as the one written unconditionally.
	 */
	private final class ApplyOnlineInstallerChange implements
	        IApplyModelChanges<AccessPolicy> {
		public ModelObject[] apply(AccessPolicy accessPolicy) {
			boolean hadError = hasInstallersError();
			boolean isValid = validateInstallers();
			if (!isValid) return null;
			accessPolicy.setOnlineInstaller(onlineInstallerToggle
			        .getSelection() ? new FlagValue() : null);
			if (hadError) {
				accessPolicy.setOfflineInstaller(offlineInstallerToggle
				        .getSelection() ? new FlagValue() : null);
				accessPolicy.setAvailableOnPortal(portalToggle.getSelection() ? new FlagValue()
				        : null);
			}
			return new ModelObject[] {
				accessPolicy
			};
		}
	}

	/**
	 * Same rule again, with the offline toggle as the one written unconditionally.
	 */
	private final class ApplyOfflineInstallerChange implements
	        IApplyModelChanges<AccessPolicy> {
		public ModelObject[] apply(AccessPolicy accessPolicy) {
			boolean hadError = hasInstallersError();
			boolean isValid = validateInstallers();
			if (!isValid) return null;
			accessPolicy.setOfflineInstaller(offlineInstallerToggle
			        .getSelection() ? new FlagValue() : null);
			if (hadError) {
				accessPolicy.setOnlineInstaller(onlineInstallerToggle
				        .getSelection() ? new FlagValue() : null);
				accessPolicy.setAvailableOnPortal(portalToggle.getSelection() ? new FlagValue()
				        : null);
			}
			return new ModelObject[] {
				accessPolicy
			};
		}
	}

	/**
	 * Tells whether the policy currently holds the pending error for having no packaging option
	 * selected.
	 */
	private boolean hasInstallersError() {
		PendingErrors decorator = getModelObject()
		        .getDecorator(PendingErrors.class, getModelObject());
		return decorator.getErrors().containsKey(
		        ACCESS_POLICY_NO_INSTALLERS_TO_BUILD);
	}

	/**
	 * Applies the file chosen by the browse action. A missing selection does nothing, and a file
	 * that cannot be opened shows a warning and returns null. saveImage takes ownership of the
	 * stream and closes it; on success the preview, the master list and the header are refreshed.
	 */
	private class ApplyImageChangeDialog implements
	        IApplyModelChanges<AccessPolicy> {

		public ModelObject[] apply(AccessPolicy policy) {
			if (browse.getfileSelected() == null) {
				return null;
			}
			DataInputStream fileStream = null;
			try {
				fileStream = new DataInputStream(
				        new FileInputStream(browse.getfileSelected()));
			} catch (FileNotFoundException e) {
				DeliveryLog.io().log(Level.WARNING,
				        "Unable to read the specified file", e); //$NON-NLS-1$
				ITransBrandingProvider brandingProvider = new TransDialogBrandingProvider(
				        getDashboard().getBranding(), getDashboard());
				TransMessageDialog
				        .openWarning(
				                brandingProvider,
				                target.getShell(),
				                getDashboard()
				                        .getConfiguration()
				                        .get(PackageDetailsKeys.IMAGERY_CANT_OPEN_FILE_TITLE),
				                getDashboard()
				                        .getConfiguration()
				                        .get(PackageDetailsKeys.IMAGERY_CANT_OPEN_FILE_ERROR));
				return null;
			}
			if (saveImage(fileStream)) {
				updateImage(policy);
				policiesViewer.refresh();
				installerBackgroundHeader.redraw();
				return new ModelObject[] {
					policy
				};
			}
			return null;
		}
	}

	/**
	 * A blank path after trimming is stored as null rather than an empty string; the master list
	 * is refreshed afterwards.
	 */
	private final class ApplyShortcutPathChange implements
	        IApplyModelChanges<AccessPolicy> {
		public ModelObject[] apply(AccessPolicy accessPolicy) {
			String path = shortcutPath.getText().trim();
			if (path.length() == 0) {
				accessPolicy.setShortcutPath(null);
			} else {
				accessPolicy.setShortcutPath(path);
			}
			policiesViewer.refresh();
			return new ModelObject[] {
				accessPolicy
			};
		}
	}

	/**
	 * The stored flag is inverted: with the toggle on, the hide flag is cleared to null, and with
	 * it off a FlagValue is set.
	 */
	private final class ApplyShowOnGroupPageChange implements
	        IApplyModelChanges<AccessPolicy> {
		public ModelObject[] apply(AccessPolicy accessPolicy) {
			accessPolicy.setHideFromGroupPortalPages(showOnGroupPageToggle
			        .getSelection() ? null : new FlagValue());
			return new ModelObject[] {
				accessPolicy
			};
		}
	}

	/**
	 * A FlagValue is stored when the toggle is on and null when it is off.
	 */
	private final class ApplyShowOnHomePageChange implements
	        IApplyModelChanges<AccessPolicy> {
		public ModelObject[] apply(AccessPolicy accessPolicy) {
			accessPolicy.setListOnPortalHomePage(showOnHomePageToggle
			        .getSelection() ? new FlagValue() : null);
			return new ModelObject[] {
				accessPolicy
			};
		}
	}

	/**
	 * Runs when an OS check box changes. Checking none is rejected and only raises the error;
	 * checking all three stores null, the same as having no restriction. Example: with linux and
	 * win32 checked, a restriction with those two flags and no mac flag is stored.
	 */
	private final class ApplyOSResctrictedChange implements
	        IApplyModelChanges<AccessPolicy> {
		public ModelObject[] apply(AccessPolicy accessPolicy) {
			// The check listener can fire before the availability tab has built its viewer.
			if (osCheckTableViewer == null) {
				// page not initialized yet
				return null;
			}
			AccessPolicyRestrictOS restrictOS = new AccessPolicyRestrictOS();
			restrictOS
			        .setWindows(osCheckTableViewer
			                .getChecked("win32") ? new FlagValue() //$NON-NLS-1$
			                : null);
			restrictOS
			        .setLinux(osCheckTableViewer
			                .getChecked("linux") ? new FlagValue() //$NON-NLS-1$
			                : null);
			restrictOS
			        .setMac(osCheckTableViewer
			                .getChecked("macosx") ? new FlagValue() //$NON-NLS-1$
			                : null);
			if (restrictOS.hasNone()) {
				// ignore change
				validateRestrictOs();
				return null;
			}
			if (restrictOS.hasAll()) {
				accessPolicy.setRestrictOS(null);
			} else {
				accessPolicy.setRestrictOS(restrictOS);
			}
			return new ModelObject[] {
				accessPolicy
			};
		}
	}

	/**
	 * Runs when the restriction toggle changes. When it is on, the restriction is built from the
	 * check boxes with the same none and all rules as the check box handler, and validation is
	 * re-run. When it is off, the restriction is cleared whatever boxes are checked, and
	 * validation then removes any OS error.
	 */
	private final class ApplyRestrictOSChange implements
	        IApplyModelChanges<AccessPolicy> {
		public ModelObject[] apply(AccessPolicy accessPolicy) {
			if (restrictOSToggle.getSelection()) {
				AccessPolicyRestrictOS restrictOS = new AccessPolicyRestrictOS();
				restrictOS
				        .setWindows(osCheckTableViewer
				                .getChecked("win32") ? new FlagValue() //$NON-NLS-1$
				                : null);
				restrictOS
				        .setLinux(osCheckTableViewer
				                .getChecked("linux") ? new FlagValue() //$NON-NLS-1$
				                : null);
				restrictOS
				        .setMac(osCheckTableViewer
				                .getChecked("macosx") ? new FlagValue() //$NON-NLS-1$
				                : null);
				if (restrictOS.hasNone()) {
					// ignore change
					validateRestrictOs();
					return null;
				}
				if (restrictOS.hasAll()) {
					accessPolicy.setRestrictOS(null);
				} else {
					accessPolicy.setRestrictOS(restrictOS);
				}
				validateRestrictOs();
				return new ModelObject[] {
					accessPolicy
				};
			} else {
				accessPolicy.setRestrictOS(null);
				validateRestrictOs();
				return new ModelObject[] {
					accessPolicy
				};
			}
		}
	}

	/**
	 * Blank text after trimming is stored as null; the master list is refreshed afterwards.
	 */
	private final class ApplyWelcomeTitleChange implements
	        IApplyModelChanges<AccessPolicy> {
		public ModelObject[] apply(AccessPolicy accessPolicy) {
			String title = welcomeTitle.getText().trim();
			if (title.length() == 0) {
				accessPolicy.setInstallerWelcomeTitle(null);
			} else {
				accessPolicy.setInstallerWelcomeTitle(title);
			}
			policiesViewer.refresh();
			return new ModelObject[] {
				accessPolicy
			};
		}
	}

	/**
	 * Same blank-to-null rule for the welcome message.
	 */
	private final class ApplyWelcomeMessageChange implements
	        IApplyModelChanges<AccessPolicy> {
		public ModelObject[] apply(AccessPolicy accessPolicy) {
			String welcome = welcomeMessage.getText().trim();
			if (welcome.length() == 0) {
				accessPolicy.setInstallerWelcomeMessage(null);
			} else {
				accessPolicy.setInstallerWelcomeMessage(welcome);
			}
			policiesViewer.refresh();
			return new ModelObject[] {
				accessPolicy
			};
		}
	}

	/**
	 * Same blank-to-null rule for the company name.
	 */
	private final class ApplyCompanyNameChange implements
	        IApplyModelChanges<AccessPolicy> {
		public ModelObject[] apply(AccessPolicy accessPolicy) {
			String company = companyNameText.getText().trim();
			if (company.length() == 0) {
				accessPolicy.setCompanyName(null);
			} else {
				accessPolicy.setCompanyName(company);
			}
			policiesViewer.refresh();
			return new ModelObject[] {
				accessPolicy
			};
		}
	}

	private final class ApplyCopyrightTextChange implements
	        IApplyModelChanges<AccessPolicy> {
		public ModelObject[] apply(AccessPolicy accessPolicy) {
			String text = copyrightText.getText().trim();
			if (text.length() == 0) {
				accessPolicy.setInstallerCopyrightText(null);
			} else {
				accessPolicy.setInstallerCopyrightText(text);
			}
			policiesViewer.refresh();
			return new ModelObject[] {
				accessPolicy
			};
		}
	}

	/**
	 * Same blank-to-null rule for the license text.
	 */
	private final class ApplyLicenseTextChange implements
	        IApplyModelChanges<AccessPolicy> {
		public ModelObject[] apply(AccessPolicy accessPolicy) {
			String text = licenseText.getText().trim();
			if (text.length() == 0) {
				accessPolicy.setInstallerLicenseText(null);
			} else {
				accessPolicy.setInstallerLicenseText(text);
			}
			policiesViewer.refresh();
			return new ModelObject[] {
				accessPolicy
			};
		}
	}

	/**
	 * Tab holding the portal visibility toggles on the left and the OS restriction toggle with its
	 * check list on the right. Each control is connected to its apply class as soon as it is
	 * created.
	 */
	public class AvailabilityTab implements IGroupTab {
		public String getTitle() {
			return "Availability"; //$NON-NLS-1$
		}

		public Font getFont() {
			return null;
		}

		public Image getImage() {
			return dashboard.getImages().get(AccessPoliciesKeys.TAB_AVAILABILITY_IMAGE);
		}

		public Control createContents(TransComposite parent,
		        ITransBackgroundContributor background) {
			ITransBrandingProvider branding = dashboard.getBranding();

			TransComposite comp = new TransComposite("availabilitybody", //$NON-NLS-1$
			        branding, parent);
			comp.setLayout(GridLayoutUtil.toNoMarginLayout(new GridLayout(2,
			        true)));
			comp.setBackgroundContributor(group);

			{
				TransComposite left = new TransComposite("availabilityleft", //$NON-NLS-1$
				        branding, comp);
				left.setLayout(GridLayoutUtil.toNoMarginLayout(new GridLayout(
				        1, false)));
				left.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				left.setBackgroundContributor(group);

				showOnHomePageToggle = new TransToggleWithDetails(
				        "showhomepage", dashboard, left, AccessPoliciesKeys.SHOW_PORTAL_IMAGE, //$NON-NLS-1$
				        AccessPoliciesKeys.SHOW_PORTAL_TITLE,
				        AccessPoliciesKeys.SHOW_PORTAL_SUBTITLE);
				GridData portalData = new GridData(SWT.FILL, SWT.FILL, true,
				        false);
				showOnHomePageToggle.setLayoutData(portalData);
				showOnHomePageToggle.setBackgroundContributor(group);
				addApplyingSelectionListener(showOnHomePageToggle,
				        new ApplyShowOnHomePageChange());

				showOnGroupPageToggle = new TransToggleWithDetails(
				        "showgrouppage", dashboard, left, AccessPoliciesKeys.SHOW_GROUP_IMAGE, //$NON-NLS-1$
				        AccessPoliciesKeys.SHOW_GROUP_TITLE,
				        AccessPoliciesKeys.SHOW_GROUP_SUBTITLE);
				GridData groupData = new GridData(SWT.FILL, SWT.FILL, true,
				        false);
				showOnGroupPageToggle.setLayoutData(groupData);
				showOnGroupPageToggle.setBackgroundContributor(group);
				addApplyingSelectionListener(showOnGroupPageToggle,
				        new ApplyShowOnGroupPageChange());
			}

			{
				TransComposite right = new TransComposite("availabilityright", //$NON-NLS-1$
				        branding, comp);
				right.setLayout(GridLayoutUtil.toNoMarginLayout(new GridLayout(
				        1, false)));
				right.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				right.setBackgroundContributor(group);

				restrictOSToggle = new TransToggleWithDetails("restrictos", //$NON-NLS-1$
				        dashboard, right, AccessPoliciesKeys.RESTRICT_OS_IMAGE,
				        AccessPoliciesKeys.RESTRICT_OS_TITLE,
				        AccessPoliciesKeys.RESTRICT_OS_SUBTITLE);
				GridData onlineData = new GridData(SWT.FILL, SWT.FILL, true,
				        false);
				restrictOSToggle.setLayoutData(onlineData);
				restrictOSToggle.setBackgroundContributor(group);
				// The validation listener is added before the applying listener, so the error
				// decoration follows the toggle even when the apply step returns null.
				restrictOSToggle
				        .addSelectionListener(new RestricOSToggleSelectionListener());
				addApplyingSelectionListener(restrictOSToggle,
				        new ApplyRestrictOSChange());

				AccessPolicyRestrictOsVisualization viz = new AccessPolicyRestrictOsVisualization(
				        branding, dashboard);
				osCheckTableViewer = viz.createViewer(right);
				GridData tableData = new GridData(SWT.FILL, SWT.FILL, true,
				        true);
				// Pixel offsets that shift the OS table to the right and slightly up under the
				// toggle.
				tableData.horizontalIndent = 54;
				tableData.verticalIndent = -10;
				osCheckTableViewer.getTable().setLayoutData(tableData);
				osCheckTableViewer.getTable().setBackgroundContributor(group);
				osCheckTableViewer
				        .setContentProvider(new OSRestrictionListContentProvider());
				osCheckTableViewer
				        .addCheckStateListener(new RestricOSCheckStateListener());
				addApplyingCheckStateListener(osCheckTableViewer,
				        new ApplyOSResctrictedChange());
				restrictOSToggle.setEnablementControls(osCheckTableViewer
				        .getTable());
				// These strings must match those used by getChecked and setChecked in the apply
				// classes and in populate.
				String[] oses = new String[] {
				        "linux", //$NON-NLS-1$
				        "macosx", //$NON-NLS-1$
				        "win32" //$NON-NLS-1$
				};
				osCheckTableViewer.setInput(oses);
			}

			// populate runs with the updating flag set, unless a refresh is already in progress,
			// in which case the flag is left as that refresh set it.
			boolean asyncUpdate = !isRefreshing();
			if (asyncUpdate) setUpdating(true);
			populate();
			if (asyncUpdate) setUpdating(false);
			return comp;
		}

		/**
		 * Writes the policy into the availability controls; the group page toggle is the inverse
		 * of the hide flag. The OS boxes reflect the stored restriction only when one exists;
		 * otherwise every box is unchecked.
		 */
		public void populate() {
			AccessPolicy policy = getModelObject();
			if (policy == null) {
				return;
			}
			showOnHomePageToggle.setSelected(policy.hasListOnPortalHomePage());
			showOnGroupPageToggle.setSelected(!policy
			        .hasHideFromGroupPortalPages());
			boolean stateChecked = policy.hasRestrictOS();
			restrictOSToggle.setSelected(stateChecked);
			restrictOSToggle.updateEnablement();

			if (stateChecked) {
				AccessPolicyRestrictOS restrictOS = policy.getRestrictOS();
				boolean linuxChecked = restrictOS.getLinux() != null;
				osCheckTableViewer.setChecked(
				        "linux", linuxChecked); //$NON-NLS-1$
				boolean windowsChecked = restrictOS.getWindows() != null;
				osCheckTableViewer.setChecked(
				        "win32", //$NON-NLS-1$
				        windowsChecked);
				boolean macChecked = restrictOS.getMac() != null;
				osCheckTableViewer.setChecked("macosx", //$NON-NLS-1$
				        macChecked);
			} else {
				osCheckTableViewer.setCheckedElements(new Object[0]);
			}
		}
	}

	/**
	 * Re-validates the OS restriction whenever the toggle is switched.
	 */
	private class RestricOSToggleSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			validateRestrictOs();
		}
	}

	/**
	 * Tab with the three packaging toggles on the left, and the optimization combo plus the
	 * shortcut path field on the right.
	 */
	public class PackagingTab implements IGroupTab {
		public String getTitle() {
			return "Packaging"; //$NON-NLS-1$
		}

		public Font getFont() {
			return null;
		}

		public Image getImage() {
			return dashboard.getImages().get(AccessPoliciesKeys.TAB_PACKAGING_IMAGE);
		}

		public Control createContents(TransComposite parent,
		        ITransBackgroundContributor background) {
			ITransBrandingProvider branding = dashboard.getBranding();

			TransComposite comp = new TransComposite("packagingbody", //$NON-NLS-1$
			        branding, parent);
			comp.setLayout(GridLayoutUtil.toNoMarginLayout(new GridLayout(2,
			        true)));
			comp.setBackgroundContributor(group);

			TransComposite left = new TransComposite("packagingleft", //$NON-NLS-1$
			        branding, comp);
			{
				left.setLayout(GridLayoutUtil.toNoMarginLayout(new GridLayout(
				        1, false)));
				left.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				left.setBackgroundContributor(group);

				portalToggle = new TransToggleWithDetails("buildportal", //$NON-NLS-1$
				        dashboard, left, AccessPoliciesKeys.AVAILABLE_PORTAL_IMAGE,
				        AccessPoliciesKeys.AVAILABLE_PORTAL_TITLE,
				        AccessPoliciesKeys.AVAILABLE_PORTAL_SUBTITLE);
				GridData portalData = new GridData(SWT.FILL, SWT.FILL, true,
				        false);
				portalToggle.setLayoutData(portalData);
				portalToggle.setBackgroundContributor(group);
				addApplyingSelectionListener(portalToggle,
				        new ApplyAvailableOnPortalChange());

				onlineInstallerToggle = new TransToggleWithDetails(
				        "buildonline", dashboard, left, AccessPoliciesKeys.AVAILABLE_ONLINE_IMAGE, //$NON-NLS-1$
				        AccessPoliciesKeys.AVAILABLE_ONLINE_TITLE,
				        AccessPoliciesKeys.AVAILABLE_ONLINE_SUBTITLE);
				GridData onlineData = new GridData(SWT.FILL, SWT.FILL, true,
				        false);
				onlineInstallerToggle.setLayoutData(onlineData);
				onlineInstallerToggle.setBackgroundContributor(group);
				addApplyingSelectionListener(onlineInstallerToggle,
				        new ApplyOnlineInstallerChange());

				offlineInstallerToggle = new TransToggleWithDetails(
				        "buildoffline", dashboard, left, AccessPoliciesKeys.AVAILABLE_OFFLINE_IMAGE, //$NON-NLS-1$
				        AccessPoliciesKeys.AVAILABLE_OFFLINE_TITLE,
				        AccessPoliciesKeys.AVAILABLE_OFFLINE_SUBTITLE);
				GridData offlineData = new GridData(SWT.FILL, SWT.FILL, true,
				        false);
				offlineInstallerToggle.setLayoutData(offlineData);
				offlineInstallerToggle.setBackgroundContributor(group);
				addApplyingSelectionListener(offlineInstallerToggle,
				        new ApplyOfflineInstallerChange());
			}

			{
				TransComposite right = new TransComposite("packagingright", //$NON-NLS-1$
				        branding, comp);
				right.setLayout(GridLayoutUtil.toNoMarginLayout(new GridLayout(
				        1, false)));
				right.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				right.setBackgroundContributor(group);

				TransComposite opt = new TransComposite("installationoptimization", //$NON-NLS-1$
				        branding, right);
				GridLayout optimizeLayout = GridLayoutUtil
				        .toNoMarginLayout(new GridLayout(2, false));
				optimizeLayout.horizontalSpacing = 4;
				optimizeLayout.verticalSpacing = 4;
				opt.setLayout(optimizeLayout);
				opt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				        false));
				opt.setBackgroundContributor(group);
				{
					TransLabel image = new TransLabel(branding, opt);
					image.setBackgroundContributor(group);
					image.setImage(dashboard.getImages().get(AccessPoliciesKeys.INSTALLATION_OPTIMIZATION_IMAGE));
					image.setLayoutData(new GridData(SWT.LEFT, SWT.TOP,
					        false, false, 1, 5));

					TransLabel deliveryLabel = new TransLabel(branding, opt);
					deliveryLabel.setFont(dashboard
					        .getToolkit()
					        .createManagedFont(deliveryLabel, SWT.NONE,
					                SWT.BOLD));
					deliveryLabel
					        .setText(getDashboard().getConfiguration()
					                .get(AccessPoliciesKeys.INSTALLATION_OPTIMIZATION_TITLE));
					deliveryLabel.setLayoutData(new GridData(SWT.FILL,
					        SWT.CENTER, false, false));
					deliveryLabel.setBackgroundContributor(background);

					TransLabel help = new TransLabel(branding, opt);
					help.setText(getDashboard().getConfiguration().get(
					        AccessPoliciesKeys.INSTALLATION_OPTIMIZATION_SUBTITLE));
					GridData helpLayoutData = new GridData(SWT.FILL,
					        SWT.TOP, true, false);
					helpLayoutData.widthHint = 400;
					help.setLayoutData(helpLayoutData);
					help.setAlignment(SWT.LEFT);
					help.setBackgroundContributor(background);

					installationOptimization = new ComboViewer(opt, SWT.BORDER
					        | SWT.READ_ONLY);
					installationOptimization.getControl().setLayoutData(
					        new GridData(SWT.FILL, SWT.CENTER, true,
					                false));
					installationOptimization
					        .setContentProvider(new ArrayContentProvider());
					// Maps each optimization value to its text key; TextKeyLabelProvider turns
					// that key into configured text for the combo.
					Map<Enum<?>, TextKey> optLabels = new HashMap<>();
					optLabels
					        .put(InstallerOptimization.CPU,
					                AccessPoliciesKeys.INSTALLATION_OPTIMIZATION_CPU_LABEL);
					optLabels
					        .put(InstallerOptimization.NETWORK,
					                AccessPoliciesKeys.INSTALLATION_OPTIMIZATION_NETWORK_LABEL);
					installationOptimization
					        .setLabelProvider(new TextKeyLabelProvider(
					                getDashboard().getConfiguration(),
					                optLabels));
					installationOptimization
					        .setInput(InstallerOptimization.values());
					// NETWORK is the preset selection until populate reads the policy.
					installationOptimization
					        .setSelection(new StructuredSelection(
					                InstallerOptimization.NETWORK));
					addApplyingSelectionListener(installationOptimization,
					        new ApplyInstallationOptimizationChange());
					TransCompatibility
					        .setupControl(installationOptimization.getCombo());

					// Enablement and visibility of the combo are taken once, at creation, from the
					// access control found through the left composite.
					ITransAccessControl accessControl = left
					        .findAccessControl();
					installationOptimization.getControl().setEnabled(
					        accessControl.isEnabled(installationOptimization
					                .getControl()));
					installationOptimization.getControl().setVisible(
					        accessControl.isVisible(installationOptimization
					                .getControl()));
				}//Composite Optimization

				TransComposite settings = new TransComposite("installationsettings", //$NON-NLS-1$
				        branding, right);
				GridLayout settingsLayout = GridLayoutUtil
				        .toNoMarginLayout(new GridLayout(2, false));
				settingsLayout.horizontalSpacing = 4;
				settingsLayout.verticalSpacing = 4;
				settings.setLayout(settingsLayout);
				settings.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				        false));
				settings.setBackgroundContributor(group);
				{
					TransLabel image = new TransLabel(branding, settings);
					image.setBackgroundContributor(group);
					image.setImage(dashboard.getImages().get( AccessPoliciesKeys.INSTALLATION_SETTINGS_IMAGE));
					image.setLayoutData(new GridData(SWT.LEFT, SWT.TOP,
					        false, false, 1, 5));

					TransLabel deliveryLabel = new TransLabel(branding, settings);
					deliveryLabel.setFont(dashboard
					        .getToolkit()
					        .createManagedFont(deliveryLabel, SWT.NONE,
					                SWT.BOLD));
					deliveryLabel.setText("Installation Settings"); //$NON-NLS-1$
					deliveryLabel.setLayoutData(new GridData(SWT.FILL,
					        SWT.CENTER, false, false));
					deliveryLabel.setBackgroundContributor(background);

					TransLabel help = new TransLabel(branding, settings);
					help.setText("Configure settings for the installer to control behavior as well as default values presented to your users."); //$NON-NLS-1$
					GridData helpLayoutData = new GridData(SWT.FILL,
					        SWT.TOP, true, false);
					helpLayoutData.widthHint = 400;
					help.setLayoutData(helpLayoutData);
					help.setAlignment(SWT.LEFT);
					help.setBackgroundContributor(background);


					TransLabel stitle = new TransLabel(branding, settings);
					stitle.setText("Shortcut path:"); //$NON-NLS-1$
					{
						GridData subTextData = new GridData(SWT.FILL,
						        SWT.CENTER, false, false);
						subTextData.verticalIndent = 4;
						stitle.setAlignment(SWT.LEFT);
						stitle.setLayoutData(subTextData);
					}
					stitle.setBackgroundContributor(background);

					shortcutPath = new TransText("shortcutpath", //$NON-NLS-1$
					        dashboard.getBranding(), settings, SWT.SINGLE);
					{
						GridData textData = new GridData(SWT.FILL, SWT.FILL,
						        true, false);
						textData.widthHint = 100;
						shortcutPath.setLayoutData(textData);
					}
					addApplyingModifyListener(shortcutPath,
					        new ApplyShortcutPathChange());
				}//Composite Settings
			}
			// Same updating guard around populate as in the other tabs.
			boolean asyncUpdate = !isRefreshing();
			if (asyncUpdate) setUpdating(true);
			populate();
			if (asyncUpdate) setUpdating(false);
			return comp;
		}

		/**
		 * Returns early until the packaging controls exist. Otherwise it writes the three toggles,
		 * the shortcut path and the optimization choice, CPU when its flag is present and NETWORK
		 * otherwise. It ends by re-running validateInstallers, so a policy with no packaging
		 * option gets the error as soon as it is shown.
		 */
		public void populate() {
			AccessPolicy policy = getModelObject();
			if (policy == null) {
				return;
			}
			if (portalToggle == null) {
				return;
			}
			portalToggle.setSelected(policy.hasAvailableOnPortal());
			onlineInstallerToggle.setSelected(policy.hasOnlineInstaller());
			offlineInstallerToggle.setSelected(policy.hasOfflineInstaller());
			shortcutPath.setText(ensureNotNull(policy.getShortcutPath()));

			InstallerOptimization optimization = InstallerOptimization.NETWORK;
			if (policy.getOnlineInstallerOptimizeCPU() != null) {
				optimization = InstallerOptimization.CPU;
			}
			installationOptimization.setSelection(new StructuredSelection(
			        optimization));
			validateInstallers();
		}
	}

	/**
	 * Tab with the company name and welcome fields on the left, and the background image header,
	 * description and drop canvas on the right.
	 */
	public class BrandingTab implements IGroupTab {
		public String getTitle() {
			return "Branding"; //$NON-NLS-1$
		}

		public Font getFont() {
			return null;
		}

		public Image getImage() {
			return dashboard.getImages().get(AccessPoliciesKeys.TAB_BRANDING_IMAGE);
		}

		public Control createContents(TransComposite parent,
		        ITransBackgroundContributor background) {
			String welcomeTitleLabel = dashboard
			        .getConfiguration()
			        .get(DeliveryGroupKeys.WELCOME_TITLE_LABEL);
			String companyNameLabel = dashboard.getConfiguration().get(
			        DeliveryGroupKeys.COMPANY_NAME_LABEL);
			ITransBrandingProvider branding = dashboard.getBranding();

			TransComposite comp = new TransComposite("brandingbody", //$NON-NLS-1$
			        branding, parent);
			comp.setLayout(GridLayoutUtil.toNoMarginLayout(new GridLayout(2,
			        false)));
			comp.setBackgroundContributor(group);

			// The bold font created for the welcome heading is reused for the background header.
			Font managedFont;
			{
				TransComposite left = new TransComposite("installerleft", //$NON-NLS-1$
				        branding, comp);
				GridLayout layout = GridLayoutUtil
				        .toNoMarginLayout(new GridLayout(2, false));
				layout.verticalSpacing = 4;
				left.setLayout(layout);
				left.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				left.setBackgroundContributor(background);

				{
					TransHeaderWithActions welcomeHeading = new TransHeaderWithActions(
					        "welcomeheading", branding, left); //$NON-NLS-1$
					managedFont = dashboard.getToolkit()
					        .createManagedFont(welcomeHeading, SWT.NONE,
					                SWT.BOLD);
					welcomeHeading.setFont(managedFont);
					welcomeHeading.setBackgroundContributor(background);
					{
						GridData headerData = new GridData(SWT.FILL,
						        SWT.CENTER, false, false);
						headerData.horizontalSpan = 2;
						welcomeHeading.setLayoutData(headerData);
					}
					welcomeHeading.setText("Titles, Welcome and License"); //$NON-NLS-1$

					{
						TransLabel message = new TransLabel(branding, left);
						message.setBackgroundContributor(background);
						{
							GridData messageData = new GridData(SWT.FILL,
							        SWT.TOP, true, false);
							messageData.widthHint = 400;
							messageData.horizontalSpan = 2;
							message.setAlignment(SWT.LEFT);
							message.setLayoutData(messageData);
						}
						message.setText(dashboard
						        .getConfiguration()
						        .get(DeliveryGroupKeys.WELCOME_DESCRIPTION));
					}

					{
						TransLabel cname = new TransLabel(branding, left);
						cname.setBackgroundContributor(background);
						{
							GridData subTextData = new GridData(SWT.FILL,
							        SWT.CENTER, false, false);
							cname.setAlignment(SWT.LEFT);
							cname.setLayoutData(subTextData);
						}
						cname.setText(companyNameLabel);
					}

					{
						companyNameText = new TransText("companyname", //$NON-NLS-1$
						        dashboard.getBranding(), left, SWT.SINGLE);
						{
							GridData subTextData = new GridData(SWT.FILL,
							        SWT.FILL, true, false);
							subTextData.widthHint = 100;
							companyNameText.setLayoutData(subTextData);
						}
						addApplyingModifyListener(companyNameText,
						        new ApplyCompanyNameChange());
					}

					{
						TransLabel welcome = new TransLabel(branding, left);
						welcome.setBackgroundContributor(background);
						{
							GridData subTextData = new GridData(SWT.FILL,
							        SWT.CENTER, false, false);
							welcome.setAlignment(SWT.LEFT);
							welcome.setLayoutData(subTextData);
						}
						welcome.setText(welcomeTitleLabel);
					}

					{
						welcomeTitle = new TransText("welcometitle", //$NON-NLS-1$
						        dashboard.getBranding(), left, SWT.SINGLE);
						{
							GridData textData = new GridData(SWT.FILL,
							        SWT.FILL, true, false);
							textData.widthHint = 100;
							welcomeTitle.setLayoutData(textData);
						}
						addApplyingModifyListener(welcomeTitle,
						        new ApplyWelcomeTitleChange());
					}

					{
						TransLabel welcome = new TransLabel(branding, left);
						welcome.setBackgroundContributor(background);
						{
							GridData subTextData = new GridData(SWT.FILL,
							        SWT.CENTER, false, false);
							subTextData.horizontalSpan = 2;
							welcome.setAlignment(SWT.LEFT);
							welcome.setLayoutData(subTextData);
						}
						welcome.setText(dashboard.getConfiguration().get(
						        DeliveryGroupKeys.WELCOME_MESSAGE_LABEL));
					}

					{
						welcomeMessage = new TransText("welcomemessage", //$NON-NLS-1$
						        dashboard.getBranding(), left,
						        TransText.getStyleConstantsForAutoWrapWithScrolling());
						{
							GridData textArea = new GridData(SWT.FILL,
							        SWT.FILL, true, true);
							textArea.heightHint = 35;
							textArea.horizontalSpan = 2;
							welcomeMessage.setLayoutData(textArea);
						}
						addApplyingModifyListener(welcomeMessage,
						        new ApplyWelcomeMessageChange());
					}
				}
			}

			{
				TransComposite right = new TransComposite("installersright", //$NON-NLS-1$
				        branding, comp);
				GridLayout layout = GridLayoutUtil
				        .toNoMarginLayout(new GridLayout(1, false));
				layout.verticalSpacing = 4;
				right.setLayout(layout);
				right.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				right.setBackgroundContributor(background);

				{
					installerBackgroundHeader = new TransHeaderWithActions(
					        "installerbackheader", branding, right); //$NON-NLS-1$
					installerBackgroundHeader.setFont(managedFont);
					installerBackgroundHeader
					        .setBackgroundContributor(background);
					{
						GridData headerData = new GridData(SWT.FILL,
						        SWT.CENTER, false, false);
						installerBackgroundHeader.setLayoutData(headerData);
					}
					installerBackgroundHeader.setText(dashboard
					        .getConfiguration().get(
					                DeliveryGroupKeys.BACKGROUND_IMAGE));
				}

				{
					TransLabel subText = new TransLabel(branding, right);
					subText.setBackgroundContributor(background);
					{
						GridData textData = new GridData(SWT.FILL,
						        SWT.CENTER, true, false);
						textData.widthHint = 400;
						subText.setLayoutData(textData);
					}
					subText.setText(dashboard.getConfiguration().get(
					        DeliveryGroupKeys.BACKGROUND_DESCRIPTION));
				}

				{
					// The canvas size matches the 300x200 preview that updateImage produces.
					target = new DropTargetCanvas("background", getDashboard() //$NON-NLS-1$
					        .getBranding(), right, new Point(300, 200));
					{
						GridData canvasData = new GridData(SWT.CENTER,
						        SWT.TOP, false, false);
						canvasData.verticalIndent = 8;
						target.setLayoutData(canvasData);
					}
					target.setBackgroundContributor(background);
					// The drop target accepts URLs and files as copies; the base section routes
					// each drop to ApplyBackgroundImageChangeOnDrop.
					DropTarget dt = new DropTarget(target, DND.DROP_COPY
					        | DND.DROP_DEFAULT);
					dt.setTransfer(new Transfer[] {
					        URLTransfer.getInstance(), FileTransfer.getInstance()
					});
					addApplyingDropListener(dt,
					        new ApplyBackgroundImageChangeOnDrop(
					                getDashboard(), target));
					// The browse action applies ApplyImageChangeDialog to this section once a file
					// has been chosen.
					browse = new BrowseImageAction<AccessPolicy>(target,
					        getDashboard(), new ApplyImageChangeDialog(), AccessPolicyDetailsSection.this);
				}

				{
					// The header carries the browse and remove actions; redraw is called after
					// they are added.
					installerBackgroundHeader.addAction(browse);
					installerBackgroundHeader
					        .addAction(new RemoveBackgroundAction());
					installerBackgroundHeader.redraw();
				}
			}

			boolean asyncUpdate = !isRefreshing();
			if (asyncUpdate) setUpdating(true);
			populate();
			if (asyncUpdate) setUpdating(false);
			return comp;
		}

		/**
		 * Returns early until the branding controls exist, then fills the text fields and reloads
		 * the background preview.
		 */
		public void populate() {
			AccessPolicy policy = getModelObject();
			if (policy == null || welcomeTitle == null) {
				return;
			}
			welcomeTitle
			        .setText(ensureNotNull(policy.getInstallerWelcomeTitle()));
			welcomeMessage.setText(ensureNotNull(policy
			        .getInstallerWelcomeMessage()));
			companyNameText
			        .setText(ensureNotNull(policy.getCompanyName()));
			updateImage(policy);
		}
	}

	/**
	 * Stores a FlagValue only for CPU; choosing NETWORK clears the flag. An empty selection
	 * changes nothing.
	 */
	public class ApplyInstallationOptimizationChange implements
	        IApplyModelChanges<AccessPolicy> {
		public ModelObject[] apply(AccessPolicy accessPolicy) {
			IStructuredSelection selection = (IStructuredSelection) installationOptimization
			        .getSelection();
			if (selection.isEmpty()) {
				return null;
			}
			FlagValue flag = (InstallerOptimization) selection
			        .getFirstElement() == InstallerOptimization.CPU ? new FlagValue()
			        : null;
			accessPolicy.setOnlineInstallerOptimizeCPU(flag);
			return new ModelObject[] {
				accessPolicy
			};
		}
	}

	/**
	 * Drop handler for the background canvas; the base class reads the dropped file or URL and
	 * calls processImageInput with its stream.
	 */
	private class ApplyBackgroundImageChangeOnDrop extends
	        AbstractApplyModelChangesOnDrop<AccessPolicy> {

		protected ApplyBackgroundImageChangeOnDrop(IAdminDashboard dashboard,
		        DropTargetCanvas target) {
			super(dashboard, target);
		}

		/**
		 * Uses the same save-then-refresh steps as the browse path and returns null when saveImage
		 * rejects or fails.
		 */
		@Override
		public ModelObject[] processImageInput(InputStream inputstream,
		        AccessPolicy baseModel) {
			if (saveImage(inputstream)) {
				updateImage(baseModel);
				policiesViewer.refresh();
				installerBackgroundHeader.redraw();
				return new ModelObject[] {
					baseModel
				};
			}
			return null;
		}

		@Override
		public boolean isValidImage(String name) {
			// Filters dropped names by the same extension list as isValidImageFile.
			return isValidImageFile(name);
		}

		@Override
		public String getOpenFileWarningTitle() {
			return getDashboard().getConfiguration().get(
			        PackageDetailsKeys.IMAGERY_CANT_OPEN_FILE_TITLE);
		}

		@Override
		public String getOpenFileWarningMessage() {
			return getDashboard().getConfiguration().get(
			        PackageDetailsKeys.IMAGERY_CANT_OPEN_FILE_ERROR);
		}

		@Override
		public String getOpenFileWarningNotSupportedMessage() {
			return getDashboard().getConfiguration().get(
			        PackageDetailsKeys.IMAGERY_NOT_SUPPORTED_FILE_ERROR);
		}

		@Override
		public String getOpenFileWarningWebFileMessage() {
			return getDashboard().getConfiguration().get(
			        PackageDetailsKeys.IMAGERY_CANT_OPEN_FILE_WEB_ERROR);
		}

		@Override
		public String getOpenFileWarningNotSupportedTitle() {
			return getDashboard().getConfiguration().get(
			        PackageDetailsKeys.IMAGERY_NOT_SUPPORTED_FILE_TITLE);
		}
	}

	/**
	 * Header action that clears the background after the user confirms it; enabled only while the
	 * policy has a background path.
	 */
	private class RemoveBackgroundAction implements ITransAction {

		public Image getImage() {
			return Activator.getImage(ImageSize.SIZE_16x16, getDashboard()
			        .getConfiguration().get(AdminConsoleKeys.COMMON_REMOVE_16));
		}

		public String getText() {
			return getDashboard().getConfiguration().get(
			        DeliveryGroupKeys.REMOVE_BACKGROUND_ACTION_TEXT);
		}

		public void run(int x, int y) {
			ITransBrandingProvider brandingProvider = new TransDialogBrandingProvider(
			        getDashboard().getBranding(), getDashboard());
			if (TransMessageDialog
			        .openConfirm(
			                brandingProvider,
			                target.getShell(),
			                getDashboard()
			                        .getConfiguration()
			                        .get(DeliveryGroupKeys.REMOVE_BACKGROUND_CONFIRM_TITLE),
			                getDashboard()
			                        .getConfiguration()
			                        .get(DeliveryGroupKeys.REMOVE_BACKGROUND_CONFIRM_MESSAGE))) {
				applyChanges(new ApplyRemoveBackground());
			}
		}

		public boolean isEnabled() {
			if (getModelObject().getInstallerBackgroundImage() != null) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Removes the stored file at the policy's background path through DataService, then clears the
	 * path, the checksum and the canvas. The following updateImage call takes its null-path
	 * branch. The path must be non-null here, which RemoveBackgroundAction.isEnabled provides.
	 */
	private class ApplyRemoveBackground implements
	        IApplyModelChanges<AccessPolicy> {
		public ModelObject[] apply(AccessPolicy model) {
			DataService.getInstance().removeLocalFile(model.getRoot(),
			        new Path(model.getInstallerBackgroundImage()));
			getModelObject().setInstallerBackgroundImage(null);
			getModelObject().setInstallerBackgroundImageChecksum(null);
			target.setImage(null);

			updateImage(model);
			return new ModelObject[] {
				model
			};
		}
	}

	public class LicenseTab implements IGroupTab {
		public String getTitle() {
			return "Licensing"; //$NON-NLS-1$
		}

		public Font getFont() {
			return null;
		}

		public Image getImage() {
			return dashboard.getImages().get(AccessPoliciesKeys.TAB_LICENSE_IMAGE);
		}

		public Control createContents(TransComposite parent,
		        ITransBackgroundContributor background) {
			ITransBrandingProvider branding = dashboard.getBranding();
			TransComposite comp = new TransComposite("brandingbody", //$NON-NLS-1$
			        branding, parent);
			GridLayout layout = GridLayoutUtil
			        .toNoMarginLayout(new GridLayout(1, true));
			layout.verticalSpacing = 5;
			comp.setLayout(layout);
			comp.setBackgroundContributor(group);
			{
				TransLabel text = new TransLabel(branding, comp);
				text.setBackgroundContributor(background);
				GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
				{
					text.setAlignment(SWT.LEFT);
					text.setLayoutData(gd);
				}
				text.setText("Copyright"); //$NON-NLS-1$
				dashboard.getToolkit().makeBold(text);

				text = new TransLabel(branding, comp);
				text.setBackgroundContributor(background);
				text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
				text
				        .setText("Replace the copyright notification that is built into installers."); //$NON-NLS-1$

				copyrightText = new TransText("copyrightfile", //$NON-NLS-1$
				        dashboard.getBranding(), comp, 0);
				{
					GridData textData = new GridData(SWT.FILL, SWT.FILL, true,
					        false);
					copyrightText.setLayoutData(textData);
				}
				addApplyingModifyListener(copyrightText,
				        new ApplyCopyrightTextChange());

				text = new TransLabel(branding, comp);
				text.setBackgroundContributor(background);
				{
					gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
					gd.verticalIndent = 10;
					text.setAlignment(SWT.LEFT);
					text.setLayoutData(gd);
				}
				text.setText("End-User License Agreement"); //$NON-NLS-1$
				dashboard.getToolkit().makeBold(text);

				text = new TransLabel(branding, comp);
				text.setBackgroundContributor(background);
				text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
				text
				        .setText("Replace the EULA that the user must accept before installing software."); //$NON-NLS-1$

				licenseText = new TransText("licensefile", //$NON-NLS-1$
				        dashboard.getBranding(), comp,
				        TransText.getStyleConstantsForAutoWrapWithScrolling());
				{
					GridData textData = new GridData(SWT.FILL, SWT.FILL, true,
					        true);
					licenseText.setLayoutData(textData);
				}
				addApplyingModifyListener(licenseText,
				        new ApplyLicenseTextChange());
			}

			// Same updating guard around populate as in the other tabs.
			boolean asyncUpdate = !isRefreshing();
			if (asyncUpdate) setUpdating(true);
			populate();
			if (asyncUpdate) setUpdating(false);
			return comp;
		}

		/**
		 * Returns early until the license controls exist; null policy texts are shown as empty
		 * fields.
		 */
		public void populate() {
			AccessPolicy policy = getModelObject();
			if (policy == null || licenseText == null) {
				return;
			}
			licenseText.setText(ensureNotNull(policy.getInstallerLicenseText()));
			copyrightText.setText(ensureNotNull(policy.getInstallerCopyrightText()));
		}
	}

	/**
	 * Re-validates the OS restriction whenever a check box changes.
	 */
	private class RestricOSCheckStateListener implements ICheckStateListener {
		public void checkStateChanged(CheckStateChangedEvent event) {
			validateRestrictOs();
		}
	}

	/**
	 * Label provider that translates from elments to text keys and then those
	 * keys to configured values.
	 */
	public class TextKeyLabelProvider extends LabelProvider {

		/**
		 * Configuration used to resolve each text key into display text.
		 */
		private final IConfigurationContext configuration;
		private final Map<Enum<?>, TextKey> keys;

		public TextKeyLabelProvider(IConfigurationContext configuration,
		        Map<Enum<?>, TextKey> keys) {
			this.configuration = configuration;
			this.keys = keys;
		}

		/**
		 * Elements missing from the map are shown as an empty label.
		 */
		@Override
		public String getText(Object element) {
			TextKey key = keys.get(element);
			if (key != null) {
				return configuration.get(key);
			}
			return ""; //$NON-NLS-1$
		}
	}

	/**
	 * NETWORK is the default and is stored as the absence of the CPU flag; CPU is stored as a
	 * FlagValue.
	 */
	public enum InstallerOptimization {
		NETWORK, CPU
	}

	/**
	 * Replaces line breaks and tabs in the input with a single space.
	 */
	private final class TitleVerifyListener implements VerifyListener {
		/**
		 * Each run of newlines, carriage returns or tabs, together with any whitespace around it,
		 * becomes one space. Example: pasting "Sales \r\n  Team" inserts "Sales Team", while "a
		 * b" is left unchanged because it has no line break or tab.
		 */
		public void verifyText(VerifyEvent e) {
			e.text = e.text.replaceAll("\\s*[\\n\\r\\t]+\\s*", " "); //$NON-NLS-1$ //$NON-NLS-2$
		}
	};

	/**
	 * Runnable that updates the visibility of the JetBrains warning.
	 */
	private final class UpdateJetbrainsWarningRunnable implements Runnable {
		/**
		 * Skips the update when the label was never created or the admin root is missing;
		 * otherwise the label is shown only when the pack family is present.
		 */
		public void run() {
			if (jetbrainsWarning != null
			        && AdminConsoleRoot.getRoot() != null) {
				jetbrainsWarning
				        .setVisible(AdminConsoleRoot
				                .getRoot()
				                .getPackFamilyByID(
				                        JetBrainsPackVersionUtil.INTELLIJ_FAMILY) != null);
			}
		}
	}
}
