package com.privavik.pulse.server.delivery.api;

import com.privavik.pulse.common.delivery.ws.event.DeliveryEvent;

/**
 * The server's events and alerts, as the ws bundle publishes them to other bundles (OSGi service).
 */
public interface ServerEventsService {

	void publish(DeliveryEvent event);

	void update(DeliveryEvent event);
}
