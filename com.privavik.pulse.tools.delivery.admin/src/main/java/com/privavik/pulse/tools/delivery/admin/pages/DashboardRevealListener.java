package com.privavik.pulse.tools.delivery.admin.pages;

import com.privavik.pulse.tools.delivery.admin.model.AbstractMasterNode;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * When the widget is selected, reveals the details object set last in the node of the given
 * class.
 */
public class DashboardRevealListener<T extends AbstractMasterNode> extends SelectionAdapter {
	private final IAdminDashboard dashboard;
	private final Class<T> nodeClass;
	private Object details;

	public DashboardRevealListener(IAdminDashboard dashboard, Class<T> nodeClass) {
		this.dashboard = dashboard;
		this.nodeClass = nodeClass;
	}

	public void setDetails(Object details) {
		this.details = details;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		dashboard.getNavigationManager().selectAndReveal(nodeClass, details);
	}
}
