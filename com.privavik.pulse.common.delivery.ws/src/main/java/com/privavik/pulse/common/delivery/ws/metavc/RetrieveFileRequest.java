/*
 * Authenticated admin request to "metavc/version" that asks for one file. It sends the file path
 * as a required element, plus versionedRootPath, version and a latestFromServer flag as further
 * elements, and is answered by a RetrieveFileResponse.
 */
package com.privavik.pulse.common.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "retrieveFile")
public class RetrieveFileRequest
      extends
        AuthenticatedWebServiceRequest<RetrieveFileResponse> {
    /**
     * versionedRootPath and version stay null until set and are then left out of the XML.
     */
    private String versionedRootPath;
    private String version;
    /**
     * Its getter marks the element as required, which shows up in a schema generated from this
     * class. A null value is still marshalled without an error; the element is simply omitted.
     */
    private String filePath;
    /**
     * A primitive, so it defaults to false and is always written as the latestFromServer element.
     */
    private boolean latestFromServer;

    public RetrieveFileRequest() {
        super(RetrieveFileResponse.class);
    }

    @Override
    public WSPath getWSRelativePath() {
        return new WSPath(WSType.WSADMIN, "metavc/version");
    }

    /**
     * @param versionedRootPath the versionedRootPath to set
     */
    public void setVersionedRootPath(String versionedRootPath) {
        this.versionedRootPath = versionedRootPath;
    }

    /**
     * @return the versionedRootPath
     */
    @XmlElement(name = "versionedRootPath")
    public String getVersionedRootPath() {
        return versionedRootPath;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * @return the version
     */
    @XmlElement(name = "version")
    public String getVersion() {
        return version;
    }

    /**
     * @param filePath the filePath to set
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * @return the filePath
     */
    @XmlElement(name = "filePath", required = true)
    public String getFilePath() {
        return filePath;
    }
    
    /**
	 * @return the latestFromServer
	 */
    @XmlElement(name = "latestFromServer")
	public boolean getLatestFromServer() {
		return latestFromServer;
	}	
	
	/**
	 * @param latestFromServer the latestFromServer to set
	 */
	public void setLatestFromServer(boolean latestFromServer) {
		this.latestFromServer = latestFromServer;
	}	
}
