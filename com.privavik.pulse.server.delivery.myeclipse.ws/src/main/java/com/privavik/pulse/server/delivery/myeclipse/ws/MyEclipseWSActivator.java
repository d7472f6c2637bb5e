/*
 * Hooks a licence-request handler into the shared delivery web-service servlet when the OSGi
 * bundle starts. Each call to handle builds a new response whose status is an error naming the
 * requested product id, so callers get a refusal rather than an exception.
 */
package com.privavik.pulse.server.delivery.myeclipse.ws;

import com.privavik.pulse.common.delivery.myeclipse.ws.MyEclipseLicenseRequest;
import com.privavik.pulse.common.delivery.myeclipse.ws.MyEclipseLicenseResponse;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.server.delivery.ws.DeliveryWebServiceServlet;
import com.privavik.pulse.server.delivery.ws.IWebServiceHandler;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the product-licence web service. This server issues no product licence files, so
 * every request is refused.
 */
public class MyEclipseWSActivator implements BundleActivator, IWebServiceHandler<MyEclipseLicenseRequest> {

	public static final String PLUGIN_ID = "com.privavik.pulse.server.delivery.myeclipse.ws"; //$NON-NLS-1$

	public void start(BundleContext context) throws Exception {
		// Registers this instance as the handler, passing along a new, empty request object of the
		// type it answers.
		DeliveryWebServiceServlet.register(new MyEclipseLicenseRequest(), this);
	}

	public void stop(BundleContext context) throws Exception {
	}

	public IDeliveryWebServiceResponse handle(MyEclipseLicenseRequest request, Map<String, byte[]> streams) {
		MyEclipseLicenseResponse response = new MyEclipseLicenseResponse();
		// Status severity is ERROR, its plugin is this bundle's id, and its code is that of the
		// UNKNOWN licence error; the trailing null means no exception is attached.
		response.setStatus(new Status(IStatus.ERROR, PLUGIN_ID, MyEclipseLicenseResponse.MyEclipseLicenseError.UNKNOWN.code(),
				"No licence for product " + request.getProductId() + " is available from this server", null));
		return response;
	}
}
