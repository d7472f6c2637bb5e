/*
 * Shutdown participant with weight 100. Its stopped() logs a message and calls shutdown() on the
 * DeliveryServerApplication passed to its constructor, and the class keeps no other state.
 */
package com.privavik.pulse.server.delivery.internal;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.service.IShutdownParticipant;

public class ServerShutdownParticipant implements IShutdownParticipant {

	private final DeliveryServerApplication deliveryServerApplication;

	public ServerShutdownParticipant(DeliveryServerApplication deliveryServerApplication) {
		this.deliveryServerApplication = deliveryServerApplication;
	}

	@Override
	public int getWeight() {
		return 100;
	}

	@Override
	public void stopped() {
		DeliveryLog.io().info("Shutting down server application");
		deliveryServerApplication.shutdown();
	}

}
