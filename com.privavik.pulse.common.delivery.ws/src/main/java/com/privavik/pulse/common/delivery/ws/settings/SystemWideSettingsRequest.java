/*
 * Sends a SystemWideSettings payload to the system/settings/put path of the WSADMIN service as an
 * authenticated request, with SystemWideSettingsResponse as its reply type.
 */
package com.privavik.pulse.common.delivery.ws.settings;

import com.privavik.pulse.common.delivery.model.config.SystemWideSettings;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="retrieve-settings-request")
public class SystemWideSettingsRequest extends AuthenticatedWebServiceRequest<SystemWideSettingsResponse> {
    /**
     * Null until setSystemSettings is called, and nothing here checks it before the request is
     * sent.
     */
    private SystemWideSettings systemSettings;

    public SystemWideSettingsRequest() {
        super(SystemWideSettingsResponse.class);
    }

    @Override
    public WSPath getWSRelativePath() {
        return new WSPath(WSType.WSADMIN, "system/settings/put");
    }
    
    public SystemWideSettings getSystemSettings() {
        return systemSettings;
    }
    
    public void setSystemSettings(SystemWideSettings systemSettings) {
        this.systemSettings = systemSettings;
    }
}
