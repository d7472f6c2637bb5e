/*
 * Supplies the rows of a JFace table of workspace tasks. For a DeliveryPackage input, getElements
 * builds one list in a fixed order. First come clones of the environmental policy's tasks, flagged
 * as from-policy; JetBrains packages skip these. Next, for a secondary package, come clones of the
 * active principal package's tasks, flagged as from-principal. Last come the package's own tasks,
 * minus any whose path matches a principal task. An empty merged list is replaced by one shared
 * add-item placeholder. For an EnvironmentalPolicy input, getElements returns the policy's raw
 * tasks for the OS scope given at construction. Policies and principal packages are looked up
 * through the AdminConsoleRoot singleton.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.JetBrainsPackVersionUtil;
import com.privavik.pulse.common.delivery.model.OSScope;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePolicies;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTask;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTasks;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.tools.delivery.admin.model.AddWorkspaceTaskItem;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class WorkspaceTasksContentProvider implements
		IStructuredContentProvider {
	/**
	 * Shared empty result for a policy with no tasks and for input of any other type.
	 */
	private static final Object[] EMPTY_ARRAY = new Object[0];
	/**
	 * Placeholder row shown instead of an empty package task list; the same instance is returned
	 * on every call.
	 */
	private static final AddWorkspaceTaskItem ADD_ITEM = new AddWorkspaceTaskItem();
	/**
	 * Used only by the EnvironmentalPolicy branch, to pick that scope's raw tasks.
	 */
	private OSScope scope;

	/**
	 * 
	 * Create a new WorkspaceTasksContentProvider.
	 * 
	 */
	public WorkspaceTasksContentProvider(OSScope scope) {
		this.scope = scope;
	}

	public void dispose() {

	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

	}

	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof DeliveryPackage) {
			List<DeliveryPackageWorkspaceTask> tasks = new ArrayList<DeliveryPackageWorkspaceTask>();
			EnvironmentalPolicy environmentalPolicy;
			DeliveryPackage dp = (DeliveryPackage) inputElement;
			// A secondary package takes its principal's environmental policy, found by looking up
			// the principal's id among active packages. If that lookup gives null,
			// getEnvironmentalPolicy returns null and no policy tasks are added.
			if (dp.isSecondaryPackage()) {
				environmentalPolicy = getEnvironmentalPolicy(AdminConsoleRoot
						.getRoot().getPackageByID(
								dp.getPrincipalPackageId().getId(),
								AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE));
			} else
				environmentalPolicy = getEnvironmentalPolicy(dp);
			if (!JetBrainsPackVersionUtil.isJetBrainsPackage(dp)) {
				if (environmentalPolicy != null) {
					DeliveryPackageWorkspaceTasks policyTasks = environmentalPolicy
							.getWorkspaceTasks();
					if (policyTasks != null && policyTasks.getTasks() != null) {
						for (DeliveryPackageWorkspaceTask task : policyTasks
								.getTasks()) {
							// The from-policy flag is set on the clone rather than on the task
							// held by the policy.
							DeliveryPackageWorkspaceTask copyOfTask = task
									.clone();
							copyOfTask.setFromPolicy(true);
							tasks.add(copyOfTask);
						}
					}
				}
			}
			DeliveryPackageWorkspaceTasks mainPackageTasks = null;
			// The principal is looked up again here because this lookup is independent of whether
			// a policy was found. mainPackageTasks stays null for a primary package, which turns
			// off the dedupe below.
			if (dp.isSecondaryPackage()) {
				DeliveryPackage principal = AdminConsoleRoot
						.getRoot()
						.getPackageByID(dp.getPrincipalPackageId().getId(),
								AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
				mainPackageTasks = principal != null ? principal
						.getWorkspaceTasks() : null;
				if (mainPackageTasks != null
						&& mainPackageTasks.getTasks() != null) {
					for (DeliveryPackageWorkspaceTask task : mainPackageTasks
							.getTasks()) {
						DeliveryPackageWorkspaceTask copyOfTask = task.clone();
						copyOfTask.setFromPrincipal(true);
						tasks.add(copyOfTask);
					}
				}
			}
			DeliveryPackageWorkspaceTasks children = dp.getWorkspaceTasks();
			if (children != null && children.getTasks() != null) {
				// Own tasks are filtered only when the principal has at least one task. Example:
				// the principal has workspace/a.psf, and the package owns workspace/a.psf and
				// workspace/b.epf. The list then gets the principal's a.psf clone and the
				// package's own b.epf, so a.psf appears once.
				if (dp.isSecondaryPackage() && mainPackageTasks != null
						&& mainPackageTasks.getTasks() != null
						&& !mainPackageTasks.getTasks().isEmpty()) {
					for (DeliveryPackageWorkspaceTask task : children
							.getTasks()) {
						if (!isTaskOnPrincipal(mainPackageTasks.getTasks(),
								task)) {
							tasks.add(task);
						}
					}
				} else {
					tasks.addAll(children.getTasks());
				}
			}
			// An empty list after all three sources gives the single add placeholder, so the table
			// still shows a row for adding a task.
			if (tasks.isEmpty()) {
				return new Object[] { ADD_ITEM };
			}
			return tasks.toArray();
		} else if (inputElement instanceof EnvironmentalPolicy) {
			// Unlike the package branch, a policy with no tasks yields no rows and no add
			// placeholder.
			EnvironmentalPolicy policy = (EnvironmentalPolicy) inputElement;
			DeliveryPackageWorkspaceTasks tasks = policy.getWorkspaceTasks();
			if (tasks == null) {
				return EMPTY_ARRAY;
			}
			List<DeliveryPackageWorkspaceTask> rawTasks = tasks
					.getRawTasks(scope);
			if (rawTasks == null || rawTasks.isEmpty()) {
				return EMPTY_ARRAY;
			}
			return rawTasks.toArray();
		}
		return EMPTY_ARRAY;
	}

	/**
	 * A task counts as inherited when its path string exactly equals the path of any task in the
	 * list. A null list means nothing is inherited.
	 */
	private boolean isTaskOnPrincipal(List<DeliveryPackageWorkspaceTask> list,
			DeliveryPackageWorkspaceTask task) {
		if (list == null)
			return false;
		for (DeliveryPackageWorkspaceTask principalTask : list) {
			if (principalTask.getPath().equals(task.getPath())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resolves the policy id held in the package's policies through the root. It returns null when
	 * the package, its policies or the id value is null, or when the root has no policy for that
	 * id.
	 */
	private EnvironmentalPolicy getEnvironmentalPolicy(DeliveryPackage dp) {
		if (dp == null)
			return null;
		DeliveryPackagePolicies dpp = dp.getPolicies();
		if (dpp != null) {
			IDValue envPolicyValue = dpp.getEnvironmentalPolicy();
			if (envPolicyValue != null) {
				EnvironmentalPolicy inheritedEnvPolicy = AdminConsoleRoot
						.getRoot().getEnvironmentalPolicy(
								envPolicyValue.getId());
				return inheritedEnvPolicy;
			}
		}
		return null;
	}

}
