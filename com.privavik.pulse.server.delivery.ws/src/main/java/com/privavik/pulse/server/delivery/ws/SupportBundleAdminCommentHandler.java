/*
 * Stores the administrator's note on one assistance request: its id goes to SupportBundles.change
 * as a one-element set, which commits the bundle with the new comment as a new version under the
 * calling user, labelled "Note".
 */
package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.support.SupportBundleAdminCommentRequest;
import com.privavik.pulse.common.delivery.ws.support.SupportBundleAdminCommentResponse;

import java.util.Collections;
import java.util.Map;

/**
 * Answers /support/bundle/comment: the administrator's note of an assistance request.
 */
class SupportBundleAdminCommentHandler implements IWebServiceHandler<SupportBundleAdminCommentRequest> {

	public IDeliveryWebServiceResponse handle(SupportBundleAdminCommentRequest request, Map<String, byte[]> streams) throws Exception {
		SupportBundleAdminCommentResponse response = new SupportBundleAdminCommentResponse();
		// An unknown or deleted id does not throw; it comes back as an error status that names the
		// id.
		response.setStatus(SupportBundles.change(Collections.singleton(request.getId()), request.getAuthentication().getUser(), "Note", //$NON-NLS-1$
				bundle -> bundle.setComment(request.getComment())));
		return response;
	}
}
