/*
 * Holds the blueprint, provisioning context, login response and catalog used while resolving a
 * blueprint during an offline update. getBlueprintOperands rebuilds the provisioning context
 * through P2Bridge, then queries the blueprint's profile and requests its required capabilities.
 */
package com.privavik.pulse2.client.common.p2;

import com.privavik.pulse2.client.common.launcher.LoginResponse;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.query.QueryUtil;

/**
 * Class resolves blueprint during the update
 * 
 */
public class OfflineUpdateResolveBlueprintDelegate {

	private ProvisioningContext context;
	private LoginResponse loginResponse;
	private ClientBlueprint blueprint;
	private ClientCatalog catalog;

	public OfflineUpdateResolveBlueprintDelegate(ClientBlueprint blueprint,
			ProvisioningContext context, LoginResponse loginResponse,
			ClientCatalog catalog) {
			this.context = context;
			this.loginResponse = loginResponse;
			this.blueprint = blueprint;
			this.catalog = catalog;
	}

	public Operand[] getBlueprintOperands(IProgressMonitor monitor) {
		try {
			// The stored context is replaced here, so getContext returns the rebuilt context after
			// this call; if the build throws, the constructor's context is kept.
			context = P2Bridge.getProvisioningContext(
					loginResponse.getUser(), blueprint, monitor);
			blueprint.getProfile().query(QueryUtil.createIUAnyQuery(), monitor );
			P2Bridge.getRequiredCapabilities( blueprint );
		} catch (Exception e) {
			// Any exception is logged at SEVERE together with the blueprint and is not rethrown,
			// so callers see no failure.
			Logger log = Logger.getLogger(getClass().getName());
			log.log(Level.SEVERE, "Could not provision the blueprint: " + //$NON-NLS-1$
							blueprint, e);
		}
		return null;
	}

	public ClientCatalog getCatalog() {
		return catalog;
	}

	public ClientBlueprint getBlueprint() {
		return blueprint;
	}

	public LoginResponse getLoginResponse() {
		return loginResponse;
	}

	public ProvisioningContext getContext() {
		return context;
	}
}
