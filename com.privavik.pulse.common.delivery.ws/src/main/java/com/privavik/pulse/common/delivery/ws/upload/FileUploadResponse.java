/*
 * Reply to a file upload request that returns the UploadedFileIdentifier for the file, alongside
 * the status held by the shared delivery response base.
 */
package com.privavik.pulse.common.delivery.ws.upload;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

@XmlRootElement(name = "fileUploadResponse")
public class FileUploadResponse extends AbstractDeliveryWebServiceResponse {

	private UploadedFileIdentifier fileIdentifier;

	/**
	 * Leaves both the identifier and the status unset, as JAXB needs a no-argument constructor for
	 * unmarshalling.
	 */
	public FileUploadResponse() {
	}

	/**
	 * Defaults the status to OK_STATUS.
	 */
	public FileUploadResponse(UploadedFileIdentifier fileIdentifier) {
		this(fileIdentifier, Status.OK_STATUS);
	}

	public FileUploadResponse(UploadedFileIdentifier fileIdentifier,
			IStatus status) {
		this.fileIdentifier = fileIdentifier;
		setStatus(status);
	}

	@XmlElement(name = "file-identifier")
	public UploadedFileIdentifier getFileIdentifier() {
		return fileIdentifier;
	}

	public void setFileIdentifier(UploadedFileIdentifier obj) {
		fileIdentifier = obj;
	}

}
