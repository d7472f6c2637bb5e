package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.service.ShutdownService;
import com.privavik.pulse.server.delivery.api.ServerEventsService;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.internal.DeliveryServerPluginContributionsService;
import com.privavik.pulse.server.delivery.internal.DerbyShutdownParticipant;

import org.osgi.framework.FrameworkUtil;

/**
 * Starts what the server application leaves to the web-service bundle. The application calls both
 * methods by reflection: earlyStartup before the loopback client and Jetty are set up, startup
 * just before Jetty starts.
 */
public class StartupService {

	public static void earlyStartup() {
		if ("true".equals(System.getProperty("com.privavik.pulse.server.delivery.use.embedded.db"))) {
			ShutdownService.getInstance().addShutdownParticipant(new DerbyShutdownParticipant());
		}
		DeliveryServerPluginContributionsService.getInstance().startup();
	}

	public static void startup() {
		FrameworkUtil.getBundle(StartupService.class).getBundleContext().registerService(
				ServerEventsService.class, EventsService.getInstance(), null);
	}
}
