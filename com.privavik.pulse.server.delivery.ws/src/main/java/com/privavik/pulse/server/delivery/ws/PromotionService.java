package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackageSnapshot;

import java.io.IOException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The promotions of delivery packages: one "promotions/PACKAGE-VERSION/package-promotion.xml" per
 * promoted version of a package, which the consoles list in the package's timeline; a promotion
 * may queue the build of the package's installers.
 */
class PromotionService {

	private static final String PROMOTION = "package-promotion.xml"; //$NON-NLS-1$
	private static final PromotionService instance = new PromotionService();

	static PromotionService getInstance() {
		return instance;
	}

	static String path(String packageId, String version) {
		return "promotions/" + packageId + "-" + version + "/" + PROMOTION; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Records the promotion of a new promoted version of a versioned folder, and with build queues
	 * the build of its installers; only packages have promotions.
	 */
	void promoted(String folder, String version, boolean build) throws IOException {
		String packages = MetaAreaObjects.PACKAGES + "/"; //$NON-NLS-1$
		if (!folder.startsWith(packages))
			return;
		String packageId = folder.substring(packages.length());
		PackagePromotion promotion = new PackagePromotion();
		promotion.setId(packageId + "-" + version); //$NON-NLS-1$
		promotion.setPackageID(packageId);
		promotion.setPackageVCVersion(version);
		promotion.setPromotionStartedAt(System.currentTimeMillis());
		promotion.setPromotionFinishedAt(promotion.getPromotionStartedAt());
		promotion.setStatus(Status.OK_STATUS);
		MetaStore.getInstance().writeObject(path(packageId, version), promotion);
		if (build)
			PackageBuildQueue.getInstance().queue(packageId);
	}

	/**
	 * The promotion of that version of the package; null when it was not promoted.
	 */
	PackagePromotion getPromotion(String packageId, String version) throws IOException {
		return packageId == null || version == null ? null : MetaStore.getInstance().readObject(path(packageId, version), PackagePromotion.class);
	}

	/**
	 * Keeps the promoted version of the package as a snapshot, or drops its snapshot (snapshot
	 * null).
	 * 
	 * @return OK, or an error when the version was not promoted
	 */
	IStatus setSnapshot(String packageId, String version, PackageSnapshot snapshot) throws IOException {
		MetaStore store = MetaStore.getInstance();
		synchronized (store) {
			PackagePromotion promotion = getPromotion(packageId, version);
			if (promotion == null)
				return ServerDataFiles.error(0, "Version " + version + " of package " + packageId + " was not promoted"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			promotion.setSnapshot(snapshot);
			store.writeObject(path(packageId, version), promotion);
		}
		MetaStore.publishSync(null);
		return Status.OK_STATUS;
	}
}
