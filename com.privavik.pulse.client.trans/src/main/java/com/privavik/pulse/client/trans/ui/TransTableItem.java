package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.TableItem;

/**
 * Row of a TransTable with the texts, cell bounds and neighbours its renderer works with.
 */
public class TransTableItem extends TableItem {
	public String[] strings = new String[0];
	public Rectangle[] bounds = new Rectangle[0];
	public Rectangle overallBounds;
	public TransTableItem up;
	public TransTableItem down;
	public TransTableItem left;
	public TransTableItem right;
	/** Check state of the row; the table shows it on its next paint. */
	public boolean checked;

	public TransTableItem(TransTable table, int style, int index) {
		super(table, style, index);
	}

	@Override
	protected void checkSubclass() {
	}

	@Override
	public boolean getChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		super.setChecked(checked);
	}

	void showChecked() {
		if (super.getChecked() != checked)
			super.setChecked(checked);
	}

	void checkedByUser() {
		checked = super.getChecked();
	}

	/** Copies the texts and cell bounds of the row from the table. */
	void update() {
		int count = Math.max(1, getParent().getColumnCount());
		strings = new String[count];
		bounds = new Rectangle[count];
		for (int i = 0; i < count; i++) {
			strings[i] = getText(i);
			bounds[i] = getBounds(i);
		}
		overallBounds = getBounds();
	}
}
