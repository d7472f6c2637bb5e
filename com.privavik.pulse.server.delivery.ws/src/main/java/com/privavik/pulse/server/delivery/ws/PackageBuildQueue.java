package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.ws.event.TargetedMessageEvent;
import com.privavik.pulse.server.delivery.common.EventsService;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Builds the installers of delivery packages, one build at a time, from the package's latest
 * promotion: the consoles hear "package.build.start" and "package.build.end" (extra data: the
 * package id) and find the result in the promotion's status and in an alert. A build needs the
 * primary pack of the package and the installer definition of the pack's version
 * ("packs/PACK/VERSION/extensions/installer/installer.xml"); installers are made by the installer
 * builder, which asks the licence server for the right to build them and is not part of this
 * server's runtime, so a build ends with the reason it could go no further.
 */
class PackageBuildQueue {

	static final String BUILD_START = "package.build.start"; //$NON-NLS-1$
	static final String BUILD_END = "package.build.end"; //$NON-NLS-1$
	private static final String TASK_TYPE = "package.build"; //$NON-NLS-1$
	private static final PackageBuildQueue instance = new PackageBuildQueue();

	private final Set<String> queued = ConcurrentHashMap.newKeySet();
	private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "Package builds"); //$NON-NLS-1$
		thread.setDaemon(true);
		return thread;
	});

	static PackageBuildQueue getInstance() {
		return instance;
	}

	/**
	 * Queues a build of the package's latest promoted version.
	 * 
	 * @return null when queued (or queued already), else why it can't be built
	 */
	String queue(String packageId) throws IOException {
		if (latestPromotion(packageId) == null)
			return "Package " + packageId + " was never promoted: promote it to build its installers"; //$NON-NLS-1$ //$NON-NLS-2$
		if (queued.add(packageId))
			worker.execute(() -> build(packageId));
		return null;
	}

	private static PackagePromotion latestPromotion(String packageId) throws IOException {
		PackagePromotion latest = null;
		String[] promotions = MetaStore.getInstance().getFile("promotions").list(); //$NON-NLS-1$
		if (promotions != null && packageId != null) {
			for (String name : promotions) {
				if (!name.startsWith(packageId + "-")) //$NON-NLS-1$
					continue;
				PackagePromotion promotion = PromotionService.getInstance().getPromotion(packageId, name.substring(packageId.length() + 1));
				if (promotion != null && packageId.equals(promotion.getPackageID()) && (latest == null || promotion.compareTo(latest) > 0))
					latest = promotion;
			}
		}
		return latest;
	}

	private void build(String packageId) {
		message(BUILD_START, packageId);
		long started = System.currentTimeMillis();
		IStatus result;
		PackagePromotion promotion = null;
		try {
			promotion = latestPromotion(packageId);
			result = run(promotion);
		} catch (Exception e) {
			result = new Status(IStatus.ERROR, AdminLoginHandler.PLUGIN_ID, "Could not build package " + packageId + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			queued.remove(packageId);
		}
		DeliveryLog.io().log(Level.WARNING, result.getMessage(), result.getException());
		try {
			if (promotion != null) {
				promotion.setStatus(result);
				promotion.setPromotionFinishedAt(System.currentTimeMillis());
				MetaStore.getInstance().writeObject(PromotionService.path(packageId, promotion.getPackageVCVersion()), promotion);
			}
		} catch (IOException e) {
			DeliveryLog.io().log(Level.SEVERE, "Could not record the build of " + packageId, e); //$NON-NLS-1$
		}
		AlertsHandler.publishTaskAlert(TASK_TYPE, packageId, started, System.currentTimeMillis(), result);
		message(BUILD_END, packageId);
		MetaStore.publishSync(null);
	}

	/**
	 * The build of the promoted version of the package, as far as this server goes.
	 */
	private static IStatus run(PackagePromotion promotion) throws Exception {
		String packageId = promotion.getPackageID();
		byte[] content = MetaStore.getInstance().read(MetaAreaObjects.PACKAGES + "/" + packageId, MetaAreaObjects.PACKAGE, promotion.getPackageVCVersion()); //$NON-NLS-1$
		if (content == null)
			return ServerDataFiles.error(0, "Version " + promotion.getPackageVCVersion() + " of package " + packageId + " is not on the server"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		DeliveryPackage deliveryPackage = DeliveryMarshaller.getInstance().unmarshalFromByteArray(DeliveryPackage.class, content, false);
		String title = deliveryPackage.getBranding() == null ? packageId : deliveryPackage.getBranding().getTitle();
		String packId = deliveryPackage.getPrimaryPack() == null ? null : deliveryPackage.getPrimaryPack().getId();
		SoftwarePack pack = packId == null ? null : MetaStore.getInstance().readObject(SoftwarePackStore.packPath(packId), SoftwarePack.class);
		if (pack == null || pack.getLatestVersion() == null)
			return ServerDataFiles.error(0, "The installers of " + title + " can't be built: its pack " + packId + " is not installed on this server"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String definition = SoftwarePackStore.versionPath(packId, String.valueOf(pack.getLatestVersion().getVersion())) + "/extensions/installer/installer.xml"; //$NON-NLS-1$
		if (!MetaStore.getInstance().getFile(definition).isFile())
			return ServerDataFiles.error(0, "The installers of " + title + " can't be built: the pack holds no installer definition (" + definition + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return ServerDataFiles.error(0, "The installers of " + title + " can't be built on this server: it has no installer builder, which needs the licence server's right to build"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static void message(String target, String packageId) {
		TargetedMessageEvent event = new TargetedMessageEvent();
		event.setTarget(target);
		event.setExtraData(packageId);
		EventsService.getInstance().publish(event);
	}
}
