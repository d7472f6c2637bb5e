/*
 * Authenticated admin request to "packages/build" that carries a single guid string and is
 * answered by a BuildPackageResponse.
 */
package com.privavik.pulse.common.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "buildRequest")
public class BuildPackageRequest extends AuthenticatedWebServiceRequest<BuildPackageResponse> {

    /**
     * Carries no XML annotation, so how it is bound depends on the JAXB access settings in effect
     * for this class.
     */
    private String guid;
    
    public BuildPackageRequest() {
        super(BuildPackageResponse.class);
    }

    @Override
    public WSPath getWSRelativePath() {
        return new WSPath(WSType.WSADMIN, "packages/build");
    }   

    public String getGuid() {
        return guid;
    }
    
    public void setGuid(String guid) {
        this.guid = guid;
    }
}
