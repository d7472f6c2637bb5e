/*
 * Supplies a viewer with the capability entries of a delivery package. On each package input it
 * builds six capability objects for that package and caches them, and getElements returns that
 * cache.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.tools.delivery.admin.model.AccessPolicyCapability;
import com.privavik.pulse.tools.delivery.admin.model.EnvironmentalPolicyCapability;
import com.privavik.pulse.tools.delivery.admin.model.LicensingPolicyCapability;
import com.privavik.pulse.tools.delivery.admin.model.PackageCapability;
import com.privavik.pulse.tools.delivery.admin.model.PreferencesCapability;
import com.privavik.pulse.tools.delivery.admin.model.ProjectsCapability;
import com.privavik.pulse.tools.delivery.admin.model.SecurityPolicyCapability;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class PackageCapabilitiesContentProvider implements
		IStructuredContentProvider {
	/**
	 * Null until the first DeliveryPackage input; any other input, including null, leaves the
	 * previous array in place.
	 */
	private PackageCapability[] capabilities;
	private final IAdminDashboard dashboard;

	public PackageCapabilitiesContentProvider(IAdminDashboard dashboard) {
		this.dashboard = dashboard;
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if (newInput instanceof DeliveryPackage) {
			capabilities = createCapabilities((DeliveryPackage) newInput);
		}
	}

	/**
	 * A fresh set is built on every package input, and each capability is given the dashboard and
	 * the package; the array keeps insertion order, which a viewer comparator may re-sort.
	 */
	private PackageCapability[] createCapabilities(DeliveryPackage dp) {
		List<PackageCapability> newCapabilities = new ArrayList<PackageCapability>();

		newCapabilities.add(new AccessPolicyCapability(dashboard, dp));
		newCapabilities.add(new LicensingPolicyCapability(dashboard, dp));
		newCapabilities.add(new PreferencesCapability(dashboard, dp));
		newCapabilities.add(new ProjectsCapability(dashboard, dp));
		newCapabilities.add(new SecurityPolicyCapability(dashboard, dp));
		
		newCapabilities.add(new EnvironmentalPolicyCapability(dashboard, dp));

		return newCapabilities.toArray(new PackageCapability[newCapabilities
				.size()]);
	}

	/**
	 * The argument is ignored; the result is whatever inputChanged last cached, and null before
	 * any package input.
	 */
	public Object[] getElements(Object inputElement) {
		return capabilities;
	}
}
