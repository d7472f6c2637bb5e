/*
 * Builds an authenticated request that attaches an administrator's text note to one support
 * bundle, sent to the admin web service. JAXB reads the getters to write the id as the support-id
 * attribute and the note as a comment element.
 */
package com.privavik.pulse.common.delivery.ws.support;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Stores an administrator's note on one support bundle.
 */
@XmlRootElement(name = "support-admin-comment")
public class SupportBundleAdminCommentRequest extends
		AuthenticatedWebServiceRequest<SupportBundleAdminCommentResponse> {

	private String id;
	private String comment;

	public SupportBundleAdminCommentRequest() {
		// Passes the class of the reply, which matches the type parameter, to the superclass.
		super(SupportBundleAdminCommentResponse.class);
	}

	@Override
	public WSPath getWSRelativePath() {
		// This path starts with a slash, unlike the users/... paths of the user requests.
		return new WSPath(WSType.WSADMIN, "/support/bundle/comment");
	}

	@XmlAttribute(name = "support-id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlElement(name = "comment")
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
