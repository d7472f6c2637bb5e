/*
 * Shows marketplaces in a one-column checkbox table whose rows carry each marketplace's branding
 * name, sorted by that name. createViewer builds the checkbox viewer and stores it in a field,
 * then setupViewer adds one column per OtherMarketplacesColumn constant and attaches the sorter.
 * The label, header, layout and compare overrides feed that setup.
 */
package com.privavik.pulse.tools.delivery.admin.pages.marketplaces;

import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransCheckboxTableViewer;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransTableViewerColumn;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class OtherMarketplacesVisualization
		extends
		TraditionalTransTableVisualization<Marketplace, OtherMarketplacesVisualization.OtherMarketplacesColumn> {

	/**
	 * Assigned in createViewer and read by setupViewer, so setupViewer only works after
	 * createViewer has set it.
	 */
	private TransCheckboxTableViewer viewer;

	public OtherMarketplacesVisualization(ITransBrandingProvider branding, IAdminDashboard dashboard) {
		super("otherplaces", branding, OtherMarketplacesColumn.class);
	}

	@Override
	protected String getText(Marketplace element, OtherMarketplacesColumn column) {
		// The column argument is ignored because there is one column; every marketplace needs
		// non-null branding here.
		return element.getBranding().getName();
	}

	@Override
	protected Image getImage(Marketplace element, OtherMarketplacesColumn column) {
		return null;
	}

	@Override
	protected int compare(Marketplace element1, Marketplace element2) {
		// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because uppercase
		// letters have lower code points.
		return element1.getBranding().getName().compareTo(element2.getBranding().getName());
	}

	@Override
	protected ColumnLayoutData getColumnLayoutData(OtherMarketplacesColumn column, TransTableViewer viewer) {
		// With a single column, any weight gives it the whole table width.
		return new ColumnWeightData(100);
	}

	@Override
	protected String getColumnHeader(OtherMarketplacesColumn column) {
		return "Marketplace Name"; 
	}

	@Override
	protected int getStyleBits() {
		// SWT.CHECK puts a checkbox in each row; createViewer passes these bits to the viewer
		// constructor.
		return SWT.CHECK;
	}
	
	@Override
	public TransCheckboxTableViewer createViewer(Composite parent) {
		viewer = new TransCheckboxTableViewer("otherplacestable", branding, getRenderer(), parent, getStyleBits());
		// Must follow the assignment above, since setupViewer builds its columns on the viewer
		// field.
		setupViewer(parent);
		return viewer;
	}

	@Override
	protected void setupViewer(Composite parent) {
		// Each enum constant yields one column, and the getters above then decide that column's
		// text, header and layout.
		for (OtherMarketplacesColumn column : OtherMarketplacesColumn.values()) {
			TransTableViewerColumn viewerColumn = new TransTableViewerColumn(viewer, SWT.NONE);
			viewerColumn.setLabelProvider(getLabelProvider(column));
			viewerColumn.getColumn().setAlignment(getColumnAlignment(column));

			String header = getColumnHeader(column);
			// A null header or null layout data leaves that column setting at its default rather
			// than failing.
			if (header != null) {
				viewerColumn.getColumn().setText(header);
			}

			ColumnLayoutData layoutData = getColumnLayoutData(column, viewer);
			if (layoutData != null) {
				viewerColumn.getColumn().setLayoutData(layoutData);
			}
		}

		// A background contributor is attached only when the parent implements the interface;
		// otherwise the table keeps its own background.
		if (parent instanceof ITransBackgroundContributor) {
			viewer.getTable().setBackgroundContributor((ITransBackgroundContributor) parent);
		}
		// Set after the columns exist; the sorter is given this visualization, which supplies the
		// compare ordering.
		viewer.setSorter(new TraditionalViewerSorter(this));

	}
	
	public static enum OtherMarketplacesColumn {
		MARKETPLACE_NAME
	}
	
}
