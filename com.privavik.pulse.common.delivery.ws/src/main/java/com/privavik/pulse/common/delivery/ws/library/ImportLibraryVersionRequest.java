/*
 * Admin request that asks the server to import a third-party library version. It carries three
 * parts: the version description, an identifier for a file uploaded earlier, and a list of missing
 * artifact descriptors. The server's answer is an ImportLibraryVersionResponse. Callers fill the
 * parts through the setters before sending; nothing is set by the constructor.
 */
package com.privavik.pulse.common.delivery.ws.library;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.model.thirdparty.MissingArtifactDescriptor;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Request to persist in server library that was represented with method params
 * 
 */
@XmlRootElement(name = "createLibraryRequest")
public class ImportLibraryVersionRequest extends AuthenticatedWebServiceRequest<ImportLibraryVersionResponse> {

	/**
	 * Marshalled as the "import" element.
	 */
	private ThirdPartyLibraryVersion versionToImport;
	/**
	 * Points to content already sent through the upload service rather than carrying the file
	 * bytes inline.
	 */
	private UploadedFileIdentifier fileIdentifier;

	/**
	 * Stays null until set, in which case JAXB writes no wrapper element.
	 */
	private List<MissingArtifactDescriptor> missingDescriptors;

	public ImportLibraryVersionRequest() {
		super(ImportLibraryVersionResponse.class);
	}

	@XmlElement(name = "import")
	public ThirdPartyLibraryVersion getVersionToImport() {
		return versionToImport;
	}

	public void setVersionToImport(ThirdPartyLibraryVersion versionToImport) {
		this.versionToImport = versionToImport;
	}

	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSADMIN, "libraries/import");
	}

	public void setFileIdentifier(UploadedFileIdentifier identifier) {
		this.fileIdentifier = identifier;
	}

	@XmlElement(name = "file-identifier")
	public UploadedFileIdentifier getFileIdentifier() {
		return fileIdentifier;
	}

	/**
	 * Each descriptor becomes a "descriptor" element inside one "missing-descriptors" wrapper.
	 */
	@XmlElementWrapper(name = "missing-descriptors")
	@XmlElement(name = "descriptor")
	public List<MissingArtifactDescriptor> getMissingDescriptors() {
		return missingDescriptors;
	}

	public void setMissingDescriptors(List<MissingArtifactDescriptor> descriptors) {
		this.missingDescriptors = descriptors;
	}
}
