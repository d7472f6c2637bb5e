/*
 * Starts a third-party library version import on the WSBUILD service at
 * api/library/version/prepare, naming the library by guid or name plus an OSGi Version; the reply
 * is read as APIPrepareLibraryVersionImportResponse.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

@XmlRootElement(name = "prepare-import")
public class APIPrepareLibraryVersionImportRequest extends
        AuthenticatedWebServiceRequest<APIPrepareLibraryVersionImportResponse> {

    private Version version;
    private String guidOrName;

    public APIPrepareLibraryVersionImportRequest() {
        super(APIPrepareLibraryVersionImportResponse.class);
    }

    @Override
    public WSPath getWSRelativePath() {
        return new WSPath(WSType.WSBUILD,"api/library/version/prepare");
    }
    
    /**
     * An OSGi Version needs converting to become an attribute string, which VersionXmlAdapter does
     * for the version attribute.
     */
    @XmlAttribute(name = "version")
    @XmlJavaTypeAdapter(VersionXmlAdapter.class)
    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    public String getGuidOrName() {
        return guidOrName;
    }
    
    /**
     * The annotation sits on the setter, which JAXB accepts for a getter/setter pair, so the value
     * still maps to the guid-or-name attribute.
     */
    @XmlAttribute(name="guid-or-name")
    public void setGuidOrName(String guidOrName) {
        this.guidOrName = guidOrName;
    }
}
