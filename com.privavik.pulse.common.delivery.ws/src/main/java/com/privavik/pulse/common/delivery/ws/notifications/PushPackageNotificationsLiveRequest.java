/*
 * Authenticated request to the admin service's package/notifications/push path, expecting a
 * PushPackageNotificationsLiveResponse. It names one package by GUID and version, both sent as
 * attributes of the pushNotificationsLiveRequest root.
 */
package com.privavik.pulse.common.delivery.ws.notifications;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "pushNotificationsLiveRequest")
public class PushPackageNotificationsLiveRequest extends
		AuthenticatedWebServiceRequest<PushPackageNotificationsLiveResponse> {

	/**
	 * Both identifiers start null and are not checked here. JAXB leaves out an attribute whose
	 * value is null.
	 */
	private String packageGUID;
	private String packageVersion;

	public PushPackageNotificationsLiveRequest() {
		super(PushPackageNotificationsLiveResponse.class);
	}
	
	@XmlAttribute(name="packageGUID")
	public String getPackageGUID() {
		return packageGUID;
	}

	public void setPackageGUID(String packageGUID) {
		this.packageGUID = packageGUID;
	}
	
	@XmlAttribute(name="packageVersion")
	public String getPackageVersion() {
		return packageVersion;
	}

	public void setPackageVersion(String packageVersion) {
		this.packageVersion = packageVersion;
	}

	
	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSADMIN, "package/notifications/push");
	}
}
