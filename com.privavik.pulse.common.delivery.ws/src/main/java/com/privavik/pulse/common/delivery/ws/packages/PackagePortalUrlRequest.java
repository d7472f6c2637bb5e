/*
 * Request bean that asks for a package's portal URL. JAXB writes it as a packageUrlRequest element
 * carrying the packageId, and the superclass is given the response type to expect.
 */
package com.privavik.pulse.common.delivery.ws.packages;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="packageUrlRequest")
public class PackagePortalUrlRequest extends DeliveryWebServiceRequest<PackagePortalUrlResponse>{

	private String packageId;
	
	public PackagePortalUrlRequest() {
		// Hands the response class to the superclass so that replies to this request are read as
		// PackagePortalUrlResponse.
		super(PackagePortalUrlResponse.class);

	}
	
	@XmlElement
	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSADMIN, "package/url");
	}


}
