package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.OSScope;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The workspace tasks of a package or environmental policy, in run order.
 */
@XmlType(name = "delivery-package-workspace-tasks")
public class DeliveryPackageWorkspaceTasks extends ModelObject {

	private List<DeliveryPackageWorkspaceTask> tasks;

	@XmlElement(name = "task")
	public List<DeliveryPackageWorkspaceTask> getTasks() {
		return tasks;
	}

	public void setTasks(List<DeliveryPackageWorkspaceTask> tasks) {
		this.tasks = tasks;
	}

	/**
	 * The tasks of the given scope: for ALL those without os, else those for that os.
	 */
	public List<DeliveryPackageWorkspaceTask> getRawTasks(OSScope scope) {
		List<DeliveryPackageWorkspaceTask> result = new ArrayList<DeliveryPackageWorkspaceTask>();
		if (tasks != null) {
			for (DeliveryPackageWorkspaceTask task : tasks) {
				String os = task.getOs();
				if (scope == OSScope.ALL ? os == null : scope.getOs().equals(os)) {
					result.add(task);
				}
			}
		}
		return result;
	}

	public void addTask(DeliveryPackageWorkspaceTask task, OSScope scope) {
		if (tasks == null) {
			tasks = new ArrayList<DeliveryPackageWorkspaceTask>();
		}
		task.setOs(scope == null ? null : scope.getOs());
		task.setParent(this);
		tasks.add(task);
	}

	/**
	 * Puts newTask where oldTask was (same object); does nothing when oldTask is not listed.
	 */
	public void replaceTask(DeliveryPackageWorkspaceTask oldTask, DeliveryPackageWorkspaceTask newTask) {
		if (tasks != null) {
			for (int i = 0; i < tasks.size(); i++) {
				if (tasks.get(i) == oldTask) {
					newTask.setParent(this);
					tasks.set(i, newTask);
					return;
				}
			}
		}
	}
}
