/*
 * Sorts VersionedChange rows by the title from each model's TitledVisualizationDecorator, ignoring
 * case.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing;

import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * Compares two {@link VersionedChange} objects
 * 
 * 
 */
public class VersionedChangeComparator extends ViewerComparator {

	private IAdminDashboard dashboard;

	public VersionedChangeComparator(IAdminDashboard dashboard) {
		this.dashboard = dashboard;
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		VersionedChange versionedChange1 = (VersionedChange) e1;
		VersionedChange versionedChange2 = (VersionedChange) e2;
		String title1 = versionedChange1
				.getModelObject().getDecorator(
						TitledVisualizationDecorator.class, dashboard)
				.getTitle();
		String title2 = versionedChange2
				.getModelObject().getDecorator(
						TitledVisualizationDecorator.class, dashboard)
				.getTitle();
		// Both elements must be VersionedChange objects or the casts fail. Lower-casing puts
		// "alpha" before "Beta", an order plain compareTo would reverse.
		return title1.toLowerCase().compareTo(title2.toLowerCase());
	}
}
