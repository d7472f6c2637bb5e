/*
 * Builds the principal-package-changes-request message, sent authenticated to the WSADMIN service
 * under /delegation/principal. It carries a target PrincipalPackage as a child element and a
 * convert-to-standalone flag as an attribute, and its reply is read as
 * PrincipalPackageChangesResponse.
 */
package com.privavik.pulse.common.delivery.ws.delegation;

import com.privavik.pulse.common.delivery.model.delegation.PrincipalPackage;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="principal-package-changes-request")
public class PrincipalPackageChangesRequest extends AuthenticatedWebServiceRequest<PrincipalPackageChangesResponse> {

	private PrincipalPackage target;
	/**
	 * Defaults to false, so the attribute marshals as false unless setConvertToStandalone(true) is
	 * called.
	 */
	private boolean convertToStandalone;

	public PrincipalPackageChangesRequest() {
		super(PrincipalPackageChangesResponse.class);
	}
	
	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSADMIN, "/delegation/principal");
	}
	
	@XmlAttribute(name="convert-to-standalone")
	public boolean isConvertToStandalone() {
		return convertToStandalone;
	}
	
	public void setConvertToStandalone(boolean convertToStandalone) {
		this.convertToStandalone = convertToStandalone;
	}
	
	@XmlElement(name="target")
	public PrincipalPackage getTarget() {
		return target;
	}
	
	public void setTarget(PrincipalPackage target) {
		this.target = target;
	}
}
