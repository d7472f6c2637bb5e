/*
 * Completes a third-party library version import on the WSBUILD service at
 * api/library/version/finalize, sending the version description and the identifier of the uploaded
 * file it belongs to. Both travel as nested elements, and the reply is read as
 * APIFinalizeLibraryVersionImportResponse.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "finalize-import")
public class APIFinalizeLibraryVersionImportRequest extends
        AuthenticatedWebServiceRequest<APIFinalizeLibraryVersionImportResponse> {
    
    /**
     * Exposed through getVersionToImport and setVersionToImport, so JAXB sees a versionToImport
     * property written as version-to-import, not toImport.
     */
    private ThirdPartyLibraryVersion toImport;
    private UploadedFileIdentifier uploadIdentifier;
    
    public APIFinalizeLibraryVersionImportRequest() {
        super(APIFinalizeLibraryVersionImportResponse.class);
    }

    @Override
    public WSPath getWSRelativePath() {
        return new WSPath(WSType.WSBUILD,"api/library/version/finalize");
    }

    /**
     * Uses the same uploaded-at element name as the pack build and install requests.
     */
    @XmlElement(name="uploaded-at")
    public UploadedFileIdentifier getUploadIdentifier() {
        return uploadIdentifier;
    }

    public void setUploadIdentifier(UploadedFileIdentifier uploadIdentifier) {
        this.uploadIdentifier = uploadIdentifier;
    }

    @XmlElement(name = "version-to-import")
    public ThirdPartyLibraryVersion getVersionToImport() {
        return toImport;
    }

    public void setVersionToImport(ThirdPartyLibraryVersion toImport) {
        this.toImport = toImport;
    }

}
