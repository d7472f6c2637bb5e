/*
 * Asks the WSBUILD service at api/import/packages/validation to check a previously uploaded export
 * zip before import; findings come back in APIImportPackagesValidationResponse.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "importPackageValidationRequest")
public class APIImportPackagesValidationRequest extends
		AuthenticatedWebServiceRequest<APIImportPackagesValidationResponse> {

	/**
	 * Names the uploaded zip, written as an export-zip-file-identifier element; the only field
	 * this class adds.
	 */
	private UploadedFileIdentifier exportZipFileIdentifier;

	public APIImportPackagesValidationRequest() {
		super(APIImportPackagesValidationResponse.class);
	}

	@XmlElement(name = "export-zip-file-identifier")
	public UploadedFileIdentifier getExportZipFileIdentifier() {
		return exportZipFileIdentifier;
	}

	public void setExportZipFileIdentifier(
			UploadedFileIdentifier exportZipFileIdentifier) {
		this.exportZipFileIdentifier = exportZipFileIdentifier;
	}

	@Override
	public WSPath getWSRelativePath() {
		// Shares the api/import/packages prefix of APIImportPackageRequest, with validation
		// appended.
		return new WSPath(WSType.WSBUILD, "api/import/packages/validation");
	}

}
