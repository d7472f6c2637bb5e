/*
 * Carries the parameters of an alerts retrieval call to the WSADMIN service at alerts/retrieve,
 * marshalled by JAXB as a getAlertsRequest element whose two properties become XML attributes; the
 * generic argument and the class passed to the superclass tie it to GetAlertsResponse.
 */
package com.privavik.pulse.common.delivery.ws.alerts;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Request a retrieval of the alerts
 */
@XmlRootElement(name = "getAlertsRequest")
public class GetAlertsRequest extends
        AuthenticatedWebServiceRequest<GetAlertsResponse> {

	/**
	 * Both values default to 0 when their setters are never called, and that 0 is still written as
	 * the attribute value.
	 */
	private long maxAlertAge;
	private int severityMask;
	
	public GetAlertsRequest() {
		super(GetAlertsResponse.class);
	}
	
    @Override
    public WSPath getWSRelativePath() {
        return new WSPath(WSType.WSADMIN, "alerts/retrieve");
    }

    public void setMaxAlertAge(long maxAlertAge) {
		this.maxAlertAge = maxAlertAge;
	}
    
    @XmlAttribute
    public long getMaxAlertAge() {
		return maxAlertAge;
	}
    
	public void setSeverityMask(int severityMask) {
		this.severityMask = severityMask;
	}
	
	@XmlAttribute
	public int getSeverityMask() {
		return severityMask;
	}
}
