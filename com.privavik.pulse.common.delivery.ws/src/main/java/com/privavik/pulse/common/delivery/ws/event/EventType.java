/*
 * The kinds of delivery event, each fixed by an event subclass's constructor.
 */
package com.privavik.pulse.common.delivery.ws.event;

public enum EventType {
	ALERT, SYNC, ADMIN_CHANGE, TARGETED_MESSAGE, PACKS_INSTALL
}
