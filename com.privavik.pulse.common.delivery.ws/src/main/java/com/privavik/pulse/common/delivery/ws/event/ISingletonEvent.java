package com.privavik.pulse.common.delivery.ws.event;

/**
 * Marker interface for singleton event types.
 * 
 * Note: transient events also implement this marker interface explicitly.
 */
public interface ISingletonEvent {

}
