package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Helpers that fit native controls into the trans widgets.
 */
public class TransCompatibility {
	/** Shell data key of the branding set by setBrandingParenting. */
	public static final String BRANDING_DATA_KEY = "trans.branding";
	/** Data key of an image button whose label is its tooltip. */
	private static final String TOOLTIP_LABEL_DATA_KEY = "trans.tooltip.label";

	/** Gives a native control placed among trans widgets the background of its parent. */
	public static void setupControl(Control control) {
		setupControl(control, true);
	}

	/** @param parentBackground whether the control takes the background of its parent */
	public static void setupControl(Control control, boolean parentBackground) {
		Composite parent = control.getParent();
		if (parent != null && parentBackground)
			control.setBackground(parent.getBackground());
		control.setFont(parent != null ? parent.getFont() : control.getFont());
	}

	/**
	 * The label of an image button given a new tooltip: the tooltip where the button has no text of
	 * its own (its art being its label) or shows its old tooltip, else null to keep its text.
	 */
	static String toolTipLabel(Control control, String text, String oldToolTip, String toolTip) {
		boolean shown = control.getData(TOOLTIP_LABEL_DATA_KEY) != null && text.equals(oldToolTip == null ? "" : oldToolTip);
		control.setData(TOOLTIP_LABEL_DATA_KEY, text.isEmpty() || shown ? Boolean.TRUE : null);
		return text.isEmpty() || shown ? (toolTip == null ? "" : toolTip) : null;
	}

	/** Enables or disables the control and, for a composite, all controls below it. */
	public static void setControlEnabled(Control control, boolean enabled) {
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				setControlEnabled(child, enabled);
		control.setEnabled(enabled);
	}

	/**
	 * Enables or disables the control and draws its text in the foreground for that state; a null
	 * colour leaves the foreground as it is.
	 */
	public static void setControlEnabled(Control control, Color disabledForeground, Color enabledForeground,
			boolean enabled) {
		setControlEnabled(control, enabled);
		Color foreground = enabled ? enabledForeground : disabledForeground;
		if (foreground != null)
			control.setForeground(foreground);
	}

	/** A color that needs no disposal. */
	public static Color getManagedColor(Control control, int red, int green, int blue) {
		return new Color(control.getDisplay(), red, green, blue);
	}

	public static Color getForeGroundColor(Control control) {
		return control.isEnabled() ? control.getForeground()
				: control.getDisplay().getSystemColor(SWT.COLOR_WIDGET_DISABLED_FOREGROUND);
	}

	/**
	 * Makes the shell the branding parent of the trans widgets in it: they inherit its background,
	 * which is the branding's background image when it has one.
	 */
	public static void setBrandingParenting(Shell shell, ITransBrandingProvider branding) {
		shell.setData(BRANDING_DATA_KEY, branding);
		shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
		if (branding != null && branding.getBackgroundImage() != null)
			shell.setBackgroundImage(branding.getBackgroundImage());
	}

	static void applyBackground(Control control, ITransBackgroundContributor contributor) {
		control.setBackground(contributor == null ? null : contributor.getBackground());
	}

	static ITransAccessControl findAccessControl(Control control) {
		for (Control c = control; c != null; c = c.getParent()) {
			Object ac = c.getData(TransCanvas.ACCESS_CONTORL_DATA_KEY);
			if (ac instanceof ITransAccessControl)
				return (ITransAccessControl) ac;
		}
		return null;
	}
}
