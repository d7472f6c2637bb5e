package com.privavik.pulse.common.delivery.ws.support;

import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The support bundle zip, as a stream.
 */
@XmlRootElement(name = "download-support-response")
public class DownloadSupportBundleResponse extends BinaryWebServiceResponse {
}
