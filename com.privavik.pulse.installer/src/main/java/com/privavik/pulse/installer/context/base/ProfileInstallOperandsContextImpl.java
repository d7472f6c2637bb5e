/*
 * Computes, on the first request, the p2 operands that install the delivery package's latest
 * version into its profile, and caches them in the shared data store. plan reads the agent, the
 * profile and the package from other contexts. It loads the package site as both metadata and
 * artifact repository and builds a change request that adds each software unit of the last version
 * as a root. It also removes other installed versions of the same IDs and turns planning or
 * repository failures into IllegalStateException.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.delivery.DeliveryPackageMetaContextImpl;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageP2AgentContext;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageVersionSoftware;

import java.net.URI;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

/**
 * The operands that bring the package's profile to the package's latest version: unless set,
 * those the planner gives for installing the software of that version (from the package's site),
 * replacing other versions of the same units.
 */
@SuppressWarnings("restriction")
public class ProfileInstallOperandsContextImpl extends TypedContext implements IProfileInstallOperandsContext {

	private static final String OPERANDS = "operands";

	public synchronized Operand[] getOperands() {
		Operand[] operands = (Operand[]) data.getData(OPERANDS);
		if (operands == null) {
			// When planning throws, nothing is stored, so the next call plans again; a value
			// stored by setOperands is returned without planning.
			operands = plan(contexts);
			setOperands(operands);
		}
		return operands;
	}

	public void setOperands(Operand[] operands) {
		data.setData(OPERANDS, operands);
	}

	/**
	 * Plans the package's latest version into its profile; the site's repositories become known
	 * to the agent, where the engine finds the artifacts.
	 */
	static Operand[] plan(IScopedContextProvider contexts) {
		// With ProfileP2ContextImpl behind IProfileP2Context, this call may create and register
		// the profile before planning starts.
		IProvisioningAgent agent = contexts.getContext(IDeliveryPackageP2AgentContext.class).getAgent();
		IProfile profile = contexts.getContext(IProfileP2Context.class).getProfile();
		BundledDeliveryPackage deliveryPackage = contexts.getContext(IDeliveryPackageMetaContext.class).getPackage();
		URI site = DeliveryPackageMetaContextImpl.getSite().toURI();
		try {
			IMetadataRepository repository = ((IMetadataRepositoryManager) agent.getService(IMetadataRepositoryManager.SERVICE_NAME))
					.loadRepository(site, null);
			((IArtifactRepositoryManager) agent.getService(IArtifactRepositoryManager.SERVICE_NAME)).loadRepository(site, null);
			IPlanner planner = (IPlanner) agent.getService(IPlanner.SERVICE_NAME);
			IProfileChangeRequest request = planner.createChangeRequest(profile);
			// The last entry of getVersions is taken as the latest version; an empty list throws
			// IndexOutOfBoundsException here.
			List<BundledDeliveryPackageVersionSoftware> software = deliveryPackage.getVersions()
					.get(deliveryPackage.getVersions().size() - 1).getSoftware();
			for (BundledDeliveryPackageVersionSoftware s : software) {
				IQueryResult<IInstallableUnit> found = repository.query(
						QueryUtil.createIUQuery(s.getId(), Version.create(s.getVersion())), null);
				// Every ID must be on the site at its exact version; one missing unit stops the
				// whole plan.
				if (found.isEmpty()) {
					throw new IllegalStateException("The package's site holds no " + s.getId() + " " + s.getVersion());
				}
				IInstallableUnit unit = found.iterator().next();
				// An installed unit with the same ID but another version is removed: installed 1.0
				// and site 1.1 give a removal of 1.0 and an addition of 1.1.
				for (IInstallableUnit installed : profile.query(QueryUtil.createIUQuery(s.getId()), null)) {
					if (!installed.equals(unit)) {
						request.remove(installed);
					}
				}
				request.add(unit);
				// Marking the unit as a profile root records it as requested, not only pulled in
				// as a dependency.
				request.setInstallableUnitProfileProperty(unit, IProfile.PROP_PROFILE_ROOT_IU, Boolean.TRUE.toString());
			}
			ProvisioningContext context = new ProvisioningContext(agent);
			// Limiting the context to the site keeps the planner from using other repositories the
			// agent knows.
			context.setMetadataRepositories(new URI[] { site });
			context.setArtifactRepositories(new URI[] { site });
			IProvisioningPlan plan = planner.getProvisioningPlan(request, context, null);
			// Warnings and info pass; only an ERROR or CANCEL severity stops planning.
			if (plan.getStatus().matches(IStatus.ERROR | IStatus.CANCEL)) {
				throw new IllegalStateException("Unable to plan " + deliveryPackage.getGUID(), new CoreException(plan.getStatus()));
			}
			// The cast to the internal ProvisioningPlan gives access to the raw operands that the
			// engine runs.
			return ((ProvisioningPlan) plan).getOperands();
		} catch (ProvisionException e) {
			throw new IllegalStateException("Unable to read the package's site " + site, e);
		}
	}
}
