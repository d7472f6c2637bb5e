/*
 * Names two alert kinds; PersistentAlert stores them by constant name.
 */
package com.privavik.pulse.server.delivery.model;

public enum AlertType {
	BACKGROUND_JOB, SYSTEM_NOTIFICATION;
}
