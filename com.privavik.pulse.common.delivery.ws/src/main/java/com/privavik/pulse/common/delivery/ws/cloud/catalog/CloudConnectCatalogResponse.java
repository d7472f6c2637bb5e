/*
 * Holds the reply to a catalog request: one CloudConnectCatalog, written to and read from the
 * cloud-catalog element inside catalog-response, and null when that element is absent.
 */
package com.privavik.pulse.common.delivery.ws.cloud.catalog;

import com.privavik.pulse.common.delivery.model.cloud.catalog.CloudConnectCatalog;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="catalog-response")
public class CloudConnectCatalogResponse extends DeliveryWebServiceResponse {

	private CloudConnectCatalog catalog;
	
	@XmlElement(name="cloud-catalog")
	public CloudConnectCatalog getCatalog() {
		return catalog;
	}
	
	public void setCatalog(CloudConnectCatalog catalog) {
		this.catalog = catalog;
	}
}
