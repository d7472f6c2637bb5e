/*
 * Supplies dialog appearance and button labels for the admin console by reading images and
 * settings from the dashboard, and holds a parent branding provider that it only stores and
 * returns. Most getters look up one AdminConsoleKeys entry in the dashboard's configuration or
 * image registry on every call, so nothing is cached here. The two colour getters parse
 * comma-separated settings and fall back to fixed colours with a logged warning.
 * getMessageDialogImage maps JFace MessageDialog kinds to 48x48 alert images.
 */
package com.privavik.pulse.tools.delivery.admin.pages;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;

import java.util.logging.Level;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;

public class TransDialogBrandingProvider implements ITransDialogBrandingProvider {

	/**
	 * Parent branding handed back unchanged by getParentBranding; no other method reads it.
	 */
	private final ITransBrandingProvider _delegate;
	private final IAdminDashboard _dashboard;

	/**
	 * Convenience constructor that takes the parent branding from the dashboard itself, so both
	 * fields come from one object.
	 */
	public TransDialogBrandingProvider(IAdminDashboard dashboard) {
		this(dashboard.getBranding(), dashboard);
	}
	
	public TransDialogBrandingProvider(ITransBrandingProvider delegate, IAdminDashboard dashboard) {
		_delegate = delegate;
		_dashboard = dashboard;
	}

	public ITransBrandingProvider getParentBranding() {
		return _delegate;
	}

	public Image getButtonBarBackgroundImage() {
		return _dashboard.getImages().get(
				AdminConsoleKeys.COMMON_DIALOG_BUTTON_BAR);
	}

	public int getButtonBarPlacementHeight() {
		return _dashboard.getConfiguration().get(
				AdminConsoleKeys.COMMON_DIALOG_BUTTON_PLACEMENT_HEIGHT);
	}
	
	public int getButtonBarTopMargin() {
		return _dashboard.getConfiguration().get(
				AdminConsoleKeys.COMMON_DIALOG_BUTTON_TOP_MARGIN);
	}

	public RGB getButtonBarBackground() {
		// Expects "red,green,blue"; for example "10,20,30" splits into three parts and yields
		// RGB(10,20,30).
		String rgbString = _dashboard.getConfiguration().get(AdminConsoleKeys.COMMON_DIALOG_BUTTON_BAR_BACKGROUND_COLOR);
		RGB rgb;
		String[] numbers = rgbString.split(",");
		// Any other part count, such as "10,20" or "10,20,30,40", logs a warning and uses the
		// fixed fallback colour instead of failing.
		if (numbers.length != 3) {
			DeliveryLog.admin().log(Level.WARNING,
					"admin.console.common.dialog.button.bar.background.color must be specified as <red>,<green>,<blue> but is specified as " + rgbString);
			rgb = new RGB(58,125,173);
		} else {
			// Each part goes to Integer.parseInt unchanged, so surrounding spaces or non-digits
			// make it throw NumberFormatException, which propagates to the caller.
			rgb = new RGB(Integer.parseInt(numbers[0]), Integer.parseInt(numbers[1]), Integer.parseInt(numbers[2]));
		}

		return rgb;
	}
	
	public RGB getContentsBackground() {
		// Same parsing and fallback rule as getButtonBarBackground, applied to the contents-area
		// colour setting with its own fallback colour.
		String rgbString = _dashboard.getConfiguration().get(AdminConsoleKeys.COMMON_DIALOG_CONTENTS_BACKGROUND_COLOR);
		RGB rgb;
		String[] numbers = rgbString.split(",");
		if (numbers.length != 3) {
			DeliveryLog.admin().log(Level.WARNING,
					"admin.console.common.dialog.contents.background.color must be specified as <red>,<green>,<blue> but is specified as " + rgbString);
			rgb = new RGB(240,245,252);
		} else {
			rgb = new RGB(Integer.parseInt(numbers[0]), Integer.parseInt(numbers[1]), Integer.parseInt(numbers[2]));
		}

		return rgb;
	}
	
	public int getMinimumButtonWidth() {
		return _dashboard.getConfiguration().get(
				AdminConsoleKeys.COMMON_DIALOG_BUTTON_MINIMUM_WIDTH);
	}

	public String getCancelButtonLabel() {
		return _dashboard.getConfiguration().get(
				AdminConsoleKeys.COMMON_DIALOG_CANCEL_LABEL);
	}
	
	public String getOKButtonLabel() {
		return _dashboard.getConfiguration().get(
				AdminConsoleKeys.COMMON_DIALOG_OK_LABEL);
	}
	
	public String getNoButtonLabel() {
		return _dashboard.getConfiguration().get(
				AdminConsoleKeys.COMMON_DIALOG_NO_LABEL);
	}
	
	public String getYesButtonLabel() {
		return _dashboard.getConfiguration().get(
				AdminConsoleKeys.COMMON_DIALOG_YES_LABEL);
	}

	/**
	 * Picks an image key for the dialog kind, then passes the configuration value stored under
	 * that key to Activator.getImage at size 48x48.
	 */
	public Image getMessageDialogImage(int kind) {
		ImageKey key;
		switch (kind) {
		case MessageDialog.ERROR:
			key = AdminConsoleKeys.ALERT_ERROR_IMAGE_48;
			break;
		case MessageDialog.INFORMATION:
			key = AdminConsoleKeys.ALERT_INFO_IMAGE_48;
			break;
		case MessageDialog.QUESTION:
			key = AdminConsoleKeys.ALERT_QUESTION_IMAGE_48;
			break;
		case MessageDialog.WARNING:
			key = AdminConsoleKeys.ALERT_WARNING_IMAGE_48;
			break;
		case MessageDialog.CONFIRM:
			// using question image as best match
			key = AdminConsoleKeys.ALERT_QUESTION_IMAGE_48;
			break;
		case MessageDialog.QUESTION_WITH_CANCEL:
			// using question image as best match
			key = AdminConsoleKeys.ALERT_QUESTION_IMAGE_48;
			break;
		// Unrecognised kinds, such as MessageDialog.NONE, leave the key null, so the method
		// returns no image.
		default:
			key = null;
			break;
		}

		if (key != null) {
			return Activator.getImage(ImageSize.SIZE_48x48, _dashboard
					.getConfiguration().get(key));
		}

		return null;
	}

}
