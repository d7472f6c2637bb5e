package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.packages.PackagePortalUrlRequest;
import com.privavik.pulse.common.delivery.ws.packages.PackagePortalUrlResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Answers the path of a package's page under the portal prefix (package/url): "/p/ID/NAME/", NAME
 * being the package's short title (else its title) as a URL segment, or "package" where it holds
 * characters beyond ASCII. A package the server doesn't hold has no path.
 */
class PackagePortalUrlHandler implements IWebServiceHandler<PackagePortalUrlRequest> {

	public IDeliveryWebServiceResponse handle(PackagePortalUrlRequest request, Map<String, byte[]> streams) throws Exception {
		PackagePortalUrlResponse response = new PackagePortalUrlResponse();
		String id = request.getPackageId();
		byte[] content = id == null || id.contains("/") ? null : MetaStore.getInstance().read(MetaAreaObjects.PACKAGES + "/" + id, MetaAreaObjects.PACKAGE, null); //$NON-NLS-1$ //$NON-NLS-2$
		if (content == null)
			return MetaAreaObjects.error(response, 0, "Unknown package " + id); //$NON-NLS-1$
		DeliveryPackage deliveryPackage = DeliveryMarshaller.getInstance().unmarshalFromByteArray(DeliveryPackage.class, content, false);
		String name = deliveryPackage.getBranding() == null ? null : deliveryPackage.getBranding().getShortTitle();
		if ((name == null || name.isEmpty()) && deliveryPackage.getBranding() != null)
			name = deliveryPackage.getBranding().getTitle();
		if (name == null || name.isEmpty() || name.chars().anyMatch(c -> c >= 0xA0))
			name = "package"; //$NON-NLS-1$
		response.setUrl("/p/" + id + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "/"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return MetaAreaObjects.ok(response);
	}
}
