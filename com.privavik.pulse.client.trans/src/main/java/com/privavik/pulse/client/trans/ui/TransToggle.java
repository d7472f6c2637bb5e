package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

/**
 * On/off switch: a toggle button that shows the enabled text when on and the disabled text when off
 * ("On" and "Off" unless set). Its own text names the switch (its title stands beside it) and is
 * its tooltip.
 */
public class TransToggle extends TransButton {
	private String enabledText = "On";
	private String disabledText = "Off";
	private int margin;
	/** The state, kept apart from the widget so that jobs may read it off the UI thread */
	private volatile boolean selected;

	public TransToggle(String transName, ITransBrandingProvider branding, Composite parent) {
		super(transName, branding, parent, SWT.TOGGLE);
		addListener(SWT.Selection, e -> {
			selected = super.getSelection();
			updateText();
		});
		updateText();
	}

	@Override
	public void setText(String text) {
		setToolTipText(text);
	}

	public void setSelected(boolean selected) {
		setSelection(selected);
		updateText();
	}

	@Override
	public void setSelection(boolean selected) {
		super.setSelection(selected);
		this.selected = selected;
	}

	@Override
	public boolean getSelection() {
		return selected;
	}

	public void setEnabledText(String enabledText) {
		this.enabledText = enabledText;
		updateText();
	}

	public void setDisabledText(String disabledText) {
		this.disabledText = disabledText;
		updateText();
	}

	public void setMargin(int margin) {
		this.margin = margin;
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		Point size = super.computeSize(wHint, hHint, changed);
		return new Point(size.x + 2 * margin, size.y + 2 * margin);
	}

	private void updateText() {
		String text = getSelection() ? enabledText : disabledText;
		if (text != null)
			super.setText(text);
	}
}
