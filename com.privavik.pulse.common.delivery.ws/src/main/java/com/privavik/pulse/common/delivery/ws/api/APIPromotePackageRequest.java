/*
 * Describes a promote-package call made through the authenticated request base, which is handed
 * APIPromotePackageResponse as the type to read replies into. JAXB writes guid and
 * schedule-for-build as attributes, and message and match-id as child elements. getWSRelativePath
 * routes the call to api/packages/promote on the WSBUILD service.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="promote-package-request")
public class APIPromotePackageRequest extends AuthenticatedWebServiceRequest<APIPromotePackageResponse> {

	private String guid;
	/**
	 * Being a primitive, it is false unless set and is always written as an attribute, while the
	 * String fields are left out by JAXB when they are null.
	 */
	private boolean scheduleForBuild;
	private String promoteMessage;
	private String matchId;

	public APIPromotePackageRequest() {
		super(APIPromotePackageResponse.class);
	}
	
	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSBUILD, "api/packages/promote");
	}

	@XmlAttribute(name="guid")
	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	@XmlAttribute(name="schedule-for-build")
	public boolean isScheduleForBuild() {
		return scheduleForBuild;
	}

	public void setScheduleForBuild(boolean scheduleForBuild) {
		this.scheduleForBuild = scheduleForBuild;
	}
	
	@XmlElement(name="message")
	public String getPromoteMessage() {
		return promoteMessage;
	}
	
	public void setPromoteMessage(String promoteMessage) {
		this.promoteMessage = promoteMessage;
	}
	
	@XmlElement(name="match-id")
	public String getMatchId() {
		return matchId;
	}
	
	public void setMatchId(String matchId) {
		this.matchId = matchId;
	}
}
