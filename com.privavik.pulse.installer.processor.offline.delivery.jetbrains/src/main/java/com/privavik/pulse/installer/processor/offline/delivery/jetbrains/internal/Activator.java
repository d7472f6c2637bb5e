package com.privavik.pulse.installer.processor.offline.delivery.jetbrains.internal;

/**
 * The bundle of the JetBrains package processors.
 */
public final class Activator {

	public static final String PLUGIN_ID = "com.privavik.pulse.installer.processor.offline.delivery.jetbrains";

	private Activator() {
	}
}
