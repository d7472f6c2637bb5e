package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.metavc.RetrieveMetaAreaRequest;
import com.privavik.pulse.common.delivery.ws.metavc.RetrieveMetaAreaResponse;
import com.privavik.pulse.common.delivery.ws.metavc.RetrieveMetaAreaResponse.RetrieveMetaError;
import com.privavik.pulse.common.delivery.ws.metavc.SyncMetaAreaRequest;

import java.util.Map;

/**
 * Answers metavc/retrieve with the whole meta area, as the zip a console's first sync receives
 * (SyncMetaAreaHandler: "structure.xml" and every file); a sync type other than the console's is
 * refused with INVALID_SYNCTYPE.
 */
class RetrieveMetaAreaHandler implements IWebServiceHandler<RetrieveMetaAreaRequest> {

	public IDeliveryWebServiceResponse handle(RetrieveMetaAreaRequest request, Map<String, byte[]> streams) throws Exception {
		RetrieveMetaAreaResponse response = new RetrieveMetaAreaResponse();
		if (!CommitHandler.SYNC_TYPE.equals(request.getSyncType()))
			return MetaAreaObjects.error(response, RetrieveMetaError.INVALID_SYNCTYPE.code(), "Unknown sync type " + request.getSyncType()); //$NON-NLS-1$
		BinaryWebServiceResponse all = (BinaryWebServiceResponse) new SyncMetaAreaHandler().handle(new SyncMetaAreaRequest(), streams);
		response.setStream(all.getStream(), all.getLength());
		return response;
	}
}
