/*
 * Shows a package's capabilities in a table inside a titled group. The table is created with no
 * input, so the content provider holds no capabilities at first. modelChanged then sets the
 * current package as input, which makes the provider rebuild its capability objects. Updates that
 * touch the package or its workspace tasks repeat that step, and opening a row is handed to
 * CapabilityNavigationOpenListener.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTasks;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PackageCapabilitiesSection extends
		ConsoleVersionedModelObjectSection<DeliveryPackage> {
	private TransTableViewer capabilitiesViewer;
	private TransGroup group;

	public PackageCapabilitiesSection(IAdminDashboard dashboard) {
		super(dashboard);
	}

	protected Control doCreateControls(Composite parent) {
		group = new TransGroup("capabilitiesgroup",
				getDashboard().getBranding(), parent);
		group.setLayout(GridLayoutUtil.toGroupWithTableLayout(new GridLayout(1,
				false)));
		group.setText(getDashboard()
				.getConfiguration()
				.get(PackageDetailsKeys.CAPABILITIES_GROUP));

		capabilitiesViewer = new CapabilitiesVisualization(getDashboard())
				.createViewer(group);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 224;
		capabilitiesViewer.getTable().setLayoutData(data);

		capabilitiesViewer
				.setContentProvider(new PackageCapabilitiesContentProvider(
						getDashboard()));
		capabilitiesViewer
				.setComparator(new PackageCapabilitiesViewerComparator());
		capabilitiesViewer.addOpenListener(new CapabilityNavigationOpenListener(getDashboard()));
		// A null input is not a DeliveryPackage, so the provider builds no capabilities yet.
		capabilitiesViewer.setInput(null);

		return group;
	}

	/**
	 * Returns the same group that doCreateControls built, or null before creation.
	 */
	public Control getControl() {
		return group;
	}

	protected void modelUpdated(ModelObject... updatedObjects) {
		// There is no break, so each matching object in one call triggers its own rebuild.
		for (ModelObject mo : updatedObjects) {
			if (mo instanceof DeliveryPackage
					|| mo instanceof DeliveryPackageWorkspaceTasks) {
				modelChanged();
			}
		}
	}

	protected void modelChanged() {
		DeliveryPackage dp = getModelObject();
		// Setting the input again, even to the same package, makes the provider recreate all its
		// capability objects.
		capabilitiesViewer.setInput(dp);
	}
}
