package com.privavik.pulse2.client.common.launcher.internal;

import java.util.Date;

/**
 * Provides access to the server time. To synchronize call
 * {@link #setServerTime(Date)} whenever a time is retrieved from the server.
 */
public class TimeServices {

	/**
	 * Server clock minus local clock in milliseconds; zero until the first setServerTime call, so
	 * server time equals local time until then.
	 */
	private static long offset;

	public static Date getServerTime() {
		return new Date(System.currentTimeMillis() + offset);
	}

	public static void setServerTime(Date serverDate) {
		offset = serverDate.getTime() - System.currentTimeMillis();
	}

}
