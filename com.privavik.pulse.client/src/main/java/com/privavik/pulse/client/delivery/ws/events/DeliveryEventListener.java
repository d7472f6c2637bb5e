package com.privavik.pulse.client.delivery.ws.events;

import com.privavik.pulse.common.delivery.ws.event.DeliveryEvent;

/**
 * Interface which must be implemented by anyone who wants to receive
 * {@link DeliveryEvent}s
 */
public interface DeliveryEventListener
{
    /**
     * Method invoked when the service receives a new {@link DeliveryEvent}.
     * 
     * @param event The {@link DeliveryEvent} that was received.
     */
    public void received(DeliveryEvent event);
}
