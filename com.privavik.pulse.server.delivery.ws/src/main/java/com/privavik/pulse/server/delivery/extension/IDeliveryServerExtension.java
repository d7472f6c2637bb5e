package com.privavik.pulse.server.delivery.extension;

/**
 * Marks a class that an extension jar supplies to the server (see DeliveryServerExtensionRegistry).
 */
public interface IDeliveryServerExtension {
}
