/*
 * An empty concrete response type that carries neither data nor status.
 */
package com.privavik.pulse.common.delivery.ws;

public class DeliveryWebServiceResponse implements IDeliveryWebServiceResponse {
}
