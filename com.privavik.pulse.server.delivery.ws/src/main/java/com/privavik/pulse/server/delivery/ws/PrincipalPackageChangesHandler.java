/*
 * Under the meta store's lock, reads the principal-package list, drops any entry with the target's
 * id, adds the target back unless converting to standalone, and writes the list, then publishes a
 * sync. It first checks that the package exists.
 */
package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.delegation.PrincipalDeliveryPackages;
import com.privavik.pulse.common.delivery.model.delegation.PrincipalPackage;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.delegation.PrincipalPackageChangesRequest;
import com.privavik.pulse.common.delivery.ws.delegation.PrincipalPackageChangesResponse;

import java.util.ArrayList;
import java.util.Map;

/**
 * Marks a package as principal with its delegation policy, or makes it standalone again
 * (/delegation/principal, convert-to-standalone), in "delegation/principal-delivery-packages.xml";
 * every console syncs.
 */
class PrincipalPackageChangesHandler implements IWebServiceHandler<PrincipalPackageChangesRequest> {

	static final String PRINCIPALS = "delegation/principal-delivery-packages.xml"; //$NON-NLS-1$

	public IDeliveryWebServiceResponse handle(PrincipalPackageChangesRequest request, Map<String, byte[]> streams) throws Exception {
		PrincipalPackageChangesResponse response = new PrincipalPackageChangesResponse();
		PrincipalPackage target = request.getTarget();
		MetaStore store = MetaStore.getInstance();
		// Holding the store's monitor from read to write keeps two concurrent calls from each
		// editing the old list and one overwriting the other's change.
		synchronized (store) {
			if (target == null || target.getId() == null || store.read(MetaAreaObjects.PACKAGES + "/" + target.getId(), MetaAreaObjects.PACKAGE, null) == null) //$NON-NLS-1$
				return MetaAreaObjects.error(response, 0, "Unknown package " + (target == null ? null : target.getId())); //$NON-NLS-1$
			PrincipalDeliveryPackages principals = store.readObject(PRINCIPALS, PrincipalDeliveryPackages.class);
			if (principals == null)
				principals = new PrincipalDeliveryPackages();
			if (principals.getPrincipalPackages() == null)
				principals.setPrincipalPackages(new ArrayList<PrincipalPackage>());
			// Removing first makes re-marking a package replace its entry rather than duplicate
			// it; when converting to standalone, this removal is the whole change.
			principals.getPrincipalPackages().removeIf(principal -> target.getId().equals(principal.getId()));
			if (!request.isConvertToStandalone()) {
				// Returning here skips the write, so the stored file keeps the entry removed
				// above.
				if (target.getDelegationPolicy() == null || target.getDelegationPolicy().getId() == null)
					return MetaAreaObjects.error(response, 0, "A principal package needs a delegation policy"); //$NON-NLS-1$
				principals.getPrincipalPackages().add(target);
			}
			store.writeObject(PRINCIPALS, principals);
		}
		// The sync goes out only after the write, outside the lock.
		MetaStore.publishSync(null);
		return MetaAreaObjects.ok(response);
	}
}
