/*
 * Describes an unauthenticated request for the SDC Agent package list. It carries a resolved user
 * and an OS string, is addressed to sdcagent/packages on the WSEND service, and expects an
 * SDCAgentResponse in reply.
 */
package com.privavik.pulse.common.delivery.ws.sdcagent;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;
import com.privavik.pulse.common.delivery.ws.user.ResolvedUser;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Requests the list of available SDC Agent packages.
 * 
 */
@XmlRootElement(name="sdc-agent-packages-request")
public class SDCAgentRequest extends DeliveryWebServiceRequest<SDCAgentResponse> {
    private ResolvedUser user;
    private String os;
    
    /**
     * Passing SDCAgentResponse.class to the base keeps the runtime reply type in step with the
     * generic parameter.
     */
    public SDCAgentRequest() {
        super( SDCAgentResponse.class);
    }
    
    public ResolvedUser getUser() {
        return user;
    }
    
    public void setUser(ResolvedUser user) {
        this.user = user;
    }
    
    public String getOS() {
        return os;
    }
    
    public void setOS(String os) {
        this.os = os;
    }
    
    @Override
    public WSPath getWSRelativePath() {
        return new WSPath(WSType.WSEND, "sdcagent/packages" );
    }

}
