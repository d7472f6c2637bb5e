/*
 * Child page in a SoftwarePackDetailsPage stack that shows one SoftwarePack, while subclasses
 * decide how open listeners attach. Its image and title come from the pack's branding, with
 * configured defaults when no master node is set. Setting a node refreshes the image, title and
 * message in that order.
 */
package com.privavik.pulse.tools.delivery.admin.pages.softwarepack;

import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionBranding;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.model.AbstractMasterNode;
import com.privavik.pulse.tools.delivery.admin.model.SoftwarePackNode;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.StackChildDetailsPage;

import java.text.MessageFormat;

import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public abstract class SoftwarePackPage extends StackChildDetailsPage<SoftwarePack> implements IShowGetPacks {

	public SoftwarePackPage(Composite parent, IAdminDashboard dashboard, SoftwarePackDetailsPage parentPage) {
		super("softwarepackpage", parent, dashboard, parentPage);
	}
	
	public abstract void addOpenListener(IOpenListener listener);
	
	@Override
	public void setMasterNode(AbstractMasterNode node) {
		super.setMasterNode(node);
		updatePageImage();
		updatePageTitle();
		updatePageMessage();
	}

	@Override
	public Image getPageImage() {
		// Without a node the image comes from the configured PAGE_IMAGE key; with one it is built
		// from the pack's branding. Either way the TITLE_IMAGE_SIZE constant is used.
		if (masterNode == null) {
			return Activator.getImage(TITLE_IMAGE_SIZE, getConfiguration().get(
					SoftwarePackDetailsKeys.PAGE_IMAGE));
		}
		SoftwarePackVersionBranding branding = ((SoftwarePackNode) masterNode).getSoftwarePack().getBranding();
		return Activator.getImage(TITLE_IMAGE_SIZE, branding);
	}

	/**
	 * Fills the configured PAGE_TITLE pattern with the branding title as its only argument. With a
	 * pattern such as "Pack {0}" and a branding title of "Alpha", the result is "Pack Alpha". The
	 * master node must be a SoftwarePackNode.
	 */
	@Override
	public String getPageTitle() {
		if (masterNode == null) {
			return getConfiguration().get(
					SoftwarePackDetailsKeys.SOFTWARE_PACK_PAGE_DEFAULT_TITLE);
		}
		SoftwarePack pack = ((SoftwarePackNode) masterNode).getSoftwarePack();
		return MessageFormat.format(getConfiguration().get(
				SoftwarePackDetailsKeys.PAGE_TITLE), pack.getBranding()
				.getTitle());
	}
}
