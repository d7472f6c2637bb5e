package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;

import java.io.IOException;

import org.eclipse.core.runtime.Status;

/**
 * The promotions of delivery packages: one "promotions/PACKAGE-VERSION/package-promotion.xml" per
 * promoted version of a package, which the consoles list in the package's timeline.
 */
class PromotionService {

	static final String PACKAGES = MetaStore.META_AREA + "/packages/"; //$NON-NLS-1$
	private static final String PROMOTION = "package-promotion.xml"; //$NON-NLS-1$
	private static final PromotionService instance = new PromotionService();

	static PromotionService getInstance() {
		return instance;
	}

	static String path(String packageId, String version) {
		return "promotions/" + packageId + "-" + version + "/" + PROMOTION; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Records the promotion of a new promoted version of a versioned folder; only packages have
	 * promotions.
	 */
	void promoted(String folder, String version) throws IOException {
		if (!folder.startsWith(PACKAGES))
			return;
		String packageId = folder.substring(PACKAGES.length());
		PackagePromotion promotion = new PackagePromotion();
		promotion.setId(packageId + "-" + version); //$NON-NLS-1$
		promotion.setPackageID(packageId);
		promotion.setPackageVCVersion(version);
		promotion.setPromotionStartedAt(System.currentTimeMillis());
		promotion.setPromotionFinishedAt(promotion.getPromotionStartedAt());
		promotion.setStatus(Status.OK_STATUS);
		MetaStore.getInstance().writeObject(path(packageId, version), promotion);
	}
}
