package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.event.EventRequest;
import com.privavik.pulse.common.delivery.ws.event.EventResponse;
import com.privavik.pulse.server.delivery.common.EventsService;

import java.util.Map;

import org.eclipse.core.runtime.Status;

/**
 * Answers the console's long poll (events/receive) with the server's events newer than the
 * sequence id it sent. A blocking request waits at most half the request's timeout.
 */
class EventsHandler implements IWebServiceHandler<EventRequest> {

	public IDeliveryWebServiceResponse handle(EventRequest request, Map<String, byte[]> streams) {
		EventsService.Events events = EventsService.getInstance().receive(request.getPreviousSequenceID(), request.getTimeout() / 2,
				request.isNonBlocking());
		EventResponse response = new EventResponse();
		response.setLatestSequenceID(events.latestSequenceID);
		response.getEvents().addAll(events.events);
		// Without a status the poller takes the answer as failed and asks again with -1.
		response.setStatus(Status.OK_STATUS);
		return response;
	}
}
