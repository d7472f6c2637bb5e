/*
 * A table column that keeps a ColumnLayoutData for the table's renderer. Each time that data is
 * set, the owning TransTable lays out again.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Column of a TransTable; its layout data decides its width.
 */
public class TransTableColumn extends TableColumn {
	private ColumnLayoutData layoutData;

	public TransTableColumn(TransTable table, int style) {
		super(table, style);
	}

	@Override
	protected void checkSubclass() {
	}

	public ColumnLayoutData getLayoutData() {
		return layoutData;
	}

	public void setLayoutData(ColumnLayoutData layoutData) {
		this.layoutData = layoutData;
		((TransTable) getParent()).relayout();
	}
}
