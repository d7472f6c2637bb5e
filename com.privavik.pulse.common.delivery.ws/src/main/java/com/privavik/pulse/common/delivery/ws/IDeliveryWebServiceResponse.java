package com.privavik.pulse.common.delivery.ws;

/**
 * All responses to our requests to services published in delivery web services.
 * Pojo's with no restriction, other than they can be for serialized over the
 * wire to the client by JAXB.
 */
public interface IDeliveryWebServiceResponse {

}
