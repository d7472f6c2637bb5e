/*
 * Shows a testing activity result as a message label above a two-column table of title and detail
 * rows. createControls switches the parent group to a table layout, then places the label and the
 * table inside the given composite. The table is filled from getDetails through an array content
 * provider. Subclasses supply both the message text and the rows, and the two column label
 * providers read each row's DetailsInfo fields.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.testing;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransColumnFitTightData;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTableRowRenderer;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransTableViewerColumn;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.TestingActivityResult;

import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public abstract class AbstractDetailsTableActivityResultsContainer extends
		AbstractTestActivityResultsContainer {
	private TransTableViewer viewer;
	private TransLabel label;

	AbstractDetailsTableActivityResultsContainer(TestingActivityResult result) {
		super(result);
	}

	/**
	 * The label is created before the table, so in the composite's grid the message sits above the
	 * rows. getMessage and getDetails are each called once here, and setInput is called nowhere
	 * else, so the rows are not refreshed later.
	 */
	protected void createControls(TransGroup parent, Composite composite) {
		ITransBrandingProvider branding = getResult()
				.getSandbox().getDashboard().getBranding();
		// The cast requires the parent group to already use a GridLayout; any other layout throws
		// ClassCastException here.
		GridLayout layout = (GridLayout) parent.getLayout();
		parent.setLayout(GridLayoutUtil.toGroupWithTableLayout(layout));
		label = new TransLabel(branding, composite);
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		// A width hint of 400 fixes the label's preferred width instead of letting it grow to the
		// full length of its text.
		gd.widthHint = 400;
		gd.horizontalIndent = 4;
		gd.verticalIndent = 4;
		label.setLayoutData(gd);
		label.setText(getMessage());
		label.setBackgroundContributor(parent);
		viewer = new TransTableViewer("activityresult", branding,
				new TransTableRowRenderer(), composite);
		viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.getTable().setBackgroundContributor(parent);
		TransTableViewerColumn column = new TransTableViewerColumn(viewer,
				SWT.NONE);
		column.getColumn().setText("Information");
		column.setLabelProvider(new TitleLabelProvider());
		column.getColumn().setLayoutData(new TransColumnFitTightData());
		column = new TransTableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText("Details");
		column.setLabelProvider(new DetailsLabelProvider());
		// The first column fits its content tightly, and this column, the only weighted one, takes
		// the remaining width.
		column.getColumn().setLayoutData(new ColumnWeightData(100));
		viewer.setContentProvider(new ArrayContentProvider());
		// ArrayContentProvider accepts a List, so each DetailsInfo becomes one row in list order;
		// an empty list gives an empty table.
		viewer.setInput(getDetails());
	}

	protected abstract String getMessage();

	protected abstract List<DetailsInfo> getDetails();

	/**
	 * One table row: title fills the Information column and details fills the Details column.
	 */
	protected static final class DetailsInfo {
		public String title;
		public String details;

		public DetailsInfo(String title, String details) {
			this.title = title;
			this.details = details;
		}
	}

	public class TitleLabelProvider extends ColumnLabelProvider {
		public String getText(Object element) {
			// The cast holds because the viewer's input comes only from getDetails, whose elements
			// are all DetailsInfo.
			DetailsInfo pc = (DetailsInfo) element;
			return pc.title;
		}
	}

	public class DetailsLabelProvider extends ColumnLabelProvider {
		public String getText(Object element) {
			DetailsInfo pc = (DetailsInfo) element;
			return pc.details;
		}
	}
}
