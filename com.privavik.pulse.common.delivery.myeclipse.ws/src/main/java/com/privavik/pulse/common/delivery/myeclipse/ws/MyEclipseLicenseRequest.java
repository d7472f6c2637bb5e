package com.privavik.pulse.common.delivery.myeclipse.ws;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Asks the server for the licence activation file of a product (see MyEclipseProductsConstants);
 * the file comes back as the stream of the response.
 */
@XmlRootElement(name="licenseRequest")
public class MyEclipseLicenseRequest extends AuthenticatedWebServiceRequest<MyEclipseLicenseResponse> {

	private String productId;

	public MyEclipseLicenseRequest() {
		super(MyEclipseLicenseResponse.class);
	}

	@XmlAttribute(name="product-id")
	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSADMIN, "myeclipse/license");
	}
}
