package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.delegation.PrincipalDeliveryPackages;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUsers;
import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.metavc.SyncMetaAreaRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers the console's sync (metavc/sync) with a zip of "structure.xml" and the files that changed
 * since the structure the console sent (see MetaStore.writeSync): the versioned meta area and the
 * server-owned folders. Where the data folder holds no system-wide settings, the default settings
 * shipped with this bundle go instead; where it holds no "group-users/", the members of the
 * delivery groups, none; where it holds no principal packages, an empty list of them.
 */
class SyncMetaAreaHandler implements IWebServiceHandler<SyncMetaAreaRequest> {

	static final String DATA_DIR = "com.privavik.pulse.server.delivery.data.dir"; //$NON-NLS-1$
	private static final String SETTINGS = "system-wide-settings.xml"; //$NON-NLS-1$
	private static final String GROUP_USERS = "group-users/delivery-group-users.xml"; //$NON-NLS-1$

	public IDeliveryWebServiceResponse handle(SyncMetaAreaRequest request, Map<String, byte[]> streams) throws Exception {
		Map<String, byte[]> defaults = new HashMap<String, byte[]>();
		InputStream in = SyncMetaAreaHandler.class.getResourceAsStream(SETTINGS);
		try {
			defaults.put("system-config/" + SETTINGS, in.readAllBytes()); //$NON-NLS-1$
		} finally {
			in.close();
		}
		defaults.put(GROUP_USERS, MetaStore.marshal(new DeliveryGroupUsers()));
		defaults.put(PrincipalPackageChangesHandler.PRINCIPALS, MetaStore.marshal(new PrincipalDeliveryPackages()));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		MetaStore.getInstance().writeSync(request.getStructure(), defaults, bytes);
		BinaryWebServiceResponse response = new BinaryWebServiceResponse();
		response.setStream(new ByteArrayInputStream(bytes.toByteArray()), bytes.size());
		return response;
	}
}
