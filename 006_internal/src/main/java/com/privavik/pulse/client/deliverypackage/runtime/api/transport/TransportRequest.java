package com.privavik.pulse.client.deliverypackage.runtime.api.transport;

public class TransportRequest {
}
