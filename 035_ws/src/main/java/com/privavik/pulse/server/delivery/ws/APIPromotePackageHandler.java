package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.api.APIPromotePackageRequest;
import com.privavik.pulse.common.delivery.ws.api.APIPromotePackageResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * Answers api/packages/promote: the package's current content becomes a new promoted version of
 * its folder in the meta area, with the message as the commit's comment, and its promotion is
 * recorded (PromotionService); the consoles are told to sync. With schedule-for-build the build of
 * its installers is queued (PackageBuildQueue), whose start and end the events tell
 * ("package.build.start", "package.build.end"): the answer says so with will-send-promote-event.
 */
class APIPromotePackageHandler implements IWebServiceHandler<APIPromotePackageRequest> {

	public IDeliveryWebServiceResponse handle(APIPromotePackageRequest request, Map<String, byte[]> streams) throws Exception {
		APIPromotePackageResponse response = new APIPromotePackageResponse();
		MetaStore store = MetaStore.getInstance();
		synchronized (store) {
			if (MetaAreaObjects.getPackage(request.getGuid()) == null)
				return MetaAreaObjects.packageNotFound(response, request.getGuid());
			if (!checkMatch(response, request.getGuid(), request.getMatchId()))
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
}
