/*
 * Describes the catalog-request XML message that asks the WSBUILD service at
 * connect/software/catalog for a cloud catalog. It carries a marketplace ID and names
 * CloudConnectCatalogResponse as the type the reply is read into.
 */
package com.privavik.pulse.common.delivery.ws.cloud.catalog;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name="catalog-request")
public class CloudConnectCatalogRequest extends DeliveryWebServiceRequest<CloudConnectCatalogResponse> {

	private String marketplaceId;
	
	public CloudConnectCatalogRequest() {
		// Hands the base class the reply type for this request.
		super(CloudConnectCatalogResponse.class);
	}
	
	@Override
	@XmlTransient
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSBUILD, "connect/software/catalog");
	}

	@XmlElement(name="marketplace-id")
	public String getMarketplaceId() {
		return marketplaceId;
	}
	
	public void setMarketplaceId(String marketplaceId) {
		this.marketplaceId = marketplaceId;
	}
}
