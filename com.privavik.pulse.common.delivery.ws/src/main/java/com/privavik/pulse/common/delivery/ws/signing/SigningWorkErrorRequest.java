/*
 * Reports a failed signing job to the signing/error path of the WSBUILD service as an
 * authenticated request. It names the work by an id attribute and describes the failure in a
 * details child element.
 */
package com.privavik.pulse.common.delivery.ws.signing;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Notifies the server of signing error
 * 
 */
@XmlRootElement(name = "signing-work-error")
public class SigningWorkErrorRequest extends AuthenticatedWebServiceRequest<SigningWorkErrorResponse> {
    /**
     * Written as the same id attribute that SigningGetWorkResponse and SigningFinalizeWorkRequest
     * use for the work.
     */
    private String workID;
    /**
     * Null details leave the details element out of the XML.
     */
    private String errorDetails;
    
    public SigningWorkErrorRequest() {
        super(SigningWorkErrorResponse.class);
    }

    @Override
    public WSPath getWSRelativePath() {
        return new WSPath(WSType.WSBUILD,
                          "signing/error");
    }

    @XmlAttribute(name="id")
    public String getWorkID() {
        return workID;
    }

    public void setWorkID(String workID) {
        this.workID = workID;
    }
    
    @XmlElement(name="details")
    public String getErrorDetails() {
        return errorDetails;
    }
    
    public void setErrorDetails(String errorDetails) {
        this.errorDetails = errorDetails;
    }
}
