package com.privavik.pulse.common.delivery.model.logging;

import java.util.logging.Logger;

/**
 * The delivery loggers: one for communication and storage, one for the admin console and one for
 * installers.
 */
public class DeliveryLog {

	private static final Logger IO = Logger.getLogger("com.privavik.pulse.delivery.io"); //$NON-NLS-1$
	private static final Logger ADMIN = Logger.getLogger("com.privavik.pulse.delivery.admin"); //$NON-NLS-1$
	private static final Logger INSTALLER = Logger.getLogger("com.privavik.pulse.delivery.installer"); //$NON-NLS-1$

	private DeliveryLog() {
	}

	public static Logger io() {
		return IO;
	}

	public static Logger admin() {
		return ADMIN;
	}

	public static Logger installer() {
		return INSTALLER;
	}
}
