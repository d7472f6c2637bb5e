/*
 * Builds a dashboard group that shows and edits a delivery package's access, security and
 * environmental policy, one combo each. Each combo lists the active policies, sorted and labelled
 * by title, and its hyperlink reveals the selected policy in navigation. A selection change goes
 * through addApplyingSelectionListener to an apply object that writes the chosen policy ID into
 * the package's policies. A listener on the console root and the data service turns any added,
 * updated or inbound policy into modelChanged. modelChanged posts runnables to the display thread
 * that sync the group's visibility, its enablement and the combo contents.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.IVersionedModelObjectListener;
import com.privavik.pulse.common.delivery.model.JetBrainsPackVersionUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.model.AccessPoliciesNode;
import com.privavik.pulse.tools.delivery.admin.model.EnvironmentalPoliciesNode;
import com.privavik.pulse.tools.delivery.admin.model.SecurityPoliciesNode;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.Set;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PackagePoliciesSection extends
		ConsoleVersionedModelObjectSection<DeliveryPackage> {

	/**
	 * The group doubles as the control returned to the base class; the listener cleanup is tied to
	 * its disposal.
	 */
	private TransGroup group;
	private TransComboWithDetails accessPolicyCombo;
	private TransComboWithDetails securityPolicyCombo;
	private TransComboWithDetails environmentalPolicyCombo;
	/**
	 * Kept so syncVisibilityOfGroup can toggle exclude, which takes the group out of the parent's
	 * grid layout rather than just hiding it.
	 */
	private GridData groupGridData;
	/**
	 * Kept so the parent can be laid out again after the group is excluded or included.
	 */
	private Composite groupParent;

	public PackagePoliciesSection(IAdminDashboard adminDashboard) {
		super(adminDashboard);
	}

	/**
	 * Creates the three combos and registers one shared PoliciesListener with two sources. All
	 * three combos are configured the same way and differ only in keys, reveal target and apply
	 * object.
	 */
	@Override
	protected Control doCreateControls(Composite parent) {
		group = new TransGroup("policiesgroup", getDashboard().getBranding(),
				parent);
		GridLayout layout = GridLayoutUtil.toGroupWithTableLayout(new GridLayout());
		group.setLayout(layout);
		groupGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		group.setLayoutData(groupGridData);
		group.setText(getDashboard().getConfiguration().get(
				PackageDetailsKeys.POLICIES_GROUP));
		group.addAction(new DeliveryHelpAction(getDashboard(),
				AdminHelpLink.package_configuration_policies));

		// Captured here because syncVisibilityOfGroup needs the parent later, after creation has
		// returned.
		groupParent = parent;

		accessPolicyCombo = new TransComboWithDetails("accesspolicy",
				getDashboard(),
				group,
				PackageDetailsKeys.POLICIES_ACCESS_POLICY_ICON,
				PackageDetailsKeys.POLICIES_ACCESS_POLICY_TITLE,
				PackageDetailsKeys.POLICIES_ACCESS_POLICY_MESSAGE,
				PackageDetailsKeys.POLICIES_ACCESS_POLICY_GOTO_LABEL);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		accessPolicyCombo.setLayoutData(gd);
		accessPolicyCombo.setBackgroundContributor(group);
		accessPolicyCombo.setContentProvider(new ArrayContentProvider());
		accessPolicyCombo.setLabelProvider(new PolicyLabelProvider());
		accessPolicyCombo.setSorter(new PolicySorter());
		accessPolicyCombo
				.addHyperlinkSelectionListener(new AccessPoliciesRevealListener());
		// User selections in this combo go through ApplyAccessPolicyChange, which decides whether
		// anything in the model changes.
		addApplyingSelectionListener(accessPolicyCombo,
				new ApplyAccessPolicyChange());

		securityPolicyCombo = new TransComboWithDetails("securitypolicy",
				getDashboard(),
				group,
				PackageDetailsKeys.POLICIES_SECURITY_POLICY_ICON,
				PackageDetailsKeys.POLICIES_SECURITY_POLICY_TITLE,
				PackageDetailsKeys.POLICIES_SECURITY_POLICY_MESSAGE,
				PackageDetailsKeys.POLICIES_SECURITY_POLICY_GOTO_LABEL);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		securityPolicyCombo.setLayoutData(gd);
		securityPolicyCombo.setBackgroundContributor(group);
		securityPolicyCombo.setContentProvider(new ArrayContentProvider());
		securityPolicyCombo.setLabelProvider(new PolicyLabelProvider());
		securityPolicyCombo.setSorter(new PolicySorter());
		securityPolicyCombo
				.addHyperlinkSelectionListener(new SecurityPoliciesRevealListener());
		addApplyingSelectionListener(securityPolicyCombo,
				new ApplySecurityPolicyChange());

		environmentalPolicyCombo = new TransComboWithDetails(
				"environmentalpolicy",
				getDashboard(),
				group,
				PackageDetailsKeys.POLICIES_ENVIRONMENTAL_POLICY_ICON,
				PackageDetailsKeys.POLICIES_ENVIRONMENTAL_POLICY_TITLE,
				PackageDetailsKeys.POLICIES_ENVIRONMENTAL_POLICY_MESSAGE,
				PackageDetailsKeys.POLICIES_ENVIRONMENTAL_POLICY_GOTO_LABEL);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		environmentalPolicyCombo.setLayoutData(gd);
		environmentalPolicyCombo.setBackgroundContributor(group);
		environmentalPolicyCombo.setContentProvider(new ArrayContentProvider());
		environmentalPolicyCombo.setLabelProvider(new PolicyLabelProvider());
		environmentalPolicyCombo.setSorter(new PolicySorter());
		environmentalPolicyCombo
				.addHyperlinkSelectionListener(new EnvironmentalPolicyRevealListener());
		addApplyingSelectionListener(environmentalPolicyCombo,
				new ApplyEnvironmentalPolicyChange());

		// One instance serves both registrations, so the dispose listener below can remove exactly
		// what was added.
		final PoliciesListener listener = new PoliciesListener();
		AdminConsoleRoot.getRoot().addVersionedModelObjectListener(
				listener);
		DeliveryDataService.getInstance()
				.addInboundModelObjectsListener(listener);
		// Without this removal the root and data service would keep calling modelChanged on a
		// section whose group is gone.
		group.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				AdminConsoleRoot.getRoot().removeVersionedModelObjectListener(
						listener);
				DeliveryDataService.getInstance()
						.removeInboundModelObjectsListener(listener);
			}
		});

		return group;
	}

	/**
	 * Reacts only to DeliveryPackage updates whose ID matches the shown package, or to any package
	 * while none is shown. modelChanged runs once per matching object, so two matching entries
	 * post two rounds of runnables.
	 */
	@Override
	protected void modelUpdated(ModelObject... updatedObject) {
		DeliveryPackage localModelObject = getModelObject();
		for (ModelObject modelObject : updatedObject) {
			if ((modelObject instanceof DeliveryPackage)
					&& (localModelObject == null || ((DeliveryPackage) modelObject)
							.getId().equals(localModelObject.getId()))) {
				modelChanged();
			}
		}
	}

	@Override
	protected void modelChanged() {
		DeliveryPackage deliveryPackage = getModelObject();
		// With no package there is nothing to show, so no runnables are posted.
		if (deliveryPackage == null) {
			return;
		}

		// Widget.getDisplay throws once the widget is disposed, so the check must come first;
		// listeners may still fire after disposal.
		if (!group.isDisposed()) {
			// The runnables go to the display thread in the order they are posted: visibility is
			// synced first, then enablement, then combo contents. The last two hold the package
			// captured here, not whatever getModelObject returns when they run.
			group.getDisplay().asyncExec(new Runnable() {
				public void run() {
					// Checked again because the group can be disposed between posting and running.
					if (!group.isDisposed()) {
						syncVisibilityOfGroup();
					}
				}
			});
			group.getDisplay().asyncExec(
					new SectionEnablementRunnable(deliveryPackage));
			group.getDisplay().asyncExec(new ModelChangedRunnable(deliveryPackage));
		}
	}

	/**
	 * Reads the current model object, not a captured one. The relayout runs only when exclude
	 * actually flips, so repeated calls with the same package state do no layout work.
	 */
	private void syncVisibilityOfGroup() {
		DeliveryPackage deliveryPackage = getModelObject();
		if (deliveryPackage == null) {
			return;
		}
		if (deliveryPackage.isSecondaryPackage()) {
			// secondary packages hide the policies group
			if (!groupGridData.exclude) {
				groupGridData.exclude = true;
				group.setVisible(false);
				// Changing exclude has no effect until the parent is laid out again; layout(true,
				// true) also refreshes all descendants.
				groupParent.layout(true, true);
			}
		} else {
			if (groupGridData.exclude) {
				groupGridData.exclude = false;
				group.setVisible(true);
				groupParent.layout(true, true);
			}
		}
	}

	/**
	 * Toggles the group's actions and children, then each combo explicitly.
	 */
	private void setSectionEnablement(boolean canUpdate) {
		group.setActionsEnabled(canUpdate);
		group.setChildrenEnabled(canUpdate);
		// Re-lays out the group so that enabled-state changes show up.
		group.layout(true, true);
		accessPolicyCombo.setEnabled(canUpdate);
		securityPolicyCombo.setEnabled(canUpdate);
		environmentalPolicyCombo.setEnabled(canUpdate);
	}

	/**
	 * Passes the combo's first selected element, which may be null on an empty selection, to the
	 * navigation manager with the node type to reveal it under.
	 */
	private class AccessPoliciesRevealListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			IStructuredSelection selection = (IStructuredSelection) accessPolicyCombo
					.getSelection();
			getDashboard().getNavigationManager().selectAndReveal(
					AccessPoliciesNode.class, selection.getFirstElement());
		}
	}

	private class EnvironmentalPolicyRevealListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			IStructuredSelection selection = (IStructuredSelection) environmentalPolicyCombo
					.getSelection();
			getDashboard().getNavigationManager().selectAndReveal(
					EnvironmentalPoliciesNode.class,
					selection.getFirstElement());
		}
	}

	private class SecurityPoliciesRevealListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			IStructuredSelection selection = (IStructuredSelection) securityPolicyCombo
					.getSelection();
			getDashboard().getNavigationManager().selectAndReveal(
					SecurityPoliciesNode.class, selection.getFirstElement());
		}
	}

	/**
	 * Shows a policy's title. Any other element falls back to LabelProvider's default text.
	 */
	private static class PolicyLabelProvider extends LabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof AccessPolicy) {
				return ((AccessPolicy) element).getTitle();
			}
			if (element instanceof SecurityPolicy) {
				return ((SecurityPolicy) element).getTitle();
			}
			if (element instanceof EnvironmentalPolicy) {
				return ((EnvironmentalPolicy) element).getTitle();
			}

			return super.getText(element);
		}
	}

	/**
	 * Orders two policies of the same kind by title with String.compareTo, which is case
	 * sensitive: "Beta" sorts before "alpha" because 'B' is 66 and 'a' is 97. A mixed pair falls
	 * back to the default ViewerSorter ordering.
	 */
	private static class PolicySorter extends ViewerSorter {
		public int compare(Viewer viewer, Object e1, Object e2) {
			if (e1 instanceof AccessPolicy && e2 instanceof AccessPolicy) {
				return compare((AccessPolicy) e1, (AccessPolicy) e2);
			}
			if (e1 instanceof SecurityPolicy && e2 instanceof SecurityPolicy) {
				return compare((SecurityPolicy) e1, (SecurityPolicy) e2);
			}
			if (e1 instanceof EnvironmentalPolicy
					&& e2 instanceof EnvironmentalPolicy) {
				return compare((EnvironmentalPolicy) e1, (EnvironmentalPolicy) e2);
			}

			return super.compare(viewer, e1, e2);
		}

		private int compare(AccessPolicy ap1, AccessPolicy ap2) {
			return ap1.getTitle().compareTo(ap2.getTitle());
		}

		private int compare(SecurityPolicy sp1, SecurityPolicy sp2) {
			return sp1.getTitle().compareTo(sp2.getTitle());
		}

		private int compare(EnvironmentalPolicy ep1, EnvironmentalPolicy ep2) {
			return ep1.getTitle().compareTo(ep2.getTitle());
		}
	}

	/**
	 * Refills each combo with the active policies, then selects the one whose ID the captured
	 * package holds. An ID that is null or not found among the root's policies leaves the combo
	 * with no selection set by this code.
	 */
	private final class ModelChangedRunnable implements Runnable {
		private final DeliveryPackage deliveryPackage;

		private ModelChangedRunnable(DeliveryPackage deliveryPackage) {
			this.deliveryPackage = deliveryPackage;
		}

		public void run() {
			// The updating flag covers the programmatic setInput and setSelection calls; finally
			// clears it even if a lookup throws.
			setUpdating(true);
			try {
				accessPolicyCombo.setInput(AdminConsoleRoot.getRoot()
						.getAccessPolicies(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE));
				IDValue currentPolicy = deliveryPackage.getPolicies()
						.getAccessPolicy();
				if (currentPolicy != null) {
					AccessPolicy policy = AdminConsoleRoot.getRoot()
							.getAccessPolicy(currentPolicy.getId());
					if (policy != null) {
						accessPolicyCombo.setSelection(new StructuredSelection(
								policy));
					}
				}

				securityPolicyCombo.setInput(AdminConsoleRoot.getRoot()
						.getSecurityPolicies(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE));
				currentPolicy = deliveryPackage.getPolicies()
						.getSecurityPolicy();
				if (currentPolicy != null) {
					SecurityPolicy policy = AdminConsoleRoot.getRoot()
							.getSecurityPolicy(currentPolicy.getId());
					if (policy != null) {
						securityPolicyCombo
								.setSelection(new StructuredSelection(policy));
					}
				}

				environmentalPolicyCombo.setInput(AdminConsoleRoot.getRoot()
						.getEnvironmentalPolicies(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE));
				currentPolicy = deliveryPackage.getPolicies()
						.getEnvironmentalPolicy();
				if (currentPolicy != null) {
					EnvironmentalPolicy policy = AdminConsoleRoot.getRoot()
							.getEnvironmentalPolicy(currentPolicy.getId());
					if (policy != null) {
						environmentalPolicyCombo
								.setSelection(new StructuredSelection(policy));
					}
				}

				// Relays out the group because the new inputs can change the combos' preferred
				// sizes.
				group.layout();
			} finally {
				setUpdating(false);
			}
		}
	}

	/**
	 * Writes the combo's selection into the package's access policy. An empty selection clears it
	 * to null. Selecting the policy already stored returns null, meaning no change. Otherwise it
	 * stores a new IDValue and returns the package's policies object as the changed object.
	 */
	private final class ApplyAccessPolicyChange implements
			IApplyModelChanges<DeliveryPackage> {
		public ModelObject[] apply(DeliveryPackage modelObject) {
			IStructuredSelection selection = (IStructuredSelection) accessPolicyCombo
					.getSelection();
			if (selection.isEmpty()) {
				modelObject.getPolicies().setAccessPolicy(null);
			} else {
				AccessPolicy newPolicy = (AccessPolicy) selection
						.getFirstElement();
				IDValue policyID = modelObject.getPolicies().getAccessPolicy();
				// Only the IDs are compared, so a different instance of the same policy still
				// counts as unchanged.
				if (policyID != null
						&& newPolicy.getId().equals(policyID.getId())) {
					return null;
				}
				modelObject.getPolicies().setAccessPolicy(
						new IDValue(newPolicy.getId()));
			}
			return new ModelObject[] { modelObject.getPolicies() };
		}
	}

	/**
	 * Same steps as the access variant for the environmental policy, but a real change returns the
	 * package itself rather than its policies object.
	 */
	private final class ApplyEnvironmentalPolicyChange implements
			IApplyModelChanges<DeliveryPackage> {
		public ModelObject[] apply(DeliveryPackage modelObject) {
			IStructuredSelection selection = (IStructuredSelection) environmentalPolicyCombo
					.getSelection();
			if (selection.isEmpty()) {
				modelObject.getPolicies().setEnvironmentalPolicy(null);
			} else {
				EnvironmentalPolicy newPolicy = (EnvironmentalPolicy) selection
						.getFirstElement();
				IDValue policyID = modelObject.getPolicies()
						.getEnvironmentalPolicy();
				if (policyID != null
						&& newPolicy.getId().equals(policyID.getId())) {
					return null;
				}
				modelObject.getPolicies().setEnvironmentalPolicy(
						new IDValue(newPolicy.getId()));
			}
			return new ModelObject[] { modelObject };
		}
	}

	/**
	 * Same steps for the security policy; a real change also returns the package itself, and an
	 * unchanged ID returns null.
	 */
	private final class ApplySecurityPolicyChange implements
			IApplyModelChanges<DeliveryPackage> {
		public ModelObject[] apply(DeliveryPackage modelObject) {
			IStructuredSelection selection = (IStructuredSelection) securityPolicyCombo
					.getSelection();
			if (selection.isEmpty()) {
				modelObject.getPolicies().setSecurityPolicy(null);
			} else {
				SecurityPolicy newPolicy = (SecurityPolicy) selection
						.getFirstElement();
				IDValue policyID = modelObject.getPolicies()
						.getSecurityPolicy();
				if (policyID != null
						&& newPolicy.getId().equals(policyID.getId())) {
					return null;
				}
				modelObject.getPolicies().setSecurityPolicy(
						new IDValue(newPolicy.getId()));
			}
			return new ModelObject[] { modelObject };
		}
	}

	/**
	 * Holds the package captured by modelChanged. A package that JetBrainsPackVersionUtil
	 * recognises only has its environmental combo disabled, and the other controls keep their
	 * current state. Any other package gets the whole section enabled or disabled by
	 * DelegationAccessControlUtil.isPrincipalSectionEnabled.
	 */
	private final class SectionEnablementRunnable implements Runnable {
		private DeliveryPackage deliveryPackage;

		public SectionEnablementRunnable(
				DeliveryPackage deliveryPackage) {
			this.deliveryPackage = deliveryPackage;
		}

		public void run() {
			if (JetBrainsPackVersionUtil.isJetBrainsPackage(deliveryPackage)) {
				environmentalPolicyCombo.setEnabled(false);
			} else {
				setSectionEnablement(DelegationAccessControlUtil
						.isPrincipalSectionEnabled(deliveryPackage));
			}
		}
	}

	/**
	 * Every callback here goes through modelChanged, which posts its work with asyncExec and so
	 * can be called from any thread. Commits and promotions are ignored.
	 */
	private class PoliciesListener implements
			IVersionedModelObjectListener<VersionedModelObject>,
			IInboundModelObjectsListener {
		public void modelAdded(VersionedModelObject modelObject) {
			if (isInteresting(modelObject)) {
				modelChanged();
			}
		}

		public void modelUpdated(VersionedModelObject modelObject,
				ModelObject... updatedObject) {
			// The first policy among the updated objects triggers a single refresh; the rest are
			// not examined.
			for (ModelObject object : updatedObject) {
				if (isInteresting(object)) {
					modelChanged();
					return;
				}
			}
		}

		/**
		 * Only the three policy types count; null fails every instanceof and is ignored.
		 */
		private boolean isInteresting(ModelObject updatedObject) {
			return updatedObject instanceof AccessPolicy
					|| updatedObject instanceof SecurityPolicy
					|| updatedObject instanceof EnvironmentalPolicy;
		}

		public void modelCommitted(VersionedModelObject modelObject) {
		}

		public void modelPromoted(VersionedModelObject modelObject) {
		}

		/**
		 * Here the versioned object itself is tested, not the objects it contains.
		 */
		public void modelReceivedInboundChanges(VersionedModelObject modelObject) {
			if (isInteresting(modelObject)) {
				modelChanged();
			}
		}

		/**
		 * Added objects are scanned before deleted ones. At most one refresh runs per call,
		 * because a full refresh already covers both sets.
		 */
		public void receivedInboundModelChanges(Set<ModelObject> addedObjects,
				Set<ModelObject> deletedObjects) {
			for (ModelObject object : addedObjects) {
				if (isInteresting(object)) {
					modelChanged();
					return;
				}
			}
			for (ModelObject object : deletedObjects) {
				if (isInteresting(object)) {
					modelChanged();
					return;
				}
			}
		}
	}
}
