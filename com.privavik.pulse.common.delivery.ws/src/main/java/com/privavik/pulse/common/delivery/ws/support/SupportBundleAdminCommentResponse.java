package com.privavik.pulse.common.delivery.ws.support;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Reply to an admin comment on a support bundle; carries the status only.
 */
@XmlRootElement(name = "support-admin-comment-response")
public class SupportBundleAdminCommentResponse extends AbstractDeliveryWebServiceResponse {
}
