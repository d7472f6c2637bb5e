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
		relayoutHeader();
	}

	public String getText() {
		return text == null ? "" : text;
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		lineHeight = 0;
		relayoutHeader();
	}

	public void addAction(ITransAction action) {
		actions.add(action);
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
		if ((text == null || text.isEmpty()) && actions.isEmpty() && errorMessage == null)
			return 0;
		if (lineHeight == 0) {
			GC gc = new GC(this);
			lineHeight = gc.getFontMetrics().getHeight();
			gc.dispose();
		}
		int line = lineHeight;
		int height = Math.max(line, 16) + GAP;
		return errorMessage == null ? height : height + line + 2;
	}

	@Override
	public Rectangle getClientArea() {
		Rectangle area = super.getClientArea();
		int header = Math.min(getHeaderHeight(), area.height);
		return new Rectangle(area.x, area.y + header, area.width, area.height - header);
	}

	@Override
	public Rectangle computeTrim(int x, int y, int width, int height) {
		Rectangle trim = super.computeTrim(x, y, width, height);
		int header = getHeaderHeight();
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
		int x = all.width - 2;
		ITransAccessControl ac = findAccessControl();
		for (int i = actions.size() - 1; i >= 0; i--) {
			ITransAction action = actions.get(i);
			if (ac != null && !ac.isVisible(action)) {
				actionBounds.add(0, new Rectangle(0, 0, 0, 0));
				continue;
			}
			Image image = action.getImage();
			Point size = action instanceof TransSeparator ? new Point(1, rowHeight)
					: image != null ? new Point(image.getBounds().width, image.getBounds().height)
							: gc.textExtent(action.getText() == null ? "" : action.getText());
			x -= size.x;
			Rectangle r = new Rectangle(x, GAP / 2 + (rowHeight - size.y) / 2, size.x, size.y);
			actionBounds.add(0, r);
			gc.setAlpha(isActionEnabled(action) ? 255 : 90);
			if (action instanceof TransSeparator)
				gc.drawLine(r.x, r.y, r.x, r.y + r.height);
			else if (image != null)
				gc.drawImage(image, r.x, r.y);
			else
				gc.drawText(action.getText() == null ? "" : action.getText(), r.x, r.y, true);
			gc.setAlpha(255);
			x -= GAP;
		}
		if (errorMessage != null) {
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
			gc.drawText(errorMessage, 2, GAP / 2 + rowHeight + 2, true);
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
