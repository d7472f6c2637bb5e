package com.privavik.pulse.tools.delivery.admin.ondemand.softwarepack;

import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.TransCheckboxTableViewer;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.swt.graphics.Image;

/**
 * A {@link ITransAction} for the "Select all" action.
 * 
 * @param <E>
 *            The type of class that the action will act on.
 */
public class CheckAllAction<E extends VersionedModelObject> implements
		ITransAction {

	/**
	 * Used only to look up the action's icon.
	 */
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
	 *            The {@link OnDemandPackageSection} that the action will
	 *            operate on.
	 */
	public CheckAllAction(TransCheckboxTableViewer viewer,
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
		return Activator.getImage(ImageSize.SIZE_16x16, dashboard
				.getConfiguration().get(
						AdminConsoleKeys.COMMON_SELECT_ALL_ACTION_IMAGE_16));
	}

	/**
	 * {@inheritDoc}
	 */
	public String getText() {
		return "Select all";
	}

	/**
	 * {@inheritDoc}
	 */
	public void run(int x, int y) {
		IStructuredContentProvider provider = (IStructuredContentProvider) viewer
				.getContentProvider();
		// Checks every element the content provider gives for the current input, then pushes the
		// new checked state into the section.
		viewer.setCheckedElements(provider.getElements(viewer.getInput()));
		modelObjectSection.applyTargetVersionChanges();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isEnabled() {
		Object[] elements = viewer.getCheckedElements();
		int count = viewer.getTable().getItemCount();
		// Enabled while fewer elements are checked than the table has rows. A null result counts
		// as nothing checked.
		if (elements == null || elements.length < count) {
			return true;
		} else {
			return false;
		}
	}

}
