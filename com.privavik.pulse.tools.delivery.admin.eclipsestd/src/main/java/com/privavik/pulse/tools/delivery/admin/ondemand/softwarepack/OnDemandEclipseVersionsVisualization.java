/*
 * Shows Eclipse versions in a checkbox table, with one VersionLabel per row and the highest
 * version first. Each row has a single column whose text is "Eclipse " plus the label. A
 * two-column row renderer draws the rows and the header is hidden, so no column layout data is
 * supplied.
 */
package com.privavik.pulse.tools.delivery.admin.ondemand.softwarepack;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransTableRenderer;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransCheckboxTableViewer;
import com.privavik.pulse.client.trans.ui.TransTableRowRenderer;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.VersionLabel;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.swt.widgets.Composite;

/**
 * A visualization for the list of Eclipse versions.
 * 
 */
public class OnDemandEclipseVersionsVisualization extends
		TraditionalTransTableVisualization<VersionLabel, OnDemandEclipseVersionsVisualization.EclipseVersionsColumn> {

	protected OnDemandEclipseVersionsVisualization(String id,
			ITransBrandingProvider brandingProvider) {
		super(id, brandingProvider, EclipseVersionsColumn.class);
	}

	@Override
	public TransCheckboxTableViewer createViewer(Composite parent) {
		// The viewer is stored in the inherited field before setupViewer runs, and the cast on
		// return holds because of this assignment.
		viewer = new TransCheckboxTableViewer("eclipseversions", branding,
				getRenderer(), parent, getStyleBits());
		setupViewer(parent);
		return (TransCheckboxTableViewer) viewer;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ColumnLayoutData getColumnLayoutData(
			EclipseVersionsColumn column,
			TransTableViewer viewer) {
		// we provide no placement for columns since our custom renderer draws
		// the content
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getColumnHeader(EclipseVersionsColumn column) {
		// Any column other than NAME_AND_VERSION gets an empty header.
		switch (column) {
			case NAME_AND_VERSION:
				return "Target Version";
		}
		return "";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getText(VersionLabel element, EclipseVersionsColumn column) {
		switch (column) {
			case NAME_AND_VERSION:
				return "Eclipse " + element.getLabel();
		}
		return "";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int compare(VersionLabel obj1, VersionLabel obj2) {
		// The arguments are swapped to sort in descending order, so version 3.6 is listed above
		// 3.5.
		return obj2.getVersion().compareTo(obj1.getVersion());
	}

	/**
	 * {@inheritDoc}
	 * 
	 * We use a custom row renderer and remove the column header area.
	 */
	@Override
	protected ITransTableRenderer getRenderer() {
		TransTableRowRenderer renderer = new TwoColumnTableRowRenderer(
				getRowHeight());
		// The header area is turned off, so the "Target Version" header text is not shown by this
		// renderer.
		renderer.setShowHeader(false);
		return renderer;
	}

	/**
	 * Enums representing the columns.
	 */
	public static enum EclipseVersionsColumn {
		NAME_AND_VERSION
	}

}
