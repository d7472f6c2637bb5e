package com.privavik.pulse.common.delivery.ws.event;

/**
 * Marker interface for transient event types.
 * 
 * Note: implementers of this interface also implement ISingletonEvent.
 */
public interface ITransientEvent {

}
