/*
 * Reports finished signing work to the signing/finalize path of the WSBUILD service as an
 * authenticated request. It names the work by id and the uploaded result by an
 * UploadedFileIdentifier. The work id is written as an id attribute, the same attribute
 * SigningGetWorkResponse uses for its work id, while the upload identifier becomes an upload-id
 * child element.
 */
package com.privavik.pulse.common.delivery.ws.signing;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Notifies server of signing work completion
 * 
 */
@XmlRootElement(name = "signing-finalize-work")
public class SigningFinalizeWorkRequest extends AuthenticatedWebServiceRequest<SigningFinalizeWorkResponse> {
    /**
     * Null until set; a null id leaves the id attribute out of the XML.
     */
    private String           workID;
    private UploadedFileIdentifier  uploadID;

    public SigningFinalizeWorkRequest() {
        super(SigningFinalizeWorkResponse.class);
    }

    @Override
    public WSPath getWSRelativePath() {
        return new WSPath(WSType.WSBUILD,
                          "signing/finalize");
    }

    @XmlAttribute(name="id")
    public String getWorkID() {
        return workID;
    }

    public void setWorkID(String workID) {
        this.workID = workID;
    }
    
    @XmlElement(name="upload-id")
    public UploadedFileIdentifier getUploadID() {
        return uploadID;
    }
    
    public void setUploadID(UploadedFileIdentifier uploadID) {
        this.uploadID = uploadID;
    }
}
