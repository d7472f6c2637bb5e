/*
 * Help action for a group that is always enabled and shows a 16x16 help icon. When run, it
 * launches the page named after its AdminHelpLink constant, resolved against the server's help
 * endpoint.
 */
package com.privavik.pulse.tools.delivery.admin.help;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.program.Program;

import com.privavik.pulse.client.trans.ui.ITransHelpAction;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.model.DeliveryURLService;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

/**
 * The help action of a group: opens the topic's page of the server's help in the browser.
 */
public class DeliveryHelpAction implements ITransHelpAction {

	private final AdminHelpLink link;

	public DeliveryHelpAction(IAdminDashboard dashboard, AdminHelpLink link) {
		this.link = link;
	}

	public Image getImage() {
		// Activator gives a blank 16x16 image when the bundle has no help.png or the bundle is not
		// started.
		return Activator.getImage(ImageSize.SIZE_16x16, "help.png");
	}

	public String getText() {
		return "Help";
	}

	public boolean isEnabled() {
		return true;
	}

	public void run(int x, int y) {
		// The page path is the constant's name plus ".html", so rcp_delivery_options gives
		// "/rcp_delivery_options.html". When the service returns no URL, nothing is launched.
		String url = DeliveryURLService.getInstance().getURLTo(WSType.HELPEND, "/" + link.name() + ".html");
		if (url != null)
			Program.launch(url);
	}
}
