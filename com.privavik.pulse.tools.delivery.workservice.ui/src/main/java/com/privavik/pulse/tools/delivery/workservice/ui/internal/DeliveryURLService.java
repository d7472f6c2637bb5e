package com.privavik.pulse.tools.delivery.workservice.ui.internal;

import com.privavik.pulse.client.delivery.ws.IDeliveryURIProvider;
import com.privavik.pulse.common.delivery.model.runtime.WSType;

/**
 * Used to turn a relative path into a URL to the server that really hosts the assets to be worked.
 *
 */
public class DeliveryURLService implements IDeliveryURIProvider {

    /* (non-Javadoc)
     * @see com.privavik.pulse.client.delivery.ws.IDeliveryURIProvider#getURLTo(com.privavik.pulse.common.delivery.model.runtime.WSType, java.lang.String)
     */
    public String getURLTo( WSType service, String relativePath ) {
        // TODO figure out place, map type to service name and return
        return null;
    }

}
