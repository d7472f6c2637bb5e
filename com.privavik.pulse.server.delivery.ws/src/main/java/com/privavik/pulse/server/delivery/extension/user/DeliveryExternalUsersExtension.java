package com.privavik.pulse.server.delivery.extension.user;

import com.privavik.pulse.server.delivery.extension.IDeliveryServerExtension;

/**
 * The extension that supplies users kept outside the server.
 */
public interface DeliveryExternalUsersExtension extends IDeliveryServerExtension {
}
