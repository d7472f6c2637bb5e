/*
 * Admin request that imports a set of third-party library versions from a file already uploaded,
 * answered with an ImportThirdPartyLibraryResponse. The caller sets the versions and the file
 * identifier before sending. The constructor only registers the response type with the base
 * request, so both values start as null.
 */
package com.privavik.pulse.common.delivery.ws.library.export;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;

import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "import-library-request")
public class ImportThirdPartyLibraryRequest extends AuthenticatedWebServiceRequest<ImportThirdPartyLibraryResponse> {

	/**
	 * A set, so the same version is not listed twice as its equals defines it.
	 */
	private Set<ThirdPartyLibraryVersion> versions;
	/**
	 * Refers to a prior upload rather than holding the archive bytes.
	 */
	private UploadedFileIdentifier fileIdentifier;

	public ImportThirdPartyLibraryRequest() {
		super(ImportThirdPartyLibraryResponse.class);
	}

	@Override
	public WSPath getWSRelativePath() {
		// Builds a new path object on every call and routes the request to the admin service.
		return new WSPath(WSType.WSADMIN, "/import/library");
	}

	public Set<ThirdPartyLibraryVersion> getVersions() {
		return versions;
	}

	public void setVersions(Set<ThirdPartyLibraryVersion> versions) {
		this.versions = versions;
	}

	public void setFileIdentifier(UploadedFileIdentifier identifier) {
		this.fileIdentifier = identifier;
	}

	/**
	 * Marshalled as the "file-identifier" element.
	 */
	@XmlElement(name = "file-identifier")
	public UploadedFileIdentifier getFileIdentifier() {
		return fileIdentifier;
	}
}
