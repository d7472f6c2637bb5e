package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.notifications.PushPackageNotificationsLiveRequest;
import com.privavik.pulse.common.delivery.ws.notifications.PushPackageNotificationsLiveResponse;

import java.util.Map;

/**
 * Answers package/notifications/push: the notifications of the package as they are now (its
 * latest version) go live for its promoted version packageVersion, without promoting again; the
 * promotion records that version as its notifications-version, and the consoles are told to
 * sync. A package or version that was not promoted is refused.
 */
class PushPackageNotificationsLiveHandler implements IWebServiceHandler<PushPackageNotificationsLiveRequest> {

	public IDeliveryWebServiceResponse handle(PushPackageNotificationsLiveRequest request, Map<String, byte[]> streams) throws Exception {
		PushPackageNotificationsLiveResponse response = new PushPackageNotificationsLiveResponse();
		MetaStore store = MetaStore.getInstance();
		synchronized (store) {
			if (MetaAreaObjects.getPackage(request.getPackageGUID()) == null)
				return MetaAreaObjects.packageNotFound(response, request.getPackageGUID());
			String path = PromotionService.path(request.getPackageGUID(), request.getPackageVersion());
			PackagePromotion promotion = MetaAreaObjects.isId(request.getPackageVersion())
					? PromotionService.getInstance().getPromotion(request.getPackageGUID(), request.getPackageVersion()) : null;
			if (promotion == null)
				return MetaAreaObjects.error(response, 0, "Package " + request.getPackageGUID() + " has no promoted version " + request.getPackageVersion()); //$NON-NLS-1$ //$NON-NLS-2$
			Commit latest = MetaAreaObjects.getLatestCommit(request.getPackageGUID());
			promotion.setNotificationsSyncVersion(latest.getVersion());
			store.writeObject(path, promotion);
		}
		MetaStore.publishSync(null);
		return MetaAreaObjects.ok(response);
	}
}
