package com.privavik.pulse.client.trans.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

/**
 * Composite with a header line: a title on the left, the actions on the right and an error
 * message below them. The header is outside the client area, so layouts place children under it.
 */
public class TransGroup extends TransComposite {
	public enum GroupStyle {
		NORMAL, RIGHT_BORDER
	}

	private static final int GAP = 6;

	private final List<ITransAction> actions = new ArrayList<ITransAction>();
	private final List<Rectangle> actionBounds = new ArrayList<Rectangle>();
	private String text;
	private String errorMessage;
	private boolean actionsEnabled = true;
	private GroupStyle style = GroupStyle.NORMAL;
	private int lineHeight;
	/** Widths of the title and of each action (-1 for one not shown) as last measured; null until measured. */
	private int titleWidth = -1;
	private int[] actionWidths;

	public TransGroup(String transName, ITransBrandingProvider branding, Composite parent) {
		this(transName, branding, parent, SWT.NONE);
	}

	public TransGroup(String transName, ITransBrandingProvider branding, Composite parent, int style) {
		super(transName, branding, parent, style);
		addListener(SWT.MouseUp, this::onMouseUp);
		addListener(SWT.MouseHover, e -> {
			ITransAction action = actionAt(e.x, e.y);
			setToolTipText(action == null ? null : action.getText());
		});
	}

	public void setText(String text) {
		this.text = text;
		titleWidth = -1;
		relayoutHeader();
	}

	public String getText() {
		return text == null ? "" : text;
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		lineHeight = 0;
		titleWidth = -1;
		actionWidths = null;
		relayoutHeader();
	}

	public void addAction(ITransAction action) {
		actions.add(action);
		actionWidths = null;
		relayoutHeader();
	}

	public void setActionsEnabled(boolean enabled) {
		actionsEnabled = enabled;
		redraw();
	}

	public void setErrorMessage(String message) {
		errorMessage = message;
		relayoutHeader();
	}

	public void hideErrorMessage() {
		setErrorMessage(null);
	}

	public void setStyle(GroupStyle style) {
		this.style = style;
		redraw();
	}

	/** Enables or disables every control in the group; the header actions keep their state. */
	public void setChildrenEnabled(boolean enabled) {
		for (Control child : getChildren())
			TransCompatibility.setControlEnabled(child, enabled);
	}

	/** Shows and enables the child as the access control of this group allows. */
	public void applyAccessControlToChild(Control child) {
		applyAccessControl(findAccessControl(), child);
	}

	protected boolean isActionEnabled(ITransAction action) {
		ITransAccessControl ac = findAccessControl();
		return actionsEnabled && isEnabled() && action.isEnabled() && (ac == null || ac.isEnabled(action));
	}

	private void relayoutHeader() {
		if (getParent() != null)
			getParent().layout(true, true);
		layout(true);
		redraw();
	}

	int getHeaderHeight() {
		return getHeaderHeight(super.getClientArea().width);
	}

	/**
	 * The header of a group of the given width: the title row, rows of their own for the actions
	 * where they don't fit beside the title (as many as the width needs), and the error message.
	 */
	private int getHeaderHeight(int width) {
		if ((text == null || text.isEmpty()) && actions.isEmpty() && errorMessage == null)
			return 0;
		measure();
		int line = lineHeight;
		int height = Math.max(line, 16) + GAP + (headerRows(width) - 1) * (Math.max(line, 16) + GAP / 2);
		return errorMessage == null ? height : height + line + 2;
	}

	private void measure() {
		if (lineHeight != 0 && titleWidth >= 0 && actionWidths != null)
			return;
		GC gc = new GC(this);
		gc.setFont(getFont());
		lineHeight = gc.getFontMetrics().getHeight();
		titleWidth = text == null || text.isEmpty() ? 0 : gc.textExtent(text).x;
		actionWidths = measureActions(gc, Math.max(lineHeight, 16), new Point[actions.size()]);
		gc.dispose();
	}

	/** The widths of the actions (-1 for one not shown); the extent of each shown label goes to labelSizes. */
	private int[] measureActions(GC gc, int rowHeight, Point[] labelSizes) {
		int[] widths = new int[actions.size()];
		ITransAccessControl ac = findAccessControl();
		for (int i = 0; i < widths.length; i++) {
			if (ac != null && !ac.isVisible(actions.get(i))) {
				widths[i] = -1;
				continue;
			}
			labelSizes[i] = actions.get(i) instanceof TransSeparator ? null : gc.textExtent(label(actions.get(i)));
			widths[i] = actionSize(actions.get(i), labelSizes[i], rowHeight).x;
		}
		return widths;
	}

	/** Whether the actions go below the title, on rows of their own. */
	private boolean actionsBelowTitle(int width) {
		int all = 0;
		for (int w : actionWidths)
			all += w < 0 ? 0 : w + GAP;
		int indent = branding == null ? 2 : branding.getCommonIndent();
		return titleWidth > 0 && all > 0 && indent + titleWidth + GAP + all > width;
	}

	/** The shown actions by row, in their order: beside the title where they fit, else as many to a row as the width holds. */
	private List<List<Integer>> actionRows(int width) {
		List<List<Integer>> rows = new ArrayList<List<Integer>>();
		List<Integer> row = new ArrayList<Integer>();
		rows.add(row);
		int used = 0;
		for (int i = 0; i < actionWidths.length; i++) {
			if (actionWidths[i] < 0)
				continue;
			if (!row.isEmpty() && used + actionWidths[i] > width - 4) {
				row = new ArrayList<Integer>();
				rows.add(row);
				used = 0;
			}
			row.add(i);
			used += actionWidths[i] + GAP;
		}
		return rows;
	}

	private int headerRows(int width) {
		return actionsBelowTitle(width) ? 1 + actionRows(width).size() : titleWidth > 0 ? 1 : actionRows(width).size();
	}

	/** The label shown beside an action's image; none for a separator. */
	private static String label(ITransAction action) {
		return action instanceof TransSeparator || action.getText() == null ? "" : action.getText();
	}

	/** The width of an action's image and the space before its label; 0 without an image. */
	private static int imageWidth(Image image, String label) {
		return image == null ? 0 : image.getBounds().width + (label.isEmpty() ? 0 : 3);
	}

	/** An action shows its image, then its label (of the given extent) beside it; a separator is a line. */
	private static Point actionSize(ITransAction action, Point textSize, int rowHeight) {
		if (action instanceof TransSeparator)
			return new Point(1, rowHeight);
		Image image = action.getImage();
		String label = label(action);
		return new Point(imageWidth(image, label) + (label.isEmpty() ? 0 : textSize.x),
				Math.max(image == null ? 0 : image.getBounds().height, label.isEmpty() ? 0 : textSize.y));
	}

	@Override
	public Rectangle getClientArea() {
		Rectangle area = super.getClientArea();
		int header = Math.min(getHeaderHeight(area.width), area.height);
		return new Rectangle(area.x, area.y + header, area.width, area.height - header);
	}

	@Override
	public Rectangle computeTrim(int x, int y, int width, int height) {
		Rectangle trim = super.computeTrim(x, y, width, height);
		int header = getHeaderHeight(width);
		return new Rectangle(trim.x, trim.y - header, trim.width, trim.height + header);
	}

	@Override
	protected void doOnPaint(PaintEvent e, Rectangle clientArea) {
		super.doOnPaint(e, clientArea);
		GC gc = e.gc;
		Rectangle all = super.getClientArea();
		int line = gc.getFontMetrics().getHeight();
		int rowHeight = Math.max(line, 16);
		if (text != null)
			gc.drawText(text, branding == null ? 2 : branding.getCommonIndent(), GAP / 2 + (rowHeight - line) / 2, true);
		actionBounds.clear();
		for (int i = 0; i < actions.size(); i++)
			actionBounds.add(new Rectangle(0, 0, 0, 0));
		// labels change with the selection: a changed width may move the actions to other rows
		measure();
		int rows = headerRows(all.width);
		Point[] labelSizes = new Point[actions.size()];
		actionWidths = measureActions(gc, rowHeight, labelSizes);
		if (rows != headerRows(all.width))
			getDisplay().asyncExec(() -> {
				if (!isDisposed())
					relayoutHeader();
			});
		// each row of actions is right-aligned, on the title's row where they fit beside it
		boolean below = actionsBelowTitle(all.width);
		List<List<Integer>> actionRows = actionRows(below || titleWidth == 0 ? all.width : Integer.MAX_VALUE);
		int top = 0;
		for (int k = 0; k < actionRows.size(); k++) {
			top = ((below ? 1 : 0) + k) * (rowHeight + GAP / 2);
			int x = all.width - 2;
			List<Integer> row = actionRows.get(k);
			for (int j = row.size() - 1; j >= 0; j--) {
				ITransAction action = actions.get(row.get(j));
				Image image = action instanceof TransSeparator ? null : action.getImage();
				String label = label(action);
				Point textSize = labelSizes[row.get(j)];
				Point size = actionSize(action, textSize, rowHeight);
				x -= size.x;
				Rectangle r = new Rectangle(x, top + GAP / 2 + (rowHeight - size.y) / 2, size.x, size.y);
				actionBounds.set(row.get(j), r);
				gc.setAlpha(isActionEnabled(action) ? 255 : 90);
				if (action instanceof TransSeparator)
					gc.drawLine(r.x, r.y, r.x, r.y + r.height);
				else {
					// the image, then the label beside it
					if (image != null)
						gc.drawImage(image, r.x, r.y + (r.height - image.getBounds().height) / 2);
					if (!label.isEmpty())
						gc.drawText(label, r.x + imageWidth(image, label), r.y + (r.height - textSize.y) / 2, true);
				}
				gc.setAlpha(255);
				x -= GAP;
			}
		}
		if (errorMessage != null) {
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
			gc.drawText(errorMessage, 2, top + GAP / 2 + rowHeight + 2, true);
		}
		if (style == GroupStyle.RIGHT_BORDER) {
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
			gc.drawLine(all.width - 1, 0, all.width - 1, all.height);
		}
	}

	private ITransAction actionAt(int x, int y) {
		for (int i = 0; i < actionBounds.size() && i < actions.size(); i++)
			if (actionBounds.get(i).contains(x, y))
				return actions.get(i);
		return null;
	}

	private void onMouseUp(Event e) {
		ITransAction action = actionAt(e.x, e.y);
		if (e.button == 1 && action != null && !(action instanceof TransSeparator) && isActionEnabled(action)) {
			Point p = toDisplay(e.x, e.y);
			action.run(p.x, p.y);
			if (!isDisposed())
				redraw();
		}
	}
}
