/*
 * Shows and edits the delegation policy chosen in a master list, using a title field and two tabs
 * of toggles, with each toggle tied to one flag on the policy. Selection events from the master
 * section set the model object, and modelChanged then repopulates both tabs and re-runs title
 * validation against the pending errors kept as a decorator on that policy. Edits go through
 * IApplyModelChanges objects. Each toggle's class sets its flag to a new FlagValue when the toggle
 * is selected and to null when it is cleared. The title class trims the text, validates it, stores
 * it and refreshes the master viewer. Title checks add or remove two error keys, and the group
 * header shows either one message or a shared multiple-errors text.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTabVerticalFolder;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.policy.DelegationPolicy;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.PoliciesReadOnlyAccessControl;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.CommitError;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PendingErrors;

import java.util.Map;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DelegationPolicyDetailsSection extends
		ConsoleVersionedModelObjectSection<DelegationPolicy> implements ISelectionChangedListener {

	/**
	 * Error keys recorded in the policy's PendingErrors. checkErrors tests the missing key before
	 * the not-unique key, so a missing title decides the field text when both are recorded.
	 */
	private static final String DELEGATION_POLICY_TITLE_NOT_UNIQUE = "delegation.policy.title.not.unique"; //$NON-NLS-1$
	private static final String DELEGATION_POLICY_TITLE_MISSING = "delegation.policy.title.missing"; //$NON-NLS-1$
	/**
	 * setGroupErrorMessage scans these keys in this order. The first one present supplies the
	 * header text, and a second hit replaces it with the shared multiple-errors message.
	 */
	private static final String[] DELIVERY_GROUP_ERRORS = {
		DELEGATION_POLICY_TITLE_MISSING,
		DELEGATION_POLICY_TITLE_NOT_UNIQUE};
	
	/**
	 * Root control of the section, returned by doCreateControls and getControl. It is also the
	 * background contributor for the nested composites and the place where group-level error
	 * messages appear.
	 */
	private TransGroup mainGroup;
	private IAdminDashboard dashboard;
	
	private TransText titleText;
	/**
	 * Kept as a field, not created per edit, because checkErrors reuses the same instance to push
	 * a field value that differs from the model title.
	 */
	private ApplyTitleChange applyTitleChange;
	/**
	 * Decoration on the title field. It is hidden at creation, shown by showErrorDecorator on a
	 * failed check, and hidden again only when validateTitle passes both checks.
	 */
	private ControlDecoration titleError;
	
	
	/**
	 * Filled by populateTabs while the controls are built. modelChanged loops over it, so
	 * modelChanged must not run before doCreateControls.
	 */
	private IPolicyTab[] policyTabs;
	/**
	 * The master section's viewer, taken in the constructor. ApplyTitleChange refreshes it so the
	 * list shows a renamed policy.
	 */
	private TransTableViewer policiesViewer;
	/**
	 * The toggle fields stay null until the owning tab's createContents builds them. Each tab's
	 * populate checks only its first toggle for null before using the rest.
	 */
	public TransToggleWithDetails canManageSoftware;
	public TransToggleWithDetails canManageWorspaceTasks;
	public TransToggleWithDetails canManageBranding;
	public TransToggleWithDetails canManageNotifications;
	public TransToggleWithDetails canManageGroups;
	public TransToggleWithDetails canRelink;
	public TransToggleWithDetails canManageSnapshots;
	public TransToggleWithDetails canPromotePackages;
	public TransToggleWithDetails canInstallPrincipal;
	public TransToggleWithDetails canPromoteSecondary;
	public TransToggleWithDetails canControlAuthentication;


	/**
	 * Subscribes this section to the master section's selection events before any controls exist.
	 * Each later selection loads the chosen policy through selectionChanged.
	 */
	public DelegationPolicyDetailsSection(IAdminDashboard dashboard,
			PoliciesMasterSection masterSection) {
		super(dashboard);
		this.dashboard = dashboard;
		masterSection.addSelectionChangedListener(this);
		this.policiesViewer = masterSection.getPoliciesViewer();
	}
	
	@Override
	protected Control doCreateControls(Composite parent) {
		ITransBrandingProvider branding = dashboard.getBranding();
		mainGroup = new TransGroup("delegationdetailsgroup", branding, parent); //$NON-NLS-1$
		mainGroup.setAccessControl(new PoliciesReadOnlyAccessControl());
		// Single-column layout that stacks the title row above the tab folder, with 8 pixels
		// between them.
		GridLayout layout = GridLayoutUtil.toNoMarginLayout(new GridLayout(1, true));
		layout.verticalSpacing = 8;
		mainGroup.setLayout(layout);
		// Fills the parent both ways and spans three columns of the parent's grid.
		mainGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		mainGroup.setText(dashboard.getConfiguration().get(DelegationPoliciesKeys.DETAILS_GROUP));
		
		// Two equal-width columns: the title label and text go in the left one, and the right one
		// is created with no children.
		TransComposite brandingComposite = new TransComposite("delegbrandingcomp", branding, mainGroup); //$NON-NLS-1$
		brandingComposite.setLayout(GridLayoutUtil.toNoMarginLayout(new GridLayout(2, true)));
		brandingComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		brandingComposite.setBackgroundContributor(mainGroup);
		
		TransComposite left = new TransComposite("delegbrandingleft", branding, brandingComposite); //$NON-NLS-1$
		GridLayout gridLayout = GridLayoutUtil.toLeftColumnLayout(new GridLayout(2, false));
		gridLayout.marginBottom = 0;
		left.setLayout(gridLayout);
		left.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		left.setBackgroundContributor(mainGroup);
		
		TransLabel label = new TransLabel(branding, left);
		label.setBackgroundContributor(mainGroup);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		data.widthHint = 48;
		label.setAlignment(SWT.CENTER);
		label.setLayoutData(data);
		label.setText(dashboard.getConfiguration().get(DelegationPoliciesKeys.TITLE_LABEL));
		
		// Single-line bordered field. The verify listener below rewrites typed or pasted text
		// before it is inserted, and the modify listener routes edits through applyTitleChange.
		titleText = new TransText("DelegationPolicyTitle", dashboard.getBranding(), left, SWT.SINGLE | SWT.BORDER); //$NON-NLS-1$
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 50;
		titleText.setLayoutData(data);
		titleText.addVerifyListener(new TitleVerifyListener());
		applyTitleChange = new ApplyTitleChange();
		// Passes the field and its apply object to the inherited helper, which connects edits in
		// the field to ApplyTitleChange.
		addApplyingModifyListener(titleText, applyTitleChange);
		
		// Decoration drawn at the field's top-left corner. It is hidden until a title check fails.
		titleError = new ControlDecoration(titleText, SWT.TOP | SWT.LEFT);
		titleError.hide();
		
		TransComposite right = new TransComposite("delegbrandingright", branding, brandingComposite); //$NON-NLS-1$
		gridLayout = GridLayoutUtil.toRightColumnLayout(new GridLayout());
		gridLayout.marginBottom = 0;
		right.setLayout(gridLayout);
		right.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		right.setBackgroundContributor(mainGroup);
		
		TransTabVerticalFolder folder = new TransTabVerticalFolder("delegbrandingtabs", branding, 24); //$NON-NLS-1$
		folder.setShowTopLine(true);
		// The folder's control is created inside mainGroup, so the tabs sit below the title row in
		// the one-column layout.
		folder.createControls(mainGroup);
		folder.setBackgroundContributor(mainGroup);
		data = new GridData(SWT.FILL, SWT.FILL, true, true);
		folder.getControl().setLayoutData(data);

		// populateTabs also stores the tabs in policyTabs, which modelChanged relies on later.
		folder.setTabs(populateTabs());
		
		return mainGroup;
	}
	
	private TransTabVerticalFolder.ITransTab[] populateTabs() {
		// Fixed order of two tabs: configuration first, then runtime.
		policyTabs = new IPolicyTab[2];
		policyTabs[0] = new ConfigurationTab();
		policyTabs[1] = new RuntimeTab();
		
		return policyTabs;
	}
	
	public Control getControl() {
		return mainGroup;
	}
	
	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		// An empty selection returns early, so the section keeps showing the previously chosen
		// policy instead of clearing.
		IStructuredSelection selection = (IStructuredSelection)event.getSelection();
		if (selection.isEmpty()) {
			return;
		}
		// Only the first selected element is shown. A multiple selection displays just that one
		// policy.
		setModelObject((DelegationPolicy) selection.getFirstElement());
	}
	
	@Override
	protected void modelUpdated(ModelObject... objects) {
		// May be null when nothing has been selected yet.
		DelegationPolicy selected = getModelObject();
		ModelObject[] modifiedObjects = objects;
		int length = objects.length;
		for (int i = 0; i < length; i++) {
			ModelObject modified = modifiedObjects[i];
			if (modified instanceof DelegationPolicy) {
				// With no policy selected, any modified policy triggers a refresh; otherwise only
				// one with the same id does. modelChanged runs once per match. For example, if
				// objects holds policies A and B and A is selected, it runs once. Non-policy
				// objects are skipped.
				if (selected == null || ((DelegationPolicy) modified).getId().equals(selected.getId()))
					modelChanged();
			}
		}
	}
	
	@Override
	protected void modelChanged() {
		DelegationPolicy pkg = getModelObject();

		// Tabs are repopulated before the null check. Each tab's populate returns early on a null
		// policy, which leaves its toggles in their previous state.
		for (IPolicyTab tab : policyTabs) {
			tab.populate();
		}
		// Passing true for both arguments recomputes the layout of every descendant, so tab
		// contents resized by the repopulation are laid out again.
		mainGroup.layout(true, true);

		if (pkg == null) {
			return;
		}
		// Errors come from a PendingErrors decorator on the policy, fetched with the policy itself
		// as the second argument. setGroupErrorMessage and ApplyTitleChange look it up the same
		// way.
		PendingErrors pendingErrors = pkg.getDecorator(PendingErrors.class, getModelObject());
		checkErrors(pkg, pendingErrors, pendingErrors.getErrors());
		setGroupErrorMessage();
	}
	
	/**
	 * Chooses the field text from the pending errors, then revalidates it. The field gets an empty
	 * string if a missing error is pending, the rejected text if a not-unique error is pending,
	 * and the model title otherwise. Example: a pending not-unique error holds "Ops", and "Ops"
	 * has since become unique while the model title is "Old". validateTitle then passes, and
	 * because "Old" differs from "Ops", applyChanges writes "Ops" into the model.
	 */
	private void checkErrors(DelegationPolicy pkg, PendingErrors pendingErrors, Map<String, CommitError> errors) {
		if (errors.containsKey(DELEGATION_POLICY_TITLE_MISSING)) {
			CommitError e = errors.get(DELEGATION_POLICY_TITLE_MISSING);
			// Cleared so that the field agrees with the pending missing-title error.
			titleText.setText(""); //$NON-NLS-1$
			showErrorDecorator(titleError, e.getTitle());
		} else if (errors.containsKey(DELEGATION_POLICY_TITLE_NOT_UNIQUE)) {
			CommitError e = errors.get(DELEGATION_POLICY_TITLE_NOT_UNIQUE);
			// The error's data is the rejected text that validateTitle stored as the third
			// argument to addError.
			String text = ensureNotNull((String)e.getData());
			titleText.setText(text);
			showErrorDecorator(titleError, e.getTitle());
		} else {
			titleText.setText(pkg.getTitle());
		}
		
		// Re-records or clears both error keys for whatever text the field now holds. The
		// decoration is updated as part of this.
		if (validateTitle(pkg, pendingErrors, titleText.getText())) {
			// make sure the model gets updated even if the user doesn't edit the control
			if (!pkg.getTitle().equals(titleText.getText())) {
				applyChanges(applyTitleChange);
			}
		}
	}
	
	/**
	 * Returns false at the first failed check, and the empty check comes first. An empty title is
	 * therefore never checked for uniqueness, and any existing not-unique key is left in place.
	 * Each passing check removes its own key. The decoration is hidden only when both checks pass.
	 * Example: for "" the missing error is added and false is returned; for a duplicate "Ops", the
	 * missing key is removed, the not-unique key is added, and false is returned.
	 */
	private boolean validateTitle(DelegationPolicy pkg, PendingErrors pendingErrors, String text) {
		if (text.length() == 0) {
			String errorMessage = getDashboard().getConfiguration().get(
					DelegationPoliciesKeys.GROUP_ERROR_TITLE_REQUIRED);
			pendingErrors.addError(DELEGATION_POLICY_TITLE_MISSING, errorMessage);
			setGroupErrorMessage();
			showErrorDecorator(titleError, errorMessage);
			return false;
		} else {
			pendingErrors.removeError(DELEGATION_POLICY_TITLE_MISSING);	
		}
		
		// Uniqueness is decided by the shared root model, which receives the policy along with the
		// candidate text.
		boolean unique = AdminConsoleRoot.getRoot().isDelegationPolicyTitleUnique(
				text, pkg);
		
		if (!unique) {
			String message = getDashboard().getConfiguration().get(
					DelegationPoliciesKeys.GROUP_ERROR_TITLE_NOT_UNIQUE);
			// The text is stored as the error's data so that checkErrors can restore it into the
			// field on the next modelChanged.
			pendingErrors.addError(DELEGATION_POLICY_TITLE_NOT_UNIQUE, 
					message, text);
			setGroupErrorMessage();
			showErrorDecorator(titleError, message);
			return false;
		} else {
			pendingErrors.removeError(DELEGATION_POLICY_TITLE_NOT_UNIQUE);
		}
		
		titleError.hide();
		return true;
	}
	
	/**
	 * Sets the header from the pending errors. If only the missing key is present, its title is
	 * shown; if both keys are present, the shared multiple-errors text is shown; if neither is
	 * present, the message is hidden. It needs a selected policy, because it reads the decorator
	 * from getModelObject().
	 */
	private void setGroupErrorMessage() {
		PendingErrors pendingErrors = 
			getModelObject().getDecorator(PendingErrors.class, getModelObject());
		Map<String,CommitError> errors = pendingErrors.getErrors();
		String title = null;
		for (String errorKey : DELIVERY_GROUP_ERRORS) {
			if (errors.containsKey(errorKey)) {
				// A second key was found, so the shared text replaces the first error's title and
				// scanning stops.
				if (title != null) {
					title = dashboard.getConfiguration().get(AdminConsoleKeys.COMMON_GROUP_MULTIPLE_ERRORS);
					break;
				}
				title = pendingErrors.getErrors().get(errorKey).getTitle();
			}
		}
		if (title == null) {
			mainGroup.hideErrorMessage();
		} else {
			mainGroup.setErrorMessage(title);
		}
	}
	
	/**
	 * Replaces each run of newline, carriage-return or tab characters, together with any
	 * whitespace around it, by one space. This keeps pasted multi-line text on the single-line
	 * field. Example: "a \n\t b" becomes "a b".
	 */
	private final class TitleVerifyListener implements VerifyListener {
		@Override
		public void verifyText(VerifyEvent e) {
			e.text = e.text.replaceAll("\\s*[\\n\\r\\t]+\\s*", " ");
		}
	}
	
	/**
	 * Apply title change
	 */
	private final class ApplyTitleChange implements IApplyModelChanges<DelegationPolicy> {
	
		/**
		 * Reads the trimmed field text rather than the model, so "  Ops  " is validated and saved
		 * as "Ops". It returns null when validation fails, leaving the policy unchanged. Otherwise
		 * it returns the one changed policy.
		 */
		@Override
		public ModelObject[] apply(DelegationPolicy pkg) {
			PendingErrors pendingErrors = getModelObject().getDecorator(PendingErrors.class, getModelObject());
			String text = titleText.getText().trim();
			
			if (!validateTitle(pkg, pendingErrors, text)) {
				return null;
			}
			
			pkg.setTitle(text);
			// Refreshes the master list so it shows the new title right away.
			policiesViewer.refresh();
			
			setGroupErrorMessage();
			
			return new ModelObject[] {pkg};
		}
	}
	
	/**
	 * Apply {@link DelegationPolicy#hasRelinkSecondary()} change
	 */
	private final class ApplyCanRelink implements IApplyModelChanges<DelegationPolicy> {
	
		/**
		 * All the toggle apply classes follow one rule: a selected toggle sets the matching flag
		 * to a new FlagValue, and a cleared toggle sets it to null. The presence of the flag on
		 * the policy therefore encodes the permission, and populate reads it back through the
		 * matching has method.
		 */
		@Override
		public ModelObject[] apply(DelegationPolicy pkg) {
			if (canRelink.getSelection())
				pkg.setRelinkSecondary(new FlagValue());
			else
				pkg.setRelinkSecondary(null);
				
			return new ModelObject[] {pkg};
		}
	}
	
	/**
	 * Apply {@link DelegationPolicy#hasManageSnapshots()} change
	 */
	private final class ApplyCanManageSnapshots implements IApplyModelChanges<DelegationPolicy> {
	
		@Override
		public ModelObject[] apply(DelegationPolicy pkg) {
			if (canManageSnapshots.getSelection())
				pkg.setManageSnapshots(new FlagValue());
			else
				pkg.setManageSnapshots(null);
				
			return new ModelObject[] {pkg};
		}
	}
	
	/**
	 * Apply {@link DelegationPolicy#hasPromotePackages()} change
	 */
	private final class ApplyCanPromotePackages implements IApplyModelChanges<DelegationPolicy> {
	
		@Override
		public ModelObject[] apply(DelegationPolicy pkg) {
			if (canPromotePackages.getSelection())
				pkg.setPromotePackages(new FlagValue());
			else
				pkg.setPromotePackages(null);
				
			return new ModelObject[] {pkg};
		}
	}
	
	/**
	 * Apply {@link DelegationPolicy#hasPromoteSecondaryPackages()} change
	 */
	private final class ApplyCanPromoteSecondary implements IApplyModelChanges<DelegationPolicy> {
	
		@Override
		public ModelObject[] apply(DelegationPolicy pkg) {
			if (canPromoteSecondary.getSelection())
				pkg.setPromoteSecondaryPackages(new FlagValue());
			else
				pkg.setPromoteSecondaryPackages(null);
				
			return new ModelObject[] {pkg};
		}
	}
	
	/**
	 * Apply {@link DelegationPolicy#hasInstallPrimaryPackage()} change
	 */
	private final class ApplyCanInstallPrincipal implements IApplyModelChanges<DelegationPolicy> {
	
		@Override
		public ModelObject[] apply(DelegationPolicy pkg) {
			// The canInstallPrincipal toggle drives the policy's primary-package install flag.
			if (canInstallPrincipal.getSelection())
				pkg.setInstallPrimaryPackage(new FlagValue());
			else
				pkg.setInstallPrimaryPackage(null);
				
			return new ModelObject[] {pkg};
		}
	}
	
	/**
	 * Apply {@link DelegationPolicy#hasControlAuthenticationLevel()} change
	 */
	private final class ApplyCanControlAuthentication implements IApplyModelChanges<DelegationPolicy> {
	
		@Override
		public ModelObject[] apply(DelegationPolicy pkg) {
			if (canControlAuthentication.getSelection())
				pkg.setControlAuthenticationLevel(new FlagValue());
			else
				pkg.setControlAuthenticationLevel(null);
				
			return new ModelObject[] {pkg};
		}
	}
	
	/**
	 * Apply {@link DelegationPolicy#hasSoftware()} change
	 */
	private final class ApplyCanManageSoftware implements IApplyModelChanges<DelegationPolicy> {
	
		@Override
		public ModelObject[] apply(DelegationPolicy pkg) {
			if (canManageSoftware.getSelection())
				pkg.setSoftware(new FlagValue());
			else
				pkg.setSoftware(null);
				
			return new ModelObject[] {pkg};
		}
	}
	
	/**
	 * Apply {@link DelegationPolicy#hasWorkspaceTasks()} change
	 */
	private final class ApplyCanManageWorkspaceTasks implements IApplyModelChanges<DelegationPolicy> {
	
		@Override
		public ModelObject[] apply(DelegationPolicy pkg) {
			if (canManageWorspaceTasks.getSelection())
				pkg.setWorkspaceTasks(new FlagValue());
			else
				pkg.setWorkspaceTasks(null);
				
			return new ModelObject[] {pkg};
		}
	}
	
	/**
	 * Apply {@link DelegationPolicy#hasGroupAssignment()} change
	 */
	private final class ApplyCanManageGroups implements IApplyModelChanges<DelegationPolicy> {
	
		@Override
		public ModelObject[] apply(DelegationPolicy pkg) {
			if (canManageGroups.getSelection())
				pkg.setGroupAssignment(new FlagValue());
			else
				pkg.setGroupAssignment(null);
				
			return new ModelObject[] {pkg};
		}
	}
	
	/**
	 * Apply {@link DelegationPolicy#hasNotifications()} change
	 */
	private final class ApplyCanManageNotifications implements IApplyModelChanges<DelegationPolicy> {
	
		@Override
		public ModelObject[] apply(DelegationPolicy pkg) {
			if (canManageNotifications.getSelection())
				pkg.setNotifications(new FlagValue());
			else
				pkg.setNotifications(null);
				
			return new ModelObject[] {pkg};
		}
	}
	
	/**
	 * Apply {@link DelegationPolicy#hasBranding()} change
	 */
	private final class ApplyCanManageBranding implements IApplyModelChanges<DelegationPolicy> {

		@Override
		public ModelObject[] apply(DelegationPolicy pkg) {
			if (canManageBranding.getSelection())
				pkg.setBranding(new FlagValue());
			else
				pkg.setBranding(null);
				
			return new ModelObject[] {pkg};
		}
	}
	
	/**
	 * Adds populate to the folder's tab contract so that modelChanged can refresh every tab
	 * through one loop over policyTabs.
	 */
	public interface IPolicyTab extends TransTabVerticalFolder.ITransTab {
		public void populate();
	}
	
	/**
	 * Holds six toggles, three in each column, each bound to one DelegationPolicy flag by its
	 * apply class.
	 */
	public class ConfigurationTab implements IPolicyTab {
		@Override
		public String getTitle() {
			return dashboard.getConfiguration().get(DelegationPoliciesKeys.TAB_CONFIGURATION_TITLE);
		}

		@Override
		public Font getFont() {
			return null;
		}

		@Override
		public Image getImage() {
			return dashboard.getImages().get(DelegationPoliciesKeys.TAB_CONFIGURATION_IMAGE);
		}

		@Override
		public Control createContents(TransComposite parent,
				ITransBackgroundContributor contributor) {

			ITransBrandingProvider branding = dashboard.getBranding();
			
			TransComposite bodyComposite = new TransComposite("configurationbody", branding, parent); //$NON-NLS-1$
			// Two equal columns 8 pixels apart. The left column spaces its toggles 18 pixels
			// apart, the right column 12.
			GridLayout layout = GridLayoutUtil.toNoMarginLayout(new GridLayout(2, true));
			layout.horizontalSpacing = 8;
			bodyComposite.setLayout(layout);
			bodyComposite.setBackgroundContributor(contributor);

			TransComposite left = new TransComposite("configurationleft", branding, bodyComposite); //$NON-NLS-1$
			layout = GridLayoutUtil.toNoMarginLayout(new GridLayout());
			layout.verticalSpacing = 18;
			left.setLayout(layout);
			left.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			left.setBackgroundContributor(contributor);
			
			TransComposite right = new TransComposite("configurationright", branding, bodyComposite); //$NON-NLS-1$
			layout = GridLayoutUtil.toNoMarginLayout(new GridLayout());
			layout.verticalSpacing = 12;
			right.setLayout(layout);
			right.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			right.setBackgroundContributor(contributor);
			
			// Creating a toggle assigns the outer field, which is what lets populate and the apply
			// classes reach it after the tab is built.
			canManageSoftware = new TransToggleWithDetails("software", dashboard, //$NON-NLS-1$
					left, 
					DelegationPoliciesKeys.MANAGE_SOFTWARE_IMAGE, 
					DelegationPoliciesKeys.MANAGE_SOFTWARE_TITLE, 
					DelegationPoliciesKeys.MANAGE_SOFTWARE_SUBTITLE);
			GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
			canManageSoftware.setLayoutData(data);
			canManageSoftware.setBackgroundContributor(contributor);
			// Connects the toggle to ApplyCanManageSoftware, so a change of selection sets or
			// clears the software flag.
			addApplyingSelectionListener(canManageSoftware, new ApplyCanManageSoftware());
			
			canManageWorspaceTasks = new TransToggleWithDetails("workspacetasks", dashboard, //$NON-NLS-1$
					left, 
					DelegationPoliciesKeys.MANAGE_WORKSPACE_TASKS_IMAGE, 
					DelegationPoliciesKeys.MANAGE_WORKSPACE_TASKS_TITLE, 
					DelegationPoliciesKeys.MANAGE_WORKSPACE_TASKS_SUBTITLE);
			data = new GridData(SWT.FILL, SWT.FILL, true, false);
			canManageWorspaceTasks.setLayoutData(data);
			canManageWorspaceTasks.setBackgroundContributor(contributor);
			addApplyingSelectionListener(canManageWorspaceTasks, new ApplyCanManageWorkspaceTasks());
			
			canManageBranding = new TransToggleWithDetails("branding", dashboard, //$NON-NLS-1$
					left, 
					DelegationPoliciesKeys.MANAGE_BRANDING_IMAGE, 
					DelegationPoliciesKeys.MANAGE_BRANDING_TITLE, 
					DelegationPoliciesKeys.MANAGE_BRANDING_SUBTITLE);
			data = new GridData(SWT.FILL, SWT.FILL, true, false);
			canManageBranding.setLayoutData(data);
			canManageBranding.setBackgroundContributor(contributor);
			addApplyingSelectionListener(canManageBranding, new ApplyCanManageBranding());

			canManageNotifications = new TransToggleWithDetails("notifications", dashboard, //$NON-NLS-1$
					right, 
					DelegationPoliciesKeys.MANAGE_NOTIFICATIONS_IMAGE, 
					DelegationPoliciesKeys.MANAGE_NOTIFICATIONS_TITLE, 
					DelegationPoliciesKeys.MANAGE_NOTIFICATIONS_SUBTITLE);
			data = new GridData(SWT.FILL, SWT.FILL, true, false);
			canManageNotifications.setLayoutData(data);
			canManageNotifications.setBackgroundContributor(contributor);
			addApplyingSelectionListener(canManageNotifications, new ApplyCanManageNotifications());

			canManageGroups = new TransToggleWithDetails("groups", dashboard, //$NON-NLS-1$
					right, 
					DelegationPoliciesKeys.MANAGE_GROUPS_IMAGE, 
					DelegationPoliciesKeys.MANAGE_GROUPS_TITLE, 
					DelegationPoliciesKeys.MANAGE_GROUPS_SUBTITLE);
			data = new GridData(SWT.FILL, SWT.FILL, true, false);
			canManageGroups.setLayoutData(data);
			canManageGroups.setBackgroundContributor(contributor);
			addApplyingSelectionListener(canManageGroups, new ApplyCanManageGroups());
			
			canControlAuthentication = new TransToggleWithDetails("controlauthentication", dashboard, //$NON-NLS-1$
					right, 
					DelegationPoliciesKeys.CONTROL_AUTHENTICATION_IMAGE, 
					DelegationPoliciesKeys.CONTROL_AUTHENTICATION_TITLE, 
					DelegationPoliciesKeys.CONTROL_AUTHENTICATION_SUBTITLE);
			data = new GridData(SWT.FILL, SWT.FILL, true, false);
			canControlAuthentication.setLayoutData(data);
			canControlAuthentication.setBackgroundContributor(contributor);
			addApplyingSelectionListener(canControlAuthentication, new ApplyCanControlAuthentication());
			
			// The toggles' initial state is set between setUpdating(true) and setUpdating(false)
			// only when isRefreshing() is false. If a refresh is already in progress, its updating
			// state is left as it is.
			boolean updating = !isRefreshing();
			if (updating) setUpdating(true);		
			populate();
			if (updating) setUpdating(false);
			
			return bodyComposite;
		}

		@Override
		public void populate() {
			DelegationPolicy policy = getModelObject();
			// Returns early until the tab has been built or a policy is selected. Only the first
			// toggle is checked, because all six are created together in createContents.
			if (canManageSoftware == null || policy == null) {
				return;
			}
			canManageSoftware.setSelected(policy.hasSoftware());
			canManageWorspaceTasks.setSelected(policy.hasWorkspaceTasks());
			canManageBranding.setSelected(policy.hasBranding());
			canManageNotifications.setSelected(policy.hasNotifications());
			canManageGroups.setSelected(policy.hasGroupAssignment());
			canControlAuthentication.setSelected(policy.hasControlAuthenticationLevel());
		}		
	}
	
	/**
	 * Holds five toggles, three on the left and two on the right, built and populated the same way
	 * as ConfigurationTab.
	 */
	public class RuntimeTab implements IPolicyTab {
		@Override
		public String getTitle() {
			return dashboard.getConfiguration().get(DelegationPoliciesKeys.TAB_RUNTIME_TITLE);
		}

		@Override
		public Font getFont() {
			return null;
		}

		@Override
		public Image getImage() {
			return dashboard.getImages().get(DelegationPoliciesKeys.TAB_RUNTIME_IMAGE);
		}

		@Override
		public Control createContents(TransComposite parent,
				ITransBackgroundContributor contributor) {

			ITransBrandingProvider branding = dashboard.getBranding();
			
			TransComposite bodyComposite = new TransComposite("runtimebody", branding, parent); //$NON-NLS-1$
			GridLayout layout = GridLayoutUtil.toNoMarginLayout(new GridLayout(2, true));
			layout.horizontalSpacing = 8;
			bodyComposite.setLayout(layout);
			bodyComposite.setBackgroundContributor(contributor);

			TransComposite left = new TransComposite("runtimeleft", branding, bodyComposite); //$NON-NLS-1$
			layout = GridLayoutUtil.toNoMarginLayout(new GridLayout());
			layout.verticalSpacing = 18;
			left.setLayout(layout);
			left.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			left.setBackgroundContributor(contributor);
			
			TransComposite right = new TransComposite("runtimeright", branding, bodyComposite); //$NON-NLS-1$
			layout = GridLayoutUtil.toNoMarginLayout(new GridLayout());
			layout.verticalSpacing = 12;
			right.setLayout(layout);
			right.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			right.setBackgroundContributor(contributor);
			
			canRelink = new TransToggleWithDetails("canrelink", dashboard, //$NON-NLS-1$
					left, 
					DelegationPoliciesKeys.RELINK_SECONDARY_IMAGE, 
					DelegationPoliciesKeys.RELINK_SECONDARY_TITLE, 
					DelegationPoliciesKeys.RELINK_SECONDARY_SUBTITLE);
			GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
			canRelink.setLayoutData(data);
			canRelink.setBackgroundContributor(contributor);
			addApplyingSelectionListener(canRelink, new ApplyCanRelink());
			
			canManageSnapshots = new TransToggleWithDetails("snapshots", dashboard, //$NON-NLS-1$
					left, 
					DelegationPoliciesKeys.MANAGE_SNAPSHOTS_IMAGE, 
					DelegationPoliciesKeys.MANAGE_SNAPSHOTS_TITLE, 
					DelegationPoliciesKeys.MANAGE_SNAPSHOTS_SUBTITLE);
			data = new GridData(SWT.FILL, SWT.FILL, true, false);
			canManageSnapshots.setLayoutData(data);
			canManageSnapshots.setBackgroundContributor(contributor);
			addApplyingSelectionListener(canManageSnapshots, new ApplyCanManageSnapshots());
			
			canPromotePackages = new TransToggleWithDetails("promotepackages", dashboard, //$NON-NLS-1$
					left, 
					DelegationPoliciesKeys.PROMOTE_PACKAGES_IMAGE, 
					DelegationPoliciesKeys.PROMOTE_PACKAGES_TITLE, 
					DelegationPoliciesKeys.PROMOTE_PACKAGES_SUBTITLE);
			data = new GridData(SWT.FILL, SWT.FILL, true, false);
			canPromotePackages.setLayoutData(data);
			canPromotePackages.setBackgroundContributor(contributor);
			addApplyingSelectionListener(canPromotePackages, new ApplyCanPromotePackages());
			
			canInstallPrincipal = new TransToggleWithDetails("installprincipal", dashboard, //$NON-NLS-1$
					right, 
					DelegationPoliciesKeys.INSTALL_PRINCIPAL_IMAGE, 
					DelegationPoliciesKeys.INSTALL_PRINCIPAL_TITLE, 
					DelegationPoliciesKeys.INSTALL_PRINCIPAL_SUBTITLE);
			data = new GridData(SWT.FILL, SWT.FILL, true, false);
			canInstallPrincipal.setLayoutData(data);
			canInstallPrincipal.setBackgroundContributor(contributor);
			addApplyingSelectionListener(canInstallPrincipal, new ApplyCanInstallPrincipal());
			
			// The PROPAGATE_PROMOTION keys label the canPromoteSecondary toggle, which
			// ApplyCanPromoteSecondary maps to the secondary-package promotion flag.
			canPromoteSecondary = new TransToggleWithDetails("promotesecondary", dashboard, //$NON-NLS-1$
					right, 
					DelegationPoliciesKeys.PROPAGATE_PROMOTION_IMAGE, 
					DelegationPoliciesKeys.PROPAGATE_PROMOTION_TITLE, 
					DelegationPoliciesKeys.PROPAGATE_PROMOTION_SUBTITLE);
			data = new GridData(SWT.FILL, SWT.FILL, true, false);
			canPromoteSecondary.setLayoutData(data);
			canPromoteSecondary.setBackgroundContributor(contributor);
			addApplyingSelectionListener(canPromoteSecondary, new ApplyCanPromoteSecondary());
			
			// Same guard as in ConfigurationTab: updating is toggled only when no refresh is
			// already running.
			boolean updating = !isRefreshing();
			if (updating) setUpdating(true);		
			populate();
			if (updating) setUpdating(false);
			
			return bodyComposite;
		}

		@Override
		public void populate() {
			DelegationPolicy policy = getModelObject();
			// Skips work until this tab's toggles exist and a policy is selected. canRelink stands
			// in for all five toggles.
			if (canRelink == null || policy == null) {
				return;
			}
			canRelink.setSelected(policy.hasRelinkSecondary());
			canManageSnapshots.setSelected(policy.hasManageSnapshots());
			canPromotePackages.setSelected(policy.hasPromotePackages());
			canInstallPrincipal.setSelected(policy.hasInstallPrimaryPackage());
			canPromoteSecondary.setSelected(policy.hasPromoteSecondaryPackages());
		}
	}
}
