package com.privavik.pulse.tools.delivery.admin.ondemand.softwarepack;

import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.TransCheckboxTableViewer;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.swt.graphics.Image;

/**
 * A {@link ITransAction} for the "Select none" action.
 * 
 * @param <E>
 *            The type of class that the action will act on.
 */
public class CheckNoneAction<E extends VersionedModelObject> implements
		ITransAction {

	private final TransCheckboxTableViewer viewer;

	private final IAdminDashboard dashboard;

	private final OnDemandPackageSection modelObjectSection;

	/**
	 * Constructor.
	 * 
	 * @param viewer
	 *            The {@link TransCheckboxTableViewer} that the action will
	 *            operate on.
	 * @param dashboard
	 *            The {@link IAdminDashboard} that the action will operate on.
	 * @param modelObjectSection
	 *            The {@link OnDemandPackageSection} that the action will operate
	 *            on.
	 */
	public CheckNoneAction(TransCheckboxTableViewer viewer,
			IAdminDashboard dashboard,
			OnDemandPackageSection modelObjectSection) {
		this.viewer = viewer;
		this.dashboard = dashboard;
		this.modelObjectSection = modelObjectSection;
	}

	/**
	 * {@inheritDoc}
	 */
	public Image getImage() {
		// Uses the deselect-all icon key from the dashboard configuration.
		return Activator.getImage(ImageSize.SIZE_16x16, dashboard
				.getConfiguration().get(
						AdminConsoleKeys.COMMON_DESELECT_ALL_ACTION_IMAGE_16));
	}

	/**
	 * {@inheritDoc}
	 */
	public String getText() {
		return "Select none";
	}

	/**
	 * {@inheritDoc}
	 */
	public void run(int x, int y) {
		// An empty array clears every check. The section is then told so its target versions match
		// the viewer.
		viewer.setCheckedElements(new Object[] {});
		modelObjectSection.applyTargetVersionChanges();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isEnabled() {
		Object[] elements = viewer.getCheckedElements();
		// Enabled only when at least one element is checked. A null result counts as none.
		if (elements != null && elements.length > 0) {
			return true;
		} else {
			return false;
		}
	}

}
