/*
 * Builds branded SWT widgets for installer pages. Each factory passes the branding context to the
 * widget constructor and takes texts and images by key from the configuration and images contexts.
 * It fetches these contexts through frameworkContext, so the owning component need not declare
 * them. The font helpers derive new fonts from a control's current font.
 */
package com.privavik.pulse.installer.container.ui.base;

import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransNotification;
import com.privavik.pulse.client.trans.ui.TransRadio;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.InstallerContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Makes the widgets of pages from configuration texts and images, in the installer's branding.
 */
public class PageToolkit {

	/**
	 * Width hint, in pixels, that adjustForFullWidth gives a wrapping control so it wraps at the
	 * page width.
	 */
	private static final int FULL_WIDTH = 460;

	private final IScopedContextProvider contextProvider;

	public PageToolkit(IScopedContextProvider contextProvider) {
		this.contextProvider = contextProvider;
	}

	public IShellBrandingContext getBranding() {
		return InstallerContextProvider.frameworkContext(contextProvider, IShellBrandingContext.class);
	}

	private String text(TextKey key) {
		return InstallerContextProvider.frameworkContext(contextProvider, IConfigurationContext.class).get(key);
	}

	/**
	 * A label with the configured text, or null when the text is not configured.
	 */
	public TransLabel createLocalizedMessageLabel(Composite parent, TextKey key) {
		String text = text(key);
		// An empty text also counts as unconfigured, so callers must handle null, as
		// TitledContentPage does before styling its title.
		return text == null || text.length() == 0 ? null : createDirectLabel(parent, text);
	}

	public TransLabel createLocalizedImageLabel(Composite parent, ImageKey key) {
		TransLabel label = new TransLabel(getBranding(), parent);
		label.setImage(InstallerContextProvider.frameworkContext(contextProvider, IImagesContext.class).get(key));
		return label;
	}

	public TransCheckbox createLocalizedCheckbox(String name, Composite parent, TextKey key) {
		TransCheckbox checkbox = new TransCheckbox(name, getBranding(), parent);
		checkbox.setText(text(key));
		// A new SWT control starts with the system font, not its parent's, so the branded font is
		// copied over.
		adaptFont(checkbox);
		return checkbox;
	}

	public TransLabel createDirectLabel(Composite parent, String text) {
		// SWT.WRAP lets long texts break into lines, but they only do so once the control has a
		// width, as set by adjustForFullWidth.
		TransLabel label = new TransLabel(getBranding(), parent, SWT.WRAP);
		label.setText(text);
		return label;
	}

	public TransLabel createDirectLabel(Composite parent, Image image) {
		TransLabel label = new TransLabel(getBranding(), parent);
		label.setImage(image);
		return label;
	}

	public TransRadio createDirectRadio(String name, Composite parent, String text) {
		TransRadio radio = new TransRadio(name, getBranding(), parent);
		radio.setText(text);
		adaptFont(radio);
		return radio;
	}

	public TransNotification createDirectNotification(String name, Composite parent) {
		return new TransNotification(name, getBranding(), parent);
	}

	/**
	 * Lets a wrapping control take the width of the page rather than that of its text.
	 */
	public void adjustForFullWidth(Control control) {
		Object data = control.getLayoutData();
		// Existing GridData is kept so its alignment survives and only widthHint changes; a
		// control with no GridData gets one that fills horizontally at the top.
		GridData gridData = data instanceof GridData ? (GridData) data : new GridData(SWT.FILL, SWT.TOP, true, false);
		gridData.widthHint = FULL_WIDTH;
		control.setLayoutData(gridData);
	}

	/**
	 * Gives the control the font of its parent.
	 */
	public void adaptFont(Control control) {
		control.setFont(control.getParent().getFont());
	}

	public void makeBold(Control control) {
		// A growth of 0 keeps the height, and because the style is OR-ed in, an italic font
		// becomes bold italic.
		control.setFont(createManagedFont(control, SWT.BOLD, 0));
	}

	public void growFont(Control control, int points) {
		// SWT.NONE is 0, so the style stays and a 9-point font grown by 2 becomes 11. Calling
		// makeBold then growFont gives a larger bold font, since each derives from the current
		// one.
		control.setFont(createManagedFont(control, SWT.NONE, points));
	}

	/**
	 * The control's font with the style added and the height grown; disposed with the control.
	 */
	public Font createManagedFont(Control control, int style, int grow) {
		FontData[] data = control.getFont().getFontData();
		for (FontData d : data) {
			d.setStyle(d.getStyle() | style);
			d.setHeight(d.getHeight() + grow);
		}
		final Font font = new Font(control.getDisplay(), data);
		// The font is an operating system resource that is freed when the control is disposed, so
		// callers must not dispose it or use it beyond that control.
		control.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				font.dispose();
			}
		});
		return font;
	}
}
