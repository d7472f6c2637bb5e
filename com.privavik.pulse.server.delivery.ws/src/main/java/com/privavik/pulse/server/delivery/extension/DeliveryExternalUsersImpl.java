package com.privavik.pulse.server.delivery.extension;

import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUsersExtension;

/**
 * The external-users extension used when an extension jar declares none: the server keeps its
 * own users only.
 */
public class DeliveryExternalUsersImpl implements DeliveryExternalUsersExtension {
}
