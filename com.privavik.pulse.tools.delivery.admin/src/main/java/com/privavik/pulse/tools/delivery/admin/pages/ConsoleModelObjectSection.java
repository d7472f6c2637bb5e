/*
 * Holds the section's dashboard and model object; each setModelObject stores the object and then
 * calls the subclass's modelChanged hook.
 */
package com.privavik.pulse.tools.delivery.admin.pages;

import com.privavik.pulse.common.delivery.model.ModelObject;

public abstract class ConsoleModelObjectSection<E extends ModelObject>
		implements IModelObjectSection<E> {

	private IAdminDashboard dashboard;
	private E modelObject;
	private boolean refreshing = false;

	public ConsoleModelObjectSection(IAdminDashboard dashboard) {
		this.dashboard = dashboard;
	}

	public IAdminDashboard getDashboard() {
		return dashboard;
	}

	public void setModelObject(E modelObject) {
		this.modelObject = modelObject;
		// The flag is true only while modelChanged runs and is cleared in finally even if that
		// call throws, so isRefreshing tells subclasses whether a call came from this refresh.
		refreshing = true;
		try {
			modelChanged();
		} finally {
			refreshing = false;
		}
	}

	public E getModelObject() {
		return modelObject;
	}

	protected boolean isRefreshing() {
		return refreshing;
	}

	protected abstract void modelChanged();

	protected String ensureNotNull(String value) {
		// Returns "" for null and any other value unchanged.
		if (value == null) {
			return "";
		}
		return value;
	}
}
