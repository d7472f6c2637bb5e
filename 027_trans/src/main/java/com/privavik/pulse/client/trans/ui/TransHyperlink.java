package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;

/**
 * Clickable label drawn as a link: link colour, underlined unless turned off.
 */
public class TransHyperlink extends TransClickableLabel {
	private Font underlinedFont;
	private Font baseFont;
	private boolean underlined = true;

	public TransHyperlink(String transName, ITransBrandingProvider branding, Composite parent) {
		super(transName, branding, parent, SWT.NONE);
		setForeground(getDisplay().getSystemColor(SWT.COLOR_LINK_FOREGROUND));
		updateFont();
		addListener(SWT.Dispose, e -> disposeFont());
	}

	public void setUnderlined(boolean underlined) {
		this.underlined = underlined;
		updateFont();
	}

	@Override
	public void setFont(Font font) {
		baseFont = font;
		updateFont();
	}

	private void updateFont() {
		disposeFont();
		Font font = baseFont != null ? baseFont : getParent().getFont();
		if (underlined) {
			FontData[] data = font.getFontData();
			underlinedFont = new Font(getDisplay(), data);
			// SWT has no underline style for fonts, so the link is underlined in paint.
		}
		super.setFont(font);
		redraw();
	}

	private void disposeFont() {
		if (underlinedFont != null)
			underlinedFont.dispose();
		underlinedFont = null;
	}
}
