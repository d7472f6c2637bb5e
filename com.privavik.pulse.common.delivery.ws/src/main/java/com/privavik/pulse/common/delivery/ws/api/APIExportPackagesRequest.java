/*
 * Asks the WSBUILD service at api/export/packages to export the listed delivery packages, and
 * expects APIExportPackagesResponse back.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "exportPackageRequest")
public class APIExportPackagesRequest extends
		AuthenticatedWebServiceRequest<APIExportPackagesResponse> {

	/**
	 * Sorted, so duplicate ids are dropped and the ids are written in sort order.
	 */
	private SortedSet<String> deliveryPackages;

	public APIExportPackagesRequest() {
		super(APIExportPackagesResponse.class);
	}

	/**
	 * Wraps the ids in one delivery-packages element holding one delivery-package child per id;
	 * with a null set no wrapper is written.
	 */
	@XmlElementWrapper(name = "delivery-packages")
	@XmlElement(name = "delivery-package")
	public SortedSet<String> getDeliveryPackages() {
		return deliveryPackages;
	}

	public void setDeliveryPackages(SortedSet<String> deliveryPackages) {
		this.deliveryPackages = deliveryPackages;
	}

	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSBUILD, "api/export/packages");
	}
}
