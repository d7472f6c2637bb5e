package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.license.License;
import com.privavik.pulse.common.delivery.model.license.LicenseEnablement;
import com.privavik.pulse.common.delivery.model.license.LicensePackEnablement;
import com.privavik.pulse.common.delivery.model.license.LicenseServerEnablement;
import com.privavik.pulse.common.delivery.model.license.LicenseUtil;
import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.api.APIPromotePackageRequest;
import com.privavik.pulse.common.delivery.ws.api.APIPromotePackageResponse;
import com.privavik.pulse.server.delivery.license.LicensesServices;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Answers api/packages/promote: the package's current content becomes a new promoted version of
 * its folder in the meta area, with the message as the commit's comment, and its promotion is
 * recorded (PromotionService); the consoles are told to sync. The server's licences must allow
 * the promotion as the console's promotion checks them (Licenses). With schedule-for-build the build of
 * its installers is queued (PackageBuildQueue), whose start and end the events tell
 * ("package.build.start", "package.build.end"): the answer says so with will-send-promote-event.
 */
class APIPromotePackageHandler implements IWebServiceHandler<APIPromotePackageRequest> {

	public IDeliveryWebServiceResponse handle(APIPromotePackageRequest request, Map<String, byte[]> streams) throws Exception {
		APIPromotePackageResponse response = new APIPromotePackageResponse();
		MetaStore store = MetaStore.getInstance();
		synchronized (store) {
			DeliveryPackage deliveryPackage = MetaAreaObjects.getPackage(request.getGuid());
			if (deliveryPackage == null)
				return MetaAreaObjects.packageNotFound(response, request.getGuid());
			if (!checkMatch(response, request.getGuid(), request.getMatchId()) || !new Licenses().allow(response, deliveryPackage))
				return response;
			String folder = MetaAreaObjects.PACKAGES + "/" + request.getGuid(); //$NON-NLS-1$
			String version = store.commit(folder, Collections.<String, byte[]> emptyMap(), Collections.<String> emptySet(),
					AdminLoginHandler.getUser(request), request.getPromoteMessage(), true);
			PromotionService.getInstance().promoted(folder, version, request.isScheduleForBuild());
		}
		response.setWillSendPromoteEvent(request.isScheduleForBuild());
		MetaStore.publishSync(null);
		return MetaAreaObjects.ok(response);
	}

	/**
	 * A match-id, when sent, is the one that api/packages/find gave for the package,
	 * "guid::millis": the package must not have been committed after that time.
	 *
	 * @return false, with the error set on the response, when it does not match
	 */
	static boolean checkMatch(AbstractDeliveryWebServiceResponse response, String guid, String matchId) throws IOException {
		if (matchId == null)
			return true;
		int separator = matchId.lastIndexOf("::"); //$NON-NLS-1$
		long foundAt;
		try {
			foundAt = separator < 0 ? -1 : Long.parseLong(matchId.substring(separator + 2));
		} catch (NumberFormatException e) {
			foundAt = -1;
		}
		if (foundAt < 0 || !matchId.substring(0, separator).equals(guid)) {
			MetaAreaObjects.error(response, 0, "The match-id " + matchId + " is not one of package " + guid); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
		Commit latest = MetaAreaObjects.getLatestCommit(guid);
		if (latest != null && latest.getCommittedOn() > foundAt) {
			MetaAreaObjects.error(response, 0, "Package " + guid + " was changed (version " + latest.getVersion() //$NON-NLS-1$ //$NON-NLS-2$
					+ ") after it was found; find it again"); //$NON-NLS-1$
			return false;
		}
		return true;
	}

	/**
	 * The server's licences and the count of its promoted packages per licence group, each read
	 * once for the packages that one request promotes.
	 */
	static class Licenses {
		private final Set<License> licenses = LicensesServices.getInstance().getAllLicenses();
		/** the promoted packages by licence group; counted when a licence first has a maximum */
		private Map<String, Integer> promoted;

		/**
		 * Whether the licences let the package be promoted, as the console checks them before it
		 * promotes (OutgoingPromoteDetailsSection): a licence that has not expired must have a
		 * server enablement, and one must cover the package's primary pack, by the licence group
		 * of the pack's latest version or by a pack enablement of that pack, while the promoted
		 * packages of the licence's group are fewer than its maximum.
		 *
		 * @return false, with the error set on the response, when they do not
		 */
		boolean allow(AbstractDeliveryWebServiceResponse response, DeliveryPackage deliveryPackage) throws IOException {
			String packId = deliveryPackage.getPrimaryPack() == null ? null : deliveryPackage.getPrimaryPack().getId();
			String group = licenseGroup(deliveryPackage);
			boolean serverEnablement = false, packCovered = false;
			for (License license : licenses) {
				if (license.isExpired())
					continue;
				String licenseGroup = license.getParameter(LicenseUtil.LICENSE_GROUP);
				boolean room = license.getMaxTotalPackages() < 0 || promotedPackages(licenseGroup) < license.getMaxTotalPackages();
				packCovered |= group != null && group.equals(licenseGroup) && room;
				for (LicenseEnablement enablement : license.getEnablements()) {
					serverEnablement |= enablement instanceof LicenseServerEnablement;
					packCovered |= enablement instanceof LicensePackEnablement && enablement.getId().equals(packId) && room;
				}
			}
			if (!serverEnablement)
				MetaAreaObjects.error(response, 0, "The server has no valid license, so packages cannot be promoted"); //$NON-NLS-1$
			else if (!packCovered)
				MetaAreaObjects.error(response, 0, "No valid license covers more promoted packages of pack " + packId); //$NON-NLS-1$
			return serverEnablement && packCovered;
		}

		private int promotedPackages(String licenseGroup) throws IOException {
			if (promoted == null) {
				promoted = new HashMap<String, Integer>();
				for (DeliveryPackage deliveryPackage : MetaAreaObjects.getPackages().values()) {
					if (MetaAreaObjects.getLatestPromotion(deliveryPackage.getId()) != null)
						promoted.merge(licenseGroup(deliveryPackage), 1, Integer::sum);
				}
			}
			return promoted.getOrDefault(licenseGroup, 0);
		}
	}

	/** The licence group of the latest version of the package's primary pack, or null */
	private static String licenseGroup(DeliveryPackage deliveryPackage) throws IOException {
		SoftwarePack pack = deliveryPackage.getPrimaryPack() == null || !MetaAreaObjects.isId(deliveryPackage.getPrimaryPack().getId()) ? null
				: MetaStore.getInstance().readObject(SoftwarePackStore.packPath(deliveryPackage.getPrimaryPack().getId()), SoftwarePack.class);
		return pack == null ? null : LicenseUtil.getLicenseGroup(pack.getLatestVersion(), deliveryPackage);
	}
}
