package com.privavik.pulse.server.delivery.common;

import com.privavik.pulse.common.delivery.ws.event.DeliveryEvent;

/**
 * Locally (on server) registered listener of delivery events
 */
public interface ServerDeliveryEventListener {
	/**
	 * callback when a new event is published
	 * @param event
	 */
	public void received(DeliveryEvent event);
}
