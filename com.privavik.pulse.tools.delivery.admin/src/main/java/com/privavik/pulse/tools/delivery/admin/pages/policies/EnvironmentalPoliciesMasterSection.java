/*
 * Shows and manages the table of environmental policies in the admin console, and keeps it in step
 * with changes to the data model. The parent section asks for the table's visualization, content
 * provider, comparator and actions through the overridden factory methods. Model events arrive
 * through two listeners that the constructor registers. Each relevant event posts a refresh of the
 * table to the UI thread, then updates the enablement of the remove, duplicate and set-default
 * actions from the current selection. The add, remove, set-default and duplicate actions are inner
 * classes. They share the viewer, the dashboard configuration for texts, and the `isDefault` check
 * against the system configuration.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.IVersionedContent;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.metavc.model.GenerateID;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransUpdatingSelectionAwareAction;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransInputDialog;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransTableVisualization;
import com.privavik.pulse.common.delivery.model.CancellableOutputStream;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.JetBrainsPackVersionUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.config.DefaultPolicies;
import com.privavik.pulse.common.delivery.model.config.SystemConfiguration;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageExtraSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageLaunching;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageProperties;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTasks;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;

/**
 * Master list for environmental policies. It also listens for inbound model changes, so that edits
 * arriving from outside this console refresh the table and the JetBrains warning in the details
 * section.
 */
public class EnvironmentalPoliciesMasterSection extends PoliciesMasterSection
		implements IInboundModelObjectsListener {

	/**
	 * Details section told about JetBrains pack changes. It is only set through
	 * `setPackLoadListener`, and `receivedInboundModelChanges` dereferences it without a null
	 * check, so it must be set before an inbound change with a JetBrains pack arrives.
	 */
	private EnvironmentalPolicyDetailsSection environmentalPolicyDetailsSection;

	public EnvironmentalPoliciesMasterSection(Composite parent,
			IAdminDashboard page) {
		// The parent constructor runs before this class registers itself as a listener, so no
		// model event can reach this instance before the superclass has finished building.
		super(parent, page);
		// auto-registration
		DeliveryDataService.getInstance().addInboundModelObjectsListener(this);
		AdminConsoleRoot.getRoot().addVersionedModelObjectListener(this);
	}

	@Override
	protected TransTableVisualization<?> getTableVisualization() {
		return new EnvironmentalPolicyVisualization(getDashboard());
	}

	@Override
	protected IStructuredContentProvider getTableContentProvider() {
		return new EnvironmentalPoliciesContentProvider();
	}

	@Override
	protected ViewerComparator getTableViewerComparator() {
		return new EnvironmentalPoliciesViewerComparator();
	}

	@Override
	protected ITransAction getAddAction() {
		return new AddEnvironmentalPolicyAction(getDashboard());
	}

	@Override
	protected ITransUpdatingSelectionAwareAction getRemoveAction(
			TransGroup group) {
		return new RemoveEnvironmentalPolicyAction(getDashboard(), group);
	}

	@Override
	protected ITransUpdatingSelectionAwareAction getDefaultAction(
			TransGroup group) {
		return new SetDefaultEnvironmentalPolicyAction(getDashboard(), group);
	}

	@Override
	protected ITransUpdatingSelectionAwareAction getDuplicateAction(
			TransGroup group) {
		return new DuplicateEnvironmentalPolicyAction(getDashboard(), group);
	}

	// deal with inbound model changes & sync remove/add operations
	@Override
	public void receivedInboundModelChanges(Set<ModelObject> added,
			Set<ModelObject> removed) {
		// Policies are split into added and removed lists only to test whether any policy changed;
		// the lists themselves are not used after that test.
		final List<EnvironmentalPolicy> removedEnvPols = new ArrayList<EnvironmentalPolicy>();
		final List<EnvironmentalPolicy> addedEnvPols = new ArrayList<EnvironmentalPolicy>();
		containsInterestingObject(added, addedEnvPols);
		containsInterestingObject(removed, removedEnvPols);
		if (!removedEnvPols.isEmpty() || !addedEnvPols.isEmpty()) {
			// SWT throws when `getDisplay` is called on a disposed widget, so once the table is
			// gone the refresh is skipped.
			if (!getPoliciesViewer().getTable().isDisposed()) {
				// Inbound changes may be delivered off the UI thread, so the viewer work is posted
				// with `asyncExec` rather than run here.
				getPoliciesViewer().getTable().getDisplay()
						.asyncExec(new Runnable() {

							public void run() {
								getPoliciesViewer().refresh(true);
								IStructuredSelection s = (IStructuredSelection) getPoliciesViewer()
										.getSelection();
								removeAction.updateEnablement(s);
								duplicateAction.updateEnablement(s);
								setDefaultAction.updateEnablement(s);
								// Unlike `modelUpdated`, this reselects the first row, because an
								// added or removed policy may have been the selected one.
								selectFirst();
							}

						});
			}
		}

		// This runs on the calling thread, outside the async block, and is independent of whether
		// any policy changed. For example, adding a JetBrains-family pack version alone still
		// updates the warning.
		if (containsJetbrainsPacks(added, removed)) {
			environmentalPolicyDetailsSection.updateJetbrainsWarning();
		}
	}

	/**
	 * Returns true as soon as either set holds a `SoftwarePackVersion` of the JetBrains family.
	 * Other object types are ignored; empty sets give false.
	 */
	private boolean containsJetbrainsPacks(Set<ModelObject> added,
			Set<ModelObject> removed) {
		for (ModelObject obj : added) {
			if (obj instanceof SoftwarePackVersion
					&& JetBrainsPackVersionUtil
							.isJetBrainsFamily((SoftwarePackVersion) obj)) {
				return true;
			}
		}

		for (ModelObject obj : removed) {
			if (obj instanceof SoftwarePackVersion
					&& JetBrainsPackVersionUtil
							.isJetBrainsFamily((SoftwarePackVersion) obj)) {
				return true;
			}
		}

		return false;
	}

	public void modelUpdated(VersionedModelObject model,
			ModelObject... updatedWithin) {
		// refresh the table when a policy, the system configuration or package details change
		for (ModelObject obj : updatedWithin) {
			// Package details objects are included along with policies and system configuration,
			// which suggests table cells can depend on packages that refer to a policy. The system
			// configuration holds the default policy.
			if ((obj instanceof EnvironmentalPolicy)
					|| (obj instanceof SystemConfiguration)
					|| (obj instanceof DeliveryPackageLaunching)
					|| (obj instanceof DeliveryPackageProperties)
					|| (obj instanceof DeliveryPackageWorkspaceTasks)
					|| (obj instanceof DeliveryPackageExtraSoftware)
					|| (obj instanceof DeliveryPackageIncludeExposedIU)
					|| (obj instanceof DeliveryPackageIncludeExposedSoftware)) {
				if (!getPoliciesViewer().getTable().isDisposed()) {
					getPoliciesViewer().getTable().getDisplay()
							.asyncExec(new Runnable() {

								public void run() {
									// No `selectFirst` here, so an edit to a policy keeps the
									// user's current selection.
									getPoliciesViewer().refresh(true);
									IStructuredSelection s = (IStructuredSelection) getPoliciesViewer()
											.getSelection();
									removeAction.updateEnablement(s);
									duplicateAction.updateEnablement(s);
									setDefaultAction.updateEnablement(s);
								}

							});
				}
				// A single matching object is enough. Stopping at the first match schedules at
				// most one refresh per call, however many matching objects `updatedWithin` holds.
				break;
			}
		}

	}

	public void modelAdded(VersionedModelObject model) {
		// Only a new policy or system configuration matters here; package objects added as whole
		// models do not trigger a refresh.
		if ((model instanceof EnvironmentalPolicy)
				|| (model instanceof SystemConfiguration)) {
			if (!getPoliciesViewer().getTable().isDisposed()) {
				getPoliciesViewer().getTable().getDisplay()
						.asyncExec(new Runnable() {

							public void run() {
								getPoliciesViewer().refresh(true);
								IStructuredSelection s = (IStructuredSelection) getPoliciesViewer()
										.getSelection();
								removeAction.updateEnablement(s);
								duplicateAction.updateEnablement(s);
								setDefaultAction.updateEnablement(s);
							}

						});
			}
		}
	}

	public void modelCommitted(VersionedModelObject model) {
		//no-op
	}

	public void modelPromoted(VersionedModelObject model) {
		//no-op
	}

	public void modelReceivedInboundChanges(VersionedModelObject model) {
		// Same trigger types as `modelAdded`, but the selection is reset to the first row
		// afterward, as for inbound changes.
		if ((model instanceof EnvironmentalPolicy)
				|| (model instanceof SystemConfiguration)) {
			if (!getPoliciesViewer().getTable().isDisposed()) {
				getPoliciesViewer().getTable().getDisplay()
						.asyncExec(new Runnable() {

							public void run() {
								getPoliciesViewer().refresh(true);
								IStructuredSelection s = (IStructuredSelection) getPoliciesViewer()
										.getSelection();
								removeAction.updateEnablement(s);
								duplicateAction.updateEnablement(s);
								setDefaultAction.updateEnablement(s);
								selectFirst();
							}

						});
			}
		}
	}

	/**
	 * Appends every `EnvironmentalPolicy` in `changed` to `found` and leaves other model objects
	 * out. An empty set adds nothing.
	 */
	private void containsInterestingObject(Set<ModelObject> changed,
			List<EnvironmentalPolicy> found) {
		for (ModelObject obj : changed) {
			if (obj instanceof EnvironmentalPolicy) {
				found.add((EnvironmentalPolicy) obj);
			}
		}
	}

	/**
	 * Compares by ID, not by object identity, against the default recorded in the system
	 * configuration. It returns false when no default environmental policy is set.
	 */
	protected boolean isDefault(EnvironmentalPolicy policy) {
		DefaultPolicies defPolicy = AdminConsoleRoot.getRoot()
				.getSystemConfiguration().getDefaultPolicies();
		if ((defPolicy.getEnvironmentalPolicy() != null)
				&& (policy.getId().equals(defPolicy.getEnvironmentalPolicy()
						.getId())))
			return true;
		return false;
	}

	// help
	@Override
	protected ITransAction getHelpAction() {
		return new DeliveryHelpAction(getDashboard(),
				AdminHelpLink.access_environmental_policies);
	}

	public void setPackLoadListener(
			EnvironmentalPolicyDetailsSection environmentalPolicyDetailsSection) {
		this.environmentalPolicyDetailsSection = environmentalPolicyDetailsSection;

	}

	/**
	 * Follows the JFace `IInputValidator` contract: it returns an error message to show, or null
	 * when the input is acceptable.
	 */
	private class NewEnvironmentalPolicyValidator implements IInputValidator {
		public String isValid(String newText) {
			// Validation uses the trimmed text. For example, "  " is rejected as empty, and " Lab
			// " is checked for uniqueness as "Lab". The callers store `dialog.getValue()` as
			// typed.
			String trimmedText = newText.trim();
			if (trimmedText.length() == 0) {
				return getDashboard()
						.getConfiguration()
						.get(EnvironmentalPoliciesKeys.ERROR_POLICY_TITLE_REQUIRED);
			}
			// The null second argument is passed because no existing policy is being renamed here.
			if (!AdminConsoleRoot.getRoot().isEnvironmentalPolicyTitleUnique(
					trimmedText, null)) {
				return getDashboard()
						.getConfiguration()
						.get(EnvironmentalPoliciesKeys.ERROR_POLICY_TITLE_NOT_UNIQUE);
			}
			return null;
		}
	}

	/**
	 * Create a new environmental policy.
	 */
	public class AddEnvironmentalPolicyAction extends AddPolicyAction {
		public AddEnvironmentalPolicyAction(IAdminDashboard page) {
			super(page);
		}

		@Override
		protected TextKey getActionTextKey() {
			return EnvironmentalPoliciesKeys.ADD_POLICY_LABEL;
		}

		@Override
		public void run(int relatedSpan, int styleMask) {
			// The dialog's initial value is null, so the input starts empty and the validator
			// reports the missing title until the user types one.
			TransDialogBrandingProvider brandingProvider = new TransDialogBrandingProvider(
					getDashboard().getBranding(), getDashboard());
			String title = getDashboard().getConfiguration().get(
					EnvironmentalPoliciesKeys.ADD_POLICY_TITLE);
			String msg = getDashboard().getConfiguration().get(
					EnvironmentalPoliciesKeys.ADD_POLICY_MESSAGE);
			TransInputDialog dialog = new TransInputDialog(brandingProvider,
					getControl().getShell(), title, msg, null,
					new NewEnvironmentalPolicyValidator());
			if (dialog.open() != Window.OK) {
				return;
			}
			String name = dialog.getValue();
			EnvironmentalPolicy envPolicy = new EnvironmentalPolicy();
			envPolicy.setTitle(name);
			// A fresh ID comes from `GenerateID`, so two policies can share neither ID nor, given
			// the validator, title.
			envPolicy.setId(GenerateID.generateEnvironmentalPolicyID());
			// The success flag keeps the refresh and selection from running when creation failed.
			// In that case the error service reports the failure instead, and the table is left as
			// it was.
			boolean success = false;
			try {
				DeliveryDataService.getInstance().create(envPolicy);
				success = true;
			} catch (Exception e) {
				DeliveryErrorService.getDefault().handle(IStatus.ERROR,
						IStatus.OK,
						"Could not create environmental policy [" + name + "]",
						e);
			}
			if (success) {
				getPoliciesViewer().refresh();
				// Selecting the new object relies on the content provider returning this same
				// instance or an equal one after refresh.
				getPoliciesViewer().setSelection(
						new StructuredSelection(envPolicy));
			}
		}

	}

	/**
	 * Remove the selected policy from the model.
	 */
	private class RemoveEnvironmentalPolicyAction extends RemovePolicyAction {
		public RemoveEnvironmentalPolicyAction(IAdminDashboard page,
				TransGroup group) {
			super(page, group);

		}

		@Override
		protected boolean shouldEnable(IStructuredSelection selection) {
			// An empty selection returns null from `getFirstElement`, so it fails this type check
			// too.
			if (!(selection.getFirstElement() instanceof EnvironmentalPolicy)) {
				return false;
			}

			// cannot remove the last policy
			if (getPoliciesViewer().getTable().getItemCount() == 1) {
				return false;
			}

			EnvironmentalPolicy policyToRemove = (EnvironmentalPolicy) selection
					.getFirstElement();

			// cannot remove policies in use or the default policy
			SortedSet<?> packagesUsingPolicy = AdminConsoleRoot
					.getRoot().getPackagesUsingEnvironmentalPolicy(
							policyToRemove,
							AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT);
			if (packagesUsingPolicy != null && (!packagesUsingPolicy.isEmpty()
					|| isDefault(policyToRemove))) {
				return false;
			}

			return true;
		}

		@Override
		protected TextKey getActionTextKey() {
			IStructuredSelection s = (IStructuredSelection) getPoliciesViewer()
					.getSelection();
			if (s.getFirstElement() instanceof EnvironmentalPolicy) {
				EnvironmentalPolicy policyToRemove = (EnvironmentalPolicy) s
						.getFirstElement();
				SortedSet<?> packagesUsingPolicy = AdminConsoleRoot
						.getRoot()
						.getPackagesUsingEnvironmentalPolicy(
								policyToRemove,
								AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT);
				// The default check comes first, so a policy that is both the default and in use
				// gets the "is default" label rather than the "in use" label.
				if (isDefault(policyToRemove)) {
					return EnvironmentalPoliciesKeys.CANT_REMOVE_POLICY_IS_DEFAULT;
				} else if (packagesUsingPolicy != null
						&& (!packagesUsingPolicy.isEmpty())) {
					return EnvironmentalPoliciesKeys.CANT_REMOVE_POLICY_LABEL;
				} else {
					return EnvironmentalPoliciesKeys.REMOVE_POLICY_LABEL;
				}
			} else {
				return EnvironmentalPoliciesKeys.REMOVE_POLICY_LABEL;
			}
		}

		@Override
		public void run(int relatedSpan, int styleMask) {
			IStructuredSelection s = (IStructuredSelection) getPoliciesViewer()
					.getSelection();
			// Enablement is checked again because `run` can be called directly, not only through
			// an enabled button.
			if (s.isEmpty() || !shouldEnable(s)) {
				return;
			}
			EnvironmentalPolicy policyToRemove = (EnvironmentalPolicy) s
					.getFirstElement();
			TransDialogBrandingProvider brandingProvider = new TransDialogBrandingProvider(
					getDashboard().getBranding(), getDashboard());
			String title = getDashboard().getConfiguration().get(
					EnvironmentalPoliciesKeys.REMOVE_POLICY_TITLE);
			String msg = MessageFormat.format(getDashboard().getConfiguration()
					.get(EnvironmentalPoliciesKeys.REMOVE_POLICY_MESSAGE),
					policyToRemove.getTitle());
			if (TransMessageDialog.openConfirm(brandingProvider, getControl()
					.getShell(), title, msg)) {
				// The policy is marked deleted and persisted rather than removed outright. The
				// model events that follow, together with the explicit refresh, then update the
				// table.
				policyToRemove.setDeleted(true);
				policyToRemove.persist(policyToRemove);
				getPoliciesViewer().refresh();
				selectFirst();
			}
		}
	}

	private class SetDefaultEnvironmentalPolicyAction extends
			SetDefaultPolicyAction {
		public SetDefaultEnvironmentalPolicyAction(IAdminDashboard page,
				TransGroup group) {
			super(page, group);

		}

		@Override
		protected boolean shouldEnable(IStructuredSelection selection) {
			// Enablement needs all three conditions. The policy must have non-local content,
			// `wasPromoted` must hold, and it must not already be the default.
			if (!(selection.getFirstElement() instanceof EnvironmentalPolicy)) {
				return false;
			}
			EnvironmentalPolicy policy = (EnvironmentalPolicy) selection
					.getFirstElement();
			if (!((IVersionedContentProvider) policy.getContentProvider())
					.isLocalOnly() && wasPromoted(policy) && !isDefault(policy)) {
				return true;
			}
			
			return false;
		}

		@Override
		protected TextKey getActionTextKey() {
			IStructuredSelection s = (IStructuredSelection) getPoliciesViewer()
					.getSelection();
			if (s.getFirstElement() instanceof EnvironmentalPolicy) {
				EnvironmentalPolicy policy = (EnvironmentalPolicy) s
						.getFirstElement();
				// Unlike `shouldEnable`, this ignores `isDefault`. The current default therefore
				// keeps the normal set-default label while the action is disabled.
				if (!((IVersionedContentProvider) policy.getContentProvider())
						.isLocalOnly() && wasPromoted(policy)) {
					return EnvironmentalPoliciesKeys.SET_DEFAULT_POLICY_LABEL;
				} else {
					return EnvironmentalPoliciesKeys.CANT_SET_DEFAULT_POLICY_LABEL;
				}
			} else {
				return EnvironmentalPoliciesKeys.SET_DEFAULT_POLICY_LABEL;
			}
		}

		@Override
		public void run(int relatedSpan, int styleMask) {
			IStructuredSelection s = (IStructuredSelection) getPoliciesViewer()
					.getSelection();
			if (s.isEmpty() || !shouldEnable(s)) {
				return;
			}
			EnvironmentalPolicy policy = (EnvironmentalPolicy) s
					.getFirstElement();
			SystemConfiguration sysConfig = AdminConsoleRoot.getRoot()
					.getSystemConfiguration();
			// The system configuration is locked around the read-modify-persist of the default
			// policies. The `finally` releases the lock even if `persist` throws.
			sysConfig.lock();
			try {
				DefaultPolicies defPolicy = sysConfig.getDefaultPolicies();
				// The default is stored as an `IDValue` of the policy's ID, which `isDefault`
				// later compares against.
				defPolicy.setEnvironmentalPolicy(new IDValue(policy.getId()));
				sysConfig.persist(defPolicy);
			} finally {
				sysConfig.unlock();
			}
			// The refresh passes two true flags, so the rows for the old default and the new
			// default are redrawn with their current state.
			getPoliciesViewer().refresh(true, true);
		}

	}

	public class DuplicateEnvironmentalPolicyAction extends
			DuplicatePolicyAction {

		/**
		 * Kept so that `run` can parent its input and error dialogs on the group's shell.
		 */
		private final TransGroup group;

		public DuplicateEnvironmentalPolicyAction(IAdminDashboard page,
				TransGroup group) {
			super(page, group);
			this.group = group;
		}

		@Override
		public void run(int relatedSpan, int styleMask) {
			IStructuredSelection s = (IStructuredSelection) getPoliciesViewer()
					.getSelection();
			if (s.isEmpty()) {
				return;
			}
			if (!(s.getFirstElement() instanceof EnvironmentalPolicy)) {
				return;
			}

			EnvironmentalPolicy p = (EnvironmentalPolicy) s.getFirstElement();
			// The dialog opens with the source policy's title as its initial value, and uses the
			// same validator as adding.
			TransInputDialog dialog = new TransInputDialog(
					new TransDialogBrandingProvider(getDashboard()),
					group.getShell(),
					getDashboard().getConfiguration().get(
							EnvironmentalPoliciesKeys.DUPLICATE_INPUT_TITLE),
					getDashboard()
							.getConfiguration()
							.get(EnvironmentalPoliciesKeys.DUPLICATE_INPUT_MESSAGE),
					p.getTitle(), new NewEnvironmentalPolicyValidator());

			if (dialog.open() != Window.OK) {
				return;
			}
			try {
				String name = dialog.getValue();
				String newId = GenerateID.generateEnvironmentalPolicyID();
				IVersionedContentProvider cp = (IVersionedContentProvider) p
						.getContentProvider();

				// Looks up the local copy of the source policy's `environmental-policy.xml`. Its
				// parent folder then becomes the base for the relative paths of the other files.
				// For example, /ws/pol/a/environmental-policy.xml gives /ws/pol/a.
				IVersionedContent vc = DataService.getInstance()
						.getCurrentFileFromLocalSystem(p.getRoot(),
								new Path("environmental-policy.xml"));
				IPath policyFolder = new Path(vc.getPathOnLocalSystem().getPath())
						.removeLastSegments(1);

				// The new policy is unmarshalled from the file rather than taken from the source
				// object, so the source instance is left unchanged. Only the ID and title are
				// replaced.
				EnvironmentalPolicy newPolicy = DeliveryMarshaller.getInstance()
						.unmarshalFromFile(EnvironmentalPolicy.class,
								vc.getPathOnLocalSystem(), false);
				newPolicy.setId(newId);
				newPolicy.setTitle(name);

				// Everything after this call writes under newPolicy.getRoot(), so the new policy is
				// created first and the remaining files are then added to it. If a later copy
				// fails, the policy created here stays in place; the catch below only logs and
				// reports.
				DeliveryDataService.getInstance().create(newPolicy);

				// copy the remaining files of the policy into the new one
				String[] pathArr = cp.getAllChildPaths();
				for (String path : pathArr) {
					// `vc.meta` entries are skipped. The policy XML is also skipped, since
					// `create` already wrote it for the new policy.
					if (!path.endsWith("vc.meta")) {
						// For example, /ws/pol/a/scripts/run.sh becomes scripts/run.sh, which is
						// then written under `newPolicy.getRoot()`.
						IPath childPath = new Path(path)
								.makeRelativeTo(policyFolder);

						if (path.endsWith("environmental-policy.xml")) {
							continue;
						} else {
							InputStream is = null;
							CancellableOutputStream os = null;
							try {
								is = new FileInputStream(path);
								os = DataService
										.getInstance()
										.getOutputStreamToLocalFile(
												newPolicy.getRoot(), childPath);
								StreamServices.copy(is, os);
							} finally {
								// Both streams are closed in `finally`, the input first. If the
								// input's `close` throws, the output is not closed, and the
								// exception goes to the outer catch.
								if (is != null) {
									is.close();
								}
								if (os != null) {
									os.close();
								}
							}
						}

					}
				}

			} catch (Exception e) {
				// Any failure, from lookup, unmarshalling, creation or copying, is logged and
				// shown with the source title and the exception message. Whatever was created
				// before the failure is left in place.
				DeliveryLog
						.io()
						.log(Level.SEVERE,
								"Unable to duplicate " + p.getTitle() + "", e); //$NON-NLS-1$ //$NON-NLS-2$
				TransMessageDialog
						.openError(
								new TransDialogBrandingProvider(getDashboard()),
								group.getShell(),
								getDashboard()
										.getConfiguration()
										.get(AdminConsoleKeys.COMMON_DUPLICATE_ERROR_TITLE),
								MessageFormat.format(
										getDashboard()
												.getConfiguration()
												.get(AdminConsoleKeys.COMMON_DUPLICATE_ERROR_MESSAGE),
										p.getTitle(), e.getMessage()));
			}
		}

		@Override
		protected boolean shouldEnable(IStructuredSelection selection) {
			// Duplication needs only an environmental policy as the first selected element. Unlike
			// removal and set-default, it applies no usage, default or promotion check.
			if (selection.getFirstElement() instanceof EnvironmentalPolicy) {
				return true;
			}
			return false;
		}

		@Override
		protected TextKey getActionTextKey() {
			return EnvironmentalPoliciesKeys.DUPLICATE_ACTION_TEXT;
		}
	}

}
