/*
 * Reply to the library version finalize call, marshalled as a promote-package-response element
 * with a single signing-scheduled attribute.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "promote-package-response")
public class APIFinalizeLibraryVersionImportResponse extends AbstractDeliveryWebServiceResponse {

    /**
     * Stays false unless the producer calls setSigningScheduled(true); as a primitive it is always
     * written.
     */
    private boolean signingScheduled;
    
    public APIFinalizeLibraryVersionImportResponse() {
    }
    
    public void setSigningScheduled(boolean signingScheduled) {
        this.signingScheduled = signingScheduled;
    }
    
    @XmlAttribute(name="signing-scheduled")
    public boolean isSigningScheduled() {
        return signingScheduled;
    }
    
}
