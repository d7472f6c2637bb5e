package com.privavik.pulse.client.deliverypackage.runtime;

public class AbstractDeliveryTransport {
}
