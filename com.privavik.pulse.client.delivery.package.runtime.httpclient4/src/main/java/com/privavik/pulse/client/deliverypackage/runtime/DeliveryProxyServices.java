package com.privavik.pulse.client.deliverypackage.runtime;

import java.net.URI;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * The proxy to use for a location, from the platform's proxy service.
 */
public class DeliveryProxyServices {

	/**
	 * @return the first proxy the proxy service selects for the location, or null for a direct
	 *         connection (also when no proxy service runs)
	 */
	public static IProxyData selectIProxy(URI uri) {
		Bundle bundle = FrameworkUtil.getBundle(DeliveryProxyServices.class);
		BundleContext context = bundle == null ? null : bundle.getBundleContext();
		ServiceReference<IProxyService> ref = context == null ? null : context.getServiceReference(IProxyService.class);
		IProxyService service = ref == null ? null : context.getService(ref);
		if (service == null || !service.isProxiesEnabled())
			return null;
		IProxyData[] proxies = service.select(uri);
		return proxies.length == 0 ? null : proxies[0];
	}
}
