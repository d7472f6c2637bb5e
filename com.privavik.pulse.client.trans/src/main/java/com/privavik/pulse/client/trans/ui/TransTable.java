/*
 * Owner-draws a table through a renderer, using TransTableRowRenderer when none is given. A
 * resize, or a measure after the item count changes, makes the renderer lay out again and push its
 * column widths and header visibility to the table. Each paint copies the row's texts and cell
 * bounds into the TransTableItem before the renderer draws the cell. Rows the enablement provider
 * rejects are greyed, and rows the strikethrough provider flags are struck through. Selecting a
 * disabled row is undone, and a user check is copied into the item's own check field.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Table whose rows are drawn by an ITransTableRenderer. Rows the enablement provider rejects are
 * greyed and cannot be selected; rows of the strikethrough provider are struck through.
 */
public class TransTable extends Table implements ITransBackgroundContributorAware {
	private final ITransTableRenderer<?> renderer;
	IEnablementProvider enablementProvider;
	IStrikethroughProvider strikethroughProvider;
	/**
	 * Item count at the last layout. The starting -1 forces the first measure to lay out.
	 */
	private int laidOutItems = -1;

	public TransTable(Composite parent, int style, ITransTableRenderer<?> renderer) {
		super(parent, style);
		this.renderer = renderer != null ? renderer : new TransTableRowRenderer();
		addListener(SWT.Resize, e -> relayout());
		addListener(SWT.MeasureItem, e -> {
			layoutIfChanged();
			// A row is never made shorter than SWT's own measure.
			e.height = Math.max(e.height, this.renderer.getRowHeight());
		});
		addListener(SWT.EraseItem, e -> {
			((TransTableItem) e.item).showChecked();
			// Clearing FOREGROUND stops SWT from drawing the cell text. The renderer draws the
			// text in PaintItem instead.
			e.detail &= ~SWT.FOREGROUND;
		});
		addListener(SWT.PaintItem, this::paintItem);
		addListener(SWT.Selection, this::dropDisabledSelection);
	}

	@Override
	protected void checkSubclass() {
	}

	@Override
	public TransTableItem getItem(int index) {
		return (TransTableItem) super.getItem(index);
	}

	@Override
	public TransTableItem[] getItems() {
		TableItem[] items = super.getItems();
		TransTableItem[] result = new TransTableItem[items.length];
		// Every item must be a TransTableItem for this copy into the typed array to succeed.
		System.arraycopy(items, 0, result, 0, items.length);
		return result;
	}

	public ITransTableRenderer<?> getRenderer() {
		return renderer;
	}

	public void setBackgroundContributor(ITransBackgroundContributor contributor) {
		TransCompatibility.applyBackground(this, contributor);
	}

	boolean isEnabled(Object element) {
		// With no provider, every element counts as enabled.
		return enablementProvider == null || enablementProvider.isEnabled(element);
	}

	/** Lets the renderer work out row height and column widths again, and applies the widths. */
	void relayout() {
		if (isDisposed())
			return;
		TransTableContext context = new TransTableContext(this);
		laidOutItems = context.itemCount;
		renderer.layout(context);
		if (getHeaderVisible() != renderer.isShowHeader())
			setHeaderVisible(renderer.isShowHeader());
		int[] widths = renderer.getColumnWidths();
		TableColumn[] columns = getColumns();
		// Widths are applied only when the renderer gives one per column. Zero or negative entries
		// leave that column as it is.
		if (widths != null && widths.length == columns.length)
			for (int i = 0; i < columns.length; i++)
				if (widths[i] > 0 && columns[i].getWidth() != widths[i])
					columns[i].setWidth(widths[i]);
	}

	private void layoutIfChanged() {
		// Adding or removing rows changes the count, so the next measure lays out again.
		if (laidOutItems != getItemCount())
			relayout();
	}

	private void paintItem(Event e) {
		TransTableItem item = (TransTableItem) e.item;
		// Refreshed on each paint so the renderer and the strikethrough line see current texts and
		// bounds.
		item.update();
		GC gc = e.gc;
		Object element = item.getData();
		boolean enabled = isEnabled(element);
		if (!enabled)
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_DISABLED_FOREGROUND));
		renderer.paintCell(gc, new TransTableContext(this), item, e.index);
		if (strikethroughProvider != null && element != null && strikethroughProvider.isStrikethrough(element)) {
			// The line runs across the cell's full width at half its height.
			int y = item.bounds[e.index].y + item.bounds[e.index].height / 2;
			gc.drawLine(item.bounds[e.index].x, y, item.bounds[e.index].x + item.bounds[e.index].width, y);
		}
	}

	private void dropDisabledSelection(Event e) {
		if (e.detail == SWT.CHECK)
			((TransTableItem) e.item).checkedByUser();
		// Check clicks pass, so disabled rows can still be checked. Any other selection of a
		// disabled row is undone and vetoed.
		if (e.item != null && e.detail != SWT.CHECK && !isEnabled(e.item.getData())) {
			deselect(indexOf((TransTableItem) e.item));
			e.doit = false;
		}
	}
}
