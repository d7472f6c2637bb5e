/*
 * Queries the WSBUILD service at api/packages/find for packages matching an APIPackagesFilter; the
 * matches come back in APIFindPackagesResponse.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "find-packages-request")
public class APIFindPackagesRequest extends
        AuthenticatedWebServiceRequest<APIFindPackagesResponse> {
    
    private APIPackagesFilter apiPackagesFilter;
    
    public APIFindPackagesRequest() {
        super(APIFindPackagesResponse.class);
    }

    @Override
    public WSPath getWSRelativePath() {
        return new WSPath(WSType.WSBUILD, "api/packages/find");
    }

    /**
     * The property is packagesFilter while the field is apiPackagesFilter; JAXB follows the
     * getter, writing a filter element, and a null filter leaves that element out.
     */
    @XmlElement(name = "filter")
    public APIPackagesFilter getPackagesFilter() {
        return apiPackagesFilter;
    }

    public void setPackagesFilter(APIPackagesFilter apiPackagesFilter) {
        this.apiPackagesFilter = apiPackagesFilter;
    }
    

}
