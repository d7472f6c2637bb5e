package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.delegation.PrincipalDeliveryPackages;
import com.privavik.pulse.common.delivery.model.delegation.PrincipalPackage;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.delegation.PrincipalPackageChangesRequest;
import com.privavik.pulse.common.delivery.ws.delegation.PrincipalPackageChangesResponse;

import java.util.ArrayList;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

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
		synchronized (store) {
			if (target == null || target.getId() == null || store.read(PromotionService.PACKAGES + target.getId(), "package.xml", null) == null) { //$NON-NLS-1$
				response.setStatus(new Status(IStatus.ERROR, AdminLoginHandler.PLUGIN_ID, "Unknown package " + (target == null ? null : target.getId()))); //$NON-NLS-1$
				return response;
			}
			PrincipalDeliveryPackages principals = store.readObject(PRINCIPALS, PrincipalDeliveryPackages.class);
			if (principals == null)
				principals = new PrincipalDeliveryPackages();
			if (principals.getPrincipalPackages() == null)
				principals.setPrincipalPackages(new ArrayList<PrincipalPackage>());
			principals.getPrincipalPackages().removeIf(principal -> target.getId().equals(principal.getId()));
			if (!request.isConvertToStandalone()) {
				if (target.getDelegationPolicy() == null || target.getDelegationPolicy().getId() == null) {
					response.setStatus(new Status(IStatus.ERROR, AdminLoginHandler.PLUGIN_ID, "A principal package needs a delegation policy")); //$NON-NLS-1$
					return response;
				}
				principals.getPrincipalPackages().add(target);
			}
			store.writeObject(PRINCIPALS, principals);
		}
		MetaStore.publishSync(null);
		response.setStatus(Status.OK_STATUS);
		return response;
	}
}
