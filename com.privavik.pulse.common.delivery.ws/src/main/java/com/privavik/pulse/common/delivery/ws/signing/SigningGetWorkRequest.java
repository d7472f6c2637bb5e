/*
 * Asks the signing/work path of the WSBUILD service for pending signing work as an authenticated
 * request, stating a time-out and passing a module descriptor sequence id.
 */
package com.privavik.pulse.common.delivery.ws.signing;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Gets any available signing work
 * 
 */
@XmlRootElement(name = "signing-get-work")
public class SigningGetWorkRequest extends AuthenticatedWebServiceRequest<SigningGetWorkResponse> {
    private int  timeOut;
    private long descriptorsSequenceID;

    public SigningGetWorkRequest() {
        super(SigningGetWorkResponse.class);
    }

    @Override
    public WSPath getWSRelativePath() {
        return new WSPath(WSType.WSBUILD,
                          "signing/work");
    }

    @XmlAttribute(name="time-out")
    public int getTimeOut() {
        // Zero, the int default, means unset and is replaced by 90, so the time-out attribute is
        // never written as 0.
        if (timeOut == 0) {
            return 90;
        }
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    /**
     * The base-class timeout, in milliseconds, is the time-out attribute plus 60 seconds. Unset
     * gives (90 + 60) * 1000 = 150000, and setTimeOut(30) gives 90000. The int product goes out of
     * range once timeOut passes 2147423.
     */
    @Override
    public int getTimeout() {
        return (getTimeOut() + 60) * 1000;
    }
    
    @XmlAttribute(name="module-descriptors-seqid")
    public long getModuleDescriptorsSequenceID() {
        return descriptorsSequenceID;
    }
    
    public void setModuleDescriptorsSequenceID(long descriptorsSequenceID) {
        this.descriptorsSequenceID = descriptorsSequenceID;
    }
}
