/*
 * Imports packages from a previously uploaded file through the WSBUILD service at
 * api/import/packages, with an optional promote flag; the reply is read as
 * APIImportPackageResponse.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "api-import-package-request")
public class APIImportPackageRequest extends
		AuthenticatedWebServiceRequest<APIImportPackageResponse> {

	private UploadedFileIdentifier fileIdentifier;
	/**
	 * Optional; its presence, not its content, decides promotion in shouldPromote.
	 */
	private FlagValue promote;

	public APIImportPackageRequest() {
		super(APIImportPackageResponse.class);
	}

	@XmlElement(name = "file-identifier-id")
	public UploadedFileIdentifier getFileIdentifier() {
		return fileIdentifier;
	}

	public void setFileIdentifier(UploadedFileIdentifier fileIdentifier) {
		this.fileIdentifier = fileIdentifier;
	}

	@XmlElement(name = "promote")
	public FlagValue getPromote() {
		return promote;
	}

	public void setPromote(FlagValue promote) {
		this.promote = promote;
	}

	/**
	 * Returns true for any non-null FlagValue, whatever it holds, and false only when promote is
	 * null. Lacking a get or is prefix, this method is not a JAXB property.
	 */
	public boolean shouldPromote() {
		if (promote != null) {
			return true;
		}
		return false;
	}

	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSBUILD, "api/import/packages");
	}

}
