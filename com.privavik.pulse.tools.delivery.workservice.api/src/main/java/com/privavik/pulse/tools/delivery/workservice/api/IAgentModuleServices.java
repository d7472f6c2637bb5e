package com.privavik.pulse.tools.delivery.workservice.api;

import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Services handed to each agent module on start and stop.
 */
public interface IAgentModuleServices {
	/**
	 * @return the local storage directory.
	 */
	public abstract File getLocalStorage();

	/**
	 * Assigns a handler to the given agent web service path.
	 * 
	 * @return the URI of the assigned service
	 */
	public abstract URI agentWebServiceAssignHandler(
			final String servicePath, HttpHandler handler);

	/**
	 * 
	 * @return the server UUID
	 */
	public abstract String getServerUUID();

	/**
	 * @return the agent web service URL for the given service path
	 */
	public abstract String agentWebServiceURL(final String servicePath);

	/**
	 * Callers must handle both DeliveryException and IOException.
	 */
	public abstract UploadedFileIdentifier hubFileUpload(final File file, final IProgressMonitor monitor) throws DeliveryException, IOException;

	/**
	 * The request fixes the response type T, so callers receive it without a cast.
	 */
	public abstract <T extends IDeliveryWebServiceResponse> T hubWebService(
			DeliveryWebServiceRequest<T> request) throws DeliveryException;

	/**
	 * Unlike the hub calls, this declares only IOException, not DeliveryException.
	 */
	public abstract void downloadWithResume(final URI uri,
			final File targetFile, final IProgressMonitor monitor)
			throws IOException;
}
