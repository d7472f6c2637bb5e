package com.privavik.pulse.common.delivery.installer.resolve;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPProduct;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;

import org.eclipse.osgi.service.resolver.VersionRange;

/**
 * The requirements of a package that delivers a custom RCP product: besides what the package
 * needs, the product line-up unit (line-up mode) or the product unit (product mode) is a root.
 */
public class RCPPackageRequirementsService extends PackageRequirementsService {

	public RCPPackageRequirementsService(PackageResolution resolution, IMirrorURIProvider mirror, ServerRuntime runtime) {
		super(resolution, mirror, runtime);
	}

	@Override
	protected void addRoots(PackageResolutionVersion version, DeliveryPackage pkg, SoftwarePackVersion primary) {
		DeliveryPackageRCPProduct rcp = pkg.getRCPProduct();
		if (!pkg.isRCPProductEnabled() || rcp.getProductMode() == null)
			return;
		switch (rcp.getProductMode()) {
		case LINEUP:
			if (rcp.hasCustomP2Lineup())
				version.getRoots().put(rcp.getCustomP2LineupIUID(), VersionRange.emptyRange);
			break;
		case PRODUCT:
			if (rcp.hasProductID())
				version.getRoots().put(rcp.getProductID(), VersionRange.emptyRange);
			break;
		default:
			break;
		}
	}
}
