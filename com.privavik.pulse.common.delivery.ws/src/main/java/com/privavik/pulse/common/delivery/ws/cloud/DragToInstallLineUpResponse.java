/*
 * Types the connect/lineup reply as binary, and every member comes from BinaryWebServiceResponse.
 */
package com.privavik.pulse.common.delivery.ws.cloud;

import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;

public class DragToInstallLineUpResponse extends BinaryWebServiceResponse {

}
