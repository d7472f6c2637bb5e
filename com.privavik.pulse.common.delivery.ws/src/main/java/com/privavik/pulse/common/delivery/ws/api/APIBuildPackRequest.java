/*
 * Describes a pack build call sent to the WSBUILD service at api/pack/build: a pack id, a request
 * id, three version strings and the identifier of a previously uploaded file. JAXB maps the
 * getter/setter pairs, putting the ids and versions in attributes of a build-pack-request element
 * and the upload reference in a nested element; the reply is read as APIBuildPackResponse.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "build-pack-request")
public class APIBuildPackRequest extends
        AuthenticatedWebServiceRequest<APIBuildPackResponse> {

    private String requestID;
    private String packID;
    /**
     * An object rather than a string, so it is written as a nested uploaded-at element instead of
     * an attribute.
     */
    private UploadedFileIdentifier uploadedAt;
    private String versionInternal;
    private String versionPublic;
    private String versionQualifier;

    public APIBuildPackRequest() {
        super(APIBuildPackResponse.class);
    }

    @Override
    public WSPath getWSRelativePath() {
        return new WSPath(WSType.WSBUILD,"api/pack/build");       
    }
    
    @XmlAttribute(name = "request")
    public String getRequestID() {
        return requestID;
    }

    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    @XmlAttribute(name = "id")
    public String getPackID() {
        return packID;
    }

    public void setPackID(String packID) {
        this.packID = packID;
    }

    @XmlElement(name = "uploaded-at")
    public UploadedFileIdentifier getUploadedAt() {
        return uploadedAt;
    }

    public void setUploadedAt(UploadedFileIdentifier uploadedAt) {
        this.uploadedAt = uploadedAt;
    }

    /**
     * The XML names differ from the Java names: versionInternal travels as version and
     * versionPublic as public, so the receiving side must use those attribute names.
     */
    @XmlAttribute(name = "version")
    public String getVersionInternal() {
        return versionInternal;
    }

    public void setVersionInternal(String versionInternal) {
        this.versionInternal = versionInternal;
    }

    @XmlAttribute(name = "public")
    public String getVersionPublic() {
        return versionPublic;
    }

    public void setVersionPublic(String versionPublic) {
        this.versionPublic = versionPublic;
    }

    @XmlAttribute(name = "qualifier")
    public String getVersionQualifier() {
        return versionQualifier;
    }

    public void setVersionQualifier(String versionQualifier) {
        this.versionQualifier = versionQualifier;
    }

}
