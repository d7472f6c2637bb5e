package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.config.SystemWideSettings;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.settings.SystemWideSettingsRequest;
import com.privavik.pulse.common.delivery.ws.settings.SystemWideSettingsResponse;

import java.io.InputStream;
import java.util.Map;

import org.eclipse.core.runtime.Status;

/**
 * Answers system/settings/put: the parts of the system-wide settings that the request carries
 * (the console sends the group administrators' permissions) replace those of
 * system-config/system-wide-settings.xml, or of the default settings of this bundle while the
 * data folder holds none; the other parts are kept.
 */
class SystemWideSettingsHandler implements IWebServiceHandler<SystemWideSettingsRequest> {

	static final String SETTINGS = "system-config/system-wide-settings.xml"; //$NON-NLS-1$

	public IDeliveryWebServiceResponse handle(SystemWideSettingsRequest request, Map<String, byte[]> streams) throws Exception {
		synchronized (SystemWideSettingsHandler.class) {
			SystemWideSettings settings = MetaStore.getInstance().readObject(SETTINGS, SystemWideSettings.class);
			if (settings == null) {
				InputStream in = SystemWideSettingsHandler.class.getResourceAsStream("system-wide-settings.xml"); //$NON-NLS-1$
				try {
					settings = DeliveryMarshaller.getInstance().unmarshalFromInputStream(SystemWideSettings.class, in, false);
				} finally {
					in.close();
				}
			}
			SystemWideSettings sent = request.getSystemSettings();
			if (sent != null && sent.getGroupAdminPermisssions() != null)
				settings.setGroupAdminPermisssions(sent.getGroupAdminPermisssions());
			if (sent != null && sent.getAdminConsoleSettings() != null)
				settings.setAdminConsoleSettings(sent.getAdminConsoleSettings());
			MetaStore.getInstance().writeObject(SETTINGS, settings);
		}
		MetaStore.publishSync(null);
		SystemWideSettingsResponse response = new SystemWideSettingsResponse();
		response.setStatus(Status.OK_STATUS);
		return response;
	}
}
