/*
 * Describes a pack installation call to the WSBUILD service at api/pack/install: pack and request
 * ids, an uploaded file reference, the installer file name, an internal version, a pack build id
 * and an overwrite choice. Most values go out as attributes of install-pack-request and the upload
 * reference as a nested element; the reply is read as APIInstallPackResponse.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "install-pack-request")
public class APIInstallPackRequest extends
        AuthenticatedWebServiceRequest<APIInstallPackResponse> {

    private String requestID;
    private String packID;
    private UploadedFileIdentifier uploadedAt;
    private String installerFile;
    private String versionInternal;
    private String packBuildID;
	private boolean overwrite;

    public APIInstallPackRequest() {
        super(APIInstallPackResponse.class);
    }

    @Override
    public WSPath getWSRelativePath() {
        return new WSPath(WSType.WSBUILD,"api/pack/install");       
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

    @XmlAttribute(name = "installer-file")
    public String getInstallerFile() {
        return installerFile;
    }

    public void setInstallerFile(String installerFile) {
        this.installerFile = installerFile;
    }

    /**
     * Unlike APIBuildPackRequest, which sends its internal version as version, this request names
     * the attribute version-internal.
     */
    @XmlAttribute(name = "version-internal")
    public String getVersionInternal() {
        return versionInternal;
    }

    public void setVersionInternal(String versionInternal) {
        this.versionInternal = versionInternal;
    }
    
    /**
     * No name is given, so the attribute takes the property name packBuildID.
     */
    @XmlAttribute
	public String getPackBuildID() {
		return packBuildID;
	}

	public void setPackBuildID(String packBuildID) {
		this.packBuildID = packBuildID;
	}
	
	/**
	 * Carries no JAXB annotation, unlike the other getters, so whether overwrite reaches the XML
	 * depends on the default access rules in force for this class; it defaults to false.
	 */
	public boolean isOverwrite() {
		return overwrite;
	}
	
	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

}
