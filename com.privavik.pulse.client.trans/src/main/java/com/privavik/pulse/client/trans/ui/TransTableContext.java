package com.privavik.pulse.client.trans.ui;

/**
 * State of a TransTable handed to its renderer.
 */
public class TransTableContext {
	public TransTable table;
	public int itemCount;
	public int columnCount;
	public TransTableColumn[] columns;
	/** True when the rows have check boxes. */
	public boolean checked;
	public int verticalItemShift;

	public TransTableContext(TransTable table) {
		this.table = table;
		itemCount = table.getItemCount();
		columnCount = table.getColumnCount();
		columns = new TransTableColumn[columnCount];
		for (int i = 0; i < columnCount; i++)
			columns[i] = (TransTableColumn) table.getColumn(i);
		checked = (table.getStyle() & org.eclipse.swt.SWT.CHECK) != 0;
	}
}
