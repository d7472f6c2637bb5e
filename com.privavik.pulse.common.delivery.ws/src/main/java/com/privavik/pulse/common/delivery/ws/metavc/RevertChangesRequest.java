/*
 * Authenticated admin request to "metavc/revert" that sends a version and a version path as XML
 * attributes and a sorted set of files as an element. It is answered by a RevertChangesResponse.
 */
package com.privavik.pulse.common.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.model.metavc.VCFile;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "revertRequest")
public class RevertChangesRequest extends AuthenticatedWebServiceRequest<RevertChangesResponse> {
    private String version;
    private String versionPath;
    /**
     * Unlike in CommitRequest, this set is not created in the constructor. getFiles returns null
     * until setFiles is called, and a null set writes no files element.
     */
    private SortedSet<VCFile> files;
    
    public RevertChangesRequest() {
        super(RevertChangesResponse.class);
    }

    @Override
    public WSPath getWSRelativePath() {
        return new WSPath(WSType.WSADMIN, "metavc/revert");
    }
    
    @XmlAttribute(name ="version")
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * @return the files
     */
    @XmlElement(name = "files")
    public SortedSet<VCFile> getFiles() {
        return files;
    }

    /**
     * @param files the files to set
     */
    public void setFiles(SortedSet<VCFile> files) {
        // Stores the caller's set itself, so later changes the caller makes to it show up in the
        // request.
        this.files = files;
    }
    
    /**
	 * @return the versionPath
	 */
    @XmlAttribute(name = "versionPath")
	public String getVersionPath() {
		return versionPath;
	}

	/**
	 * @param versionPath the versionPath to set
	 */
	public void setVersionPath(String versionPath) {
		this.versionPath = versionPath;
	}
}
