package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.cloud.catalog.CloudConnectCatalog;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.marketplace.MarketplaceCatalog;
import com.privavik.pulse.common.delivery.model.marketplace.MarketplaceCatalogSoftware;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftware;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.cloud.catalog.CloudConnectCatalogRequest;
import com.privavik.pulse.common.delivery.ws.cloud.catalog.CloudConnectCatalogResponse;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwareSetMode;

import java.io.IOException;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Answers connect/software/catalog with the ids of the software on offer: without a marketplace,
 * the software that the installed packs expose (their latest versions) and the library software
 * of the meta area; with one, that marketplace's catalog (the software of its set, or with
 * EXCLUDE_ITEMS_IN_SET all but those). A marketplace id that names none fails the request (the
 * reply carries no status).
 */
class CloudConnectCatalogHandler implements IWebServiceHandler<CloudConnectCatalogRequest> {

	public IDeliveryWebServiceResponse handle(CloudConnectCatalogRequest request, Map<String, byte[]> streams) throws Exception {
		SortedSet<IDValue> software = getAllSoftware();
		if (request.getMarketplaceId() != null) {
			Marketplace marketplace = MetaAreaObjects.isId(request.getMarketplaceId())
					? MetaAreaObjects.read(MetaAreaObjects.MARKETPLACES + "/" + request.getMarketplaceId(), "marketplace.xml", Marketplace.class) //$NON-NLS-1$ //$NON-NLS-2$
					: null;
			if (marketplace == null)
				throw new IllegalArgumentException("No marketplace " + request.getMarketplaceId()); //$NON-NLS-1$
			MarketplaceCatalog catalog = marketplace.getCatalog();
			SortedSet<IDValue> set = new TreeSet<IDValue>();
			if (catalog != null && catalog.getSoftwareForInclusionMode() != null) {
				for (MarketplaceCatalogSoftware listed : catalog.getSoftwareForInclusionMode())
					set.add(new IDValue(listed.getId()));
			}
			if (catalog != null && catalog.getMode() == SecureCatalogSoftwareSetMode.EXCLUDE_ITEMS_IN_SET)
				software.removeAll(set);
			else
				software = set;
		}
		CloudConnectCatalog catalog = new CloudConnectCatalog();
		catalog.setSoftware(software);
		CloudConnectCatalogResponse response = new CloudConnectCatalogResponse();
		response.setCatalog(catalog);
		return response;
	}

	private static SortedSet<IDValue> getAllSoftware() throws IOException {
		SortedSet<IDValue> software = new TreeSet<IDValue>();
		for (SoftwarePack pack : MetaAreaObjects.list(MetaAreaObjects.PACKS, MetaAreaObjects.PACK, SoftwarePack.class).values()) {
			for (ExposedSoftware exposed : pack.getAllExposedSoftware())
				software.add(new IDValue(exposed.getSoftwareId()));
		}
		for (String id : MetaAreaObjects.list("metavc/library-software", "third-party-library-software.xml", ThirdPartyLibrarySoftware.class).keySet()) //$NON-NLS-1$ //$NON-NLS-2$
			software.add(new IDValue(id));
		return software;
	}
}
