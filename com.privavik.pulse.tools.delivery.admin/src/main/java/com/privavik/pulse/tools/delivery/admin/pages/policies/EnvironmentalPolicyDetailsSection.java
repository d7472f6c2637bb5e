/*
 * Shows and edits the details of the environmental policy selected in a master list: a title
 * field, a warning icon tied to whether an IntelliJ pack family is loaded, and four vertical tabs.
 * Selection events from the master section hand the first selected policy to setModelObject.
 * modelChanged refills the title, rebuilds the sorted property set the tabs read through
 * getProperties, repopulates each tab and then runs checkErrors. Title edits pass through a verify
 * listener that flattens line breaks, then an applying modify listener that runs ApplyTitleChange,
 * which validates before writing the model. Validation results live as keyed entries in the
 * policy's PendingErrors decorator, and setGroupErrorMessage turns them into the group's error
 * banner.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTabVerticalFolder;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.JetBrainsPackVersionUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageProperty;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.PoliciesReadOnlyAccessControl;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChangesOnDrop;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.CommitError;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PendingErrors;

import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Follows the master section's selection so the details track the first selected policy; each tab
 * it creates receives this section as its owner.
 */
public class EnvironmentalPolicyDetailsSection extends
		ConsoleVersionedModelObjectSection<EnvironmentalPolicy> implements
		ISelectionChangedListener {

	/**
	 * Keys of the title errors in the policy's PendingErrors map; checkErrors, validateTitle and
	 * setGroupErrorMessage all look entries up by these values.
	 */
	private static final String ENVIRONMENTAL_POLICY_TITLE_MISSING = "environmental.policy.title.missing";
	private static final String ENVIRONMENTAL_POLICY_TITLE_NOT_UNIQUE = "environmental.policy.title.not.unique";

	private IAdminDashboard dashboard;
	private TransTableViewer policiesViewer;
	public TransGroup group;

	private TransText titleText;
	/**
	 * Created lazily by getTabs and kept, so every refresh populates the same four tab instances.
	 */
	private IEnvironmentalTab[] tabs;
	private TransLabel jetbrainsWarning;
	/**
	 * Kept in a field so checkErrors can reapply the same change object that the title modify
	 * listener uses.
	 */
	private ApplyTitleChange applyTitleChange;
	/**
	 * Sorted working copy of the selected policy's properties, replaced on each modelChanged; tabs
	 * read it through getProperties.
	 */
	private SortedSet<DeliveryPackageProperty> properties;

	public EnvironmentalPolicyDetailsSection(IAdminDashboard dashboard,
			PoliciesMasterSection masterSection) {
		super(dashboard);
		this.dashboard = dashboard;
		// Registering here lets later selections in the master list reach selectionChanged; only
		// environmental master sections also report pack loads to this section.
		masterSection.addSelectionChangedListener(this);
		policiesViewer = masterSection.getPoliciesViewer();
		if (masterSection instanceof EnvironmentalPoliciesMasterSection) {
			((EnvironmentalPoliciesMasterSection) masterSection)
					.setPackLoadListener(this);
		}
	}

	public Control getControl() {
		return group;
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		IStructuredSelection selection = (IStructuredSelection) event
				.getSelection();
		// An empty selection leaves the previously shown policy in place rather than clearing the
		// fields.
		if (selection.isEmpty()) {
			return;
		}
		// Only the first element counts on a multi-selection, and it must be an
		// EnvironmentalPolicy or the cast fails.
		setModelObject((EnvironmentalPolicy) selection.getFirstElement());

	}

	@Override
	protected Control doCreateControls(Composite parent) {

		ITransBrandingProvider branding = dashboard.getBranding();
		group = new TransGroup("envpolicygroup", branding, parent);
		group.setAccessControl(new PoliciesReadOnlyAccessControl());
		GridLayout layout = GridLayoutUtil.toNoMarginLayout(new GridLayout(1,
				true));
		layout.verticalSpacing = 8;
		group.setLayout(layout);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		group.setLayoutData(gd);
		group.setText(dashboard.getConfiguration().get(
				EnvironmentalPoliciesKeys.DETAILS_GROUP));
		group.addAction(new DeliveryHelpAction(getDashboard(),
				AdminHelpLink.access_selected_environmental_policy));

		// title:
		TransComposite rowContainer = new TransComposite("brandingcomp",
				branding, group);
		// Two equal-width columns split the title row in half: label and text on the left, the
		// warning icon on the right.
		GridLayout rowLayout = new GridLayout(2, true);
		rowContainer.setLayout(GridLayoutUtil.toNoMarginLayout(rowLayout));
		rowLayout.verticalSpacing = 0;
		rowContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
				false, 2, 1));
		rowContainer.setBackgroundContributor(group);

		TransComposite left = new TransComposite("brandingleft", branding,
				rowContainer);
		GridLayout leftLayout = GridLayoutUtil
				.toLeftColumnLayout(new GridLayout(2, false));
		leftLayout.marginBottom = 0;
		left.setLayout(leftLayout);
		left.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		left.setBackgroundContributor(group);
		TransLabel titleLabel = new TransLabel(branding, left);
		titleLabel.setBackgroundContributor(group);
		GridData gd_lbl_Title = new GridData(SWT.FILL, SWT.CENTER, false,
				false);
		gd_lbl_Title.widthHint = 48;
		titleLabel.setAlignment(SWT.CENTER);
		titleLabel.setLayoutData(gd_lbl_Title);
		titleLabel.setText(dashboard.getConfiguration().get(
				EnvironmentalPoliciesKeys.TITLE_LABEL));

		titleText = new TransText("EnvironmentalPolicyTitle",
				dashboard.getBranding(), left, SWT.BORDER | SWT.SINGLE);
		GridData gd_txt_EditTitle = new GridData(SWT.FILL, SWT.CENTER, true,
				false);
		gd_txt_EditTitle.widthHint = 50;
		titleText.setLayoutData(gd_txt_EditTitle);
		// The verify listener rewrites typed or pasted text before it reaches the field, so the
		// modify listener added below only sees single-line input.
		titleText.addVerifyListener(new TitleVerifyListener());

		applyTitleChange = new ApplyTitleChange();
		addApplyingModifyListener(titleText, applyTitleChange);

		TransComposite rigthBrandingComposite = new TransComposite(
				"brandingright", branding, rowContainer);
		GridLayout rightLayout = GridLayoutUtil
				.toRightColumnLayout(new GridLayout());
		rightLayout.marginBottom = 0;
		rigthBrandingComposite.setLayout(rightLayout);
		rigthBrandingComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, false));
		rigthBrandingComposite.setBackgroundContributor(group);

		createJetbrainsWarning(rigthBrandingComposite, branding);

		TransTabVerticalFolder tabs = new TransTabVerticalFolder(
				"envpolicytabs", branding, 24);
		tabs.setShowTopLine(true);
		tabs.createControls(group);
		tabs.setBackgroundContributor(group);
		GridData tabsLayoutData = new GridData(GridData.FILL, GridData.FILL,
				true, true);
		tabs.getControl().setLayoutData(tabsLayoutData);

		// getTabs builds the tab instances on first use, so this call fixes their folder order as
		// launching, properties, workspace, software.
		tabs.setTabs(getTabs());

		return group;
	}

	private void createJetbrainsWarning(TransComposite parent,
			ITransBrandingProvider theming) {
		jetbrainsWarning = new TransLabel(theming, parent);
		jetbrainsWarning.setImage(dashboard.getImages().get(
				AdminConsoleKeys.NOTIFICATION_WARNING_IMAGE));
		jetbrainsWarning.setToolTipText(dashboard.getConfiguration().get(
				PoliciesKeys.JETBRAINS_WARNING_MESSAGE));
		GridData layoutData = new GridData(SWT.RIGHT, SWT.BOTTOM, true, false);
		jetbrainsWarning.setLayoutData(layoutData);
		jetbrainsWarning.setCropEnabled(true);
		// Without a console root the label keeps its default visibility; otherwise it shows only
		// while the IntelliJ pack family is present.
		if (AdminConsoleRoot.getRoot() != null) {
			jetbrainsWarning.setVisible(AdminConsoleRoot.getRoot()
					.getPackFamilyByID(JetBrainsPackVersionUtil.INTELLIJ_FAMILY) != null);
		}
	}

	/**
	 * Builds one tab in the folder labelled with the page's scope name and appends the page to the
	 * caller's list, keeping pages in creation order.
	 */
	public CTabItem createTabItem(CTabFolder tab,
			EnvironmentalPolicyTabComposite page,
			List<EnvironmentalPolicyTabComposite> pages) {
		CTabItem item = new CTabItem(tab, SWT.NONE);
		item.setText(page.getScope().getName());
		item.setControl(page.getControl());
		pages.add(page);
		return item;
	}

	private IEnvironmentalTab[] getTabs() {
		if (tabs == null) {
			tabs = new IEnvironmentalTab[4];
			tabs[0] = new EnvironmentalPolicyLaunchingTab(getDashboard(), this);
			tabs[1] = new EnvironmentalPolicyPropertiesTab(getDashboard(), this);
			tabs[2] = new EnvironmentalPolicyWorkspaceTab(getDashboard(), this);
			tabs[3] = new EnvironmentalPolicySoftwareTab(getDashboard(), this);
		}
		return tabs;
	}

	/**
	 * When a policy is selected, only updates whose id matches it cause a refresh. When nothing is
	 * selected, no update causes a refresh. Each matching object in the array triggers
	 * its own refresh.
	 */
	@Override
	protected void modelUpdated(ModelObject... modelObjects) {
		EnvironmentalPolicy selectedPolicy = getModelObject();
		for (ModelObject modelObject : modelObjects) {
			if (modelObject instanceof EnvironmentalPolicy) {
				EnvironmentalPolicy policy = (EnvironmentalPolicy) modelObject;
				if (selectedPolicy != null
						&& policy.getId().equals(selectedPolicy.getId())) {
					modelChanged();
				}
			}
		}
	}

	@Override
	protected void modelChanged() {
		EnvironmentalPolicy model = getModelObject();
		// Requires a selected policy, since getModelObject is dereferenced without a null check.
		titleText.setText(ensureNotNull(model.getTitle()));
		// A fresh TreeSet per refresh keeps values from a previously shown policy out; with no
		// comparator, properties are ordered and deduplicated by natural ordering, so two
		// properties comparing equal collapse into one.
		setProperties(new TreeSet<DeliveryPackageProperty>());
		// Either the properties holder or its list may be null, in which case the tabs see an
		// empty set.
		if (model.getProperties() != null
				&& model.getProperties().getProperties() != null)
			getProperties().addAll(model.getProperties().getProperties());
		// Tabs populate only after the property set is rebuilt, so they read the current policy's
		// values.
		for (IEnvironmentalTab tab : getTabs()) {
			tab.populate();
		}
		group.layout(true, true);
		// Runs last so pending title errors can overwrite the title just loaded from the model.
		checkErrors();
	}

	public void checkErrors() {
		PendingErrors errors = getModelObject().getDecorator(
				PendingErrors.class, getModelObject());
		Map<String, CommitError> map = errors.getErrors();

		// A pending missing-title error means the field must show empty even though the model
		// still holds its last accepted title.
		if (map.containsKey(ENVIRONMENTAL_POLICY_TITLE_MISSING)) {
			titleText.setText("");
		}

		// For a non-unique title the field shows the error's data, which validateTitle supplies as
		// the rejected title, so the user keeps seeing what was typed.
		if (map.containsKey(ENVIRONMENTAL_POLICY_TITLE_NOT_UNIQUE)) {
			CommitError error = map.get(ENVIRONMENTAL_POLICY_TITLE_NOT_UNIQUE);
			titleText
					.setText(ensureNotNull((String) error
							.getData()));
		}

		// Revalidates the text now in the field; validation itself removes resolved error keys,
		// and a passing title that differs from the model is applied. Example: model title "Lab"
		// with a pending not-unique error holding "Office"; once "Office" is unique, the model
		// becomes "Office". This comparison uses untrimmed text, while ApplyTitleChange trims
		// before storing.
		if (validateTitle(getModelObject(), errors, titleText.getText())) {
			if (!titleText.getText().equals(getModelObject().getTitle()))
				applyChanges(applyTitleChange);
		}
		setGroupErrorMessage();
	}

	private boolean validateTitle(EnvironmentalPolicy policy,
			PendingErrors errors, String title) {
		// The missing check returns early, so an empty title leaves any earlier not-unique entry
		// in the map; setGroupErrorMessage still shows the missing message because it checks that
		// key first.
		if (title.length() == 0) {
			errors.addError(
					ENVIRONMENTAL_POLICY_TITLE_MISSING,
					getDashboard().getConfiguration().get(
							AccessPoliciesKeys.TITLE_REQUIRED_GROUP_ERROR));
			setGroupErrorMessage();
			return false;
		} else {
			errors.removeError(ENVIRONMENTAL_POLICY_TITLE_MISSING);
		}

		// Requires AdminConsoleRoot.getRoot() to be non-null here; the policy itself is passed
		// along with the candidate title.
		if (!AdminConsoleRoot.getRoot().isEnvironmentalPolicyTitleUnique(title,
				policy)) {
			errors.addError(
					ENVIRONMENTAL_POLICY_TITLE_NOT_UNIQUE,
					getDashboard().getConfiguration().get(
							AccessPoliciesKeys.TITLE_NOT_UNIQUE_GROUP_ERROR),
					title);
			setGroupErrorMessage();
			return false;
		} else {
			errors.removeError(ENVIRONMENTAL_POLICY_TITLE_NOT_UNIQUE);
		}

		return true;
	}

	private void setGroupErrorMessage() {
		EnvironmentalPolicy policy = getModelObject();
		PendingErrors errors = policy.getDecorator(
				PendingErrors.class, policy);
		Map<String, CommitError> map = errors.getErrors();
		// A missing title takes precedence over a non-unique one when both keys are present; with
		// neither, the banner is hidden.
		if (map.containsKey(ENVIRONMENTAL_POLICY_TITLE_MISSING)) {
			group.setErrorMessage(getDashboard().getConfiguration().get(
					AccessPoliciesKeys.TITLE_REQUIRED_GROUP_ERROR));
		} else if (map.containsKey(ENVIRONMENTAL_POLICY_TITLE_NOT_UNIQUE)) {
			group.setErrorMessage(getDashboard().getConfiguration().get(
					AccessPoliciesKeys.TITLE_NOT_UNIQUE_GROUP_ERROR));
		} else {
			group.hideErrorMessage();
		}
	}

	/**
	 * This override and those for addApplyingModifyListener, isRefreshing and setUpdating only
	 * delegate to the superclass with unchanged behaviour.
	 */
	@Override
	public void applyChanges(IApplyModelChanges<EnvironmentalPolicy> apply) {
		super.applyChanges(apply);
	}

	@Override
	public <F extends VersionedModelObject> void addApplyingModifyListener(
			TransText text, IApplyModelChanges<F> apply) {
		super.addApplyingModifyListener(text, apply);
	}

	@Override
	public <F extends VersionedModelObject> void addApplyingDropListener(
			DropTarget target, IApplyModelChangesOnDrop<F> apply) {
		// Unlike the neighbouring overrides, this one does not call super: it attaches an
		// ApplyingDropListener for the given apply directly to the drop target.
		target.addDropListener(new ApplyingDropListener<F>(
				apply));
	}

	@Override
	public boolean isRefreshing() {
		return super.isRefreshing();
	}

	@Override
	public void setUpdating(boolean updating) {
		super.setUpdating(updating);
	}

	/**
	 * Public so the tabs can share the set; modelChanged replaces it on every refresh, so a
	 * reference kept across selections goes stale.
	 */
	public void setProperties(SortedSet<DeliveryPackageProperty> properties) {
		this.properties = properties;
	}

	public SortedSet<DeliveryPackageProperty> getProperties() {
		return properties;
	}

	public void updateJetbrainsWarning() {
		// getControl returns group, so this may only be called after doCreateControls has run.
		final Display display = getControl().getDisplay();
		if (display != null && !display.isDisposed()) {
			// asyncExec runs the update later on the UI thread, so pack-load notifications from
			// any thread can change the label; a disposed display schedules nothing.
			display.asyncExec(new UpdateJetbrainsWarningRunnable());
		}
	}

	private final class UpdateJetbrainsWarningRunnable implements Runnable {
		@Override
		public void run() {
			// Null checks cover running before the label exists or without a console root;
			// visibility uses the same IntelliJ pack-family test as createJetbrainsWarning.
			if (jetbrainsWarning != null && AdminConsoleRoot.getRoot() != null) {
				jetbrainsWarning.setVisible(AdminConsoleRoot.getRoot()
						.getPackFamilyByID(
								JetBrainsPackVersionUtil.INTELLIJ_FAMILY) != null);
			}
		}
	}

	private final class TitleVerifyListener implements VerifyListener {
		public void verifyText(VerifyEvent e) {
			// Collapses each run of line breaks or tabs, together with surrounding whitespace,
			// into one space: typing or pasting "a \n\tb" inserts "a b".
			e.text = e.text.replaceAll("\\s*[\\n\\r\\t]+\\s*", " ");
		}
	}

	private final class ApplyTitleChange implements
			IApplyModelChanges<EnvironmentalPolicy> {
		public ModelObject[] apply(EnvironmentalPolicy model) {
			// Errors are read from the selected policy's decorator, while validation and the new
			// title use the passed-in model.
			EnvironmentalPolicy policy = getModelObject();
			PendingErrors errors = policy.getDecorator(
					PendingErrors.class, policy);
			// Trimming means leading or trailing spaces never reach the model, and a title of only
			// spaces counts as missing.
			String title = titleText.getText().trim();
			// Returning null on failure leaves the model unchanged; the errors just recorded drive
			// the banner.
			if (!validateTitle(model, errors, title))
				return null;

			model.setTitle(title);

			// Refreshing the master viewer makes the list show the new title right away.
			policiesViewer.refresh();
			setGroupErrorMessage();

			// The changed policy is returned as the only updated object.
			return new ModelObject[] { model };
		}
	}

}
