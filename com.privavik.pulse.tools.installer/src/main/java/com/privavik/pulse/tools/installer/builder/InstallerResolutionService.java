/*
 * Fills the shared CommonContent for the installer build. resolveInstallerPlan loads the
 * installers site and picks its root unit, then plans that unit once per environment against a
 * temporary profile. It stores the merged operands, the provisioning context and a
 * multi-architecture flag in the content. Failures are recorded in the request's result rather
 * than thrown, and callers check that result after the call.
 */
package com.privavik.pulse.tools.installer.builder;

import com.privavik.pulse.tools.installer.model.BuildRequest;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

/**
 * Resolves the installer itself: the latest base group IU of the installers site, planned for
 * each installer environment. The operands of all environments are merged into one plan that
 * the builder provisions into the installer directory.
 */
@SuppressWarnings("restriction")
public class InstallerResolutionService extends AbstractResolutionService {

	public static final String INSTALLER_ROOT_IU = "com.privavik.pulse.installer.base.group";

	/**
	 * Replaced by a one-element array holding the installers site as soon as resolveInstallerPlan
	 * starts.
	 */
	private URI[] baseURIs = new URI[0];

	public InstallerResolutionService(BuildRequest request, AbstractInstallerBuilder.CommonContent content) {
		super(request, content);
	}

	/**
	 * The repositories the installer is resolved from; empty until the plan is resolved.
	 */
	public URI[] getBaseURIs() {
		return baseURIs;
	}

	public void resolveInstallerPlan(String[] environments, IProgressMonitor monitor) {
		// One tick for loading the site and one per environment's plan, so two environments give
		// the monitor 3.
		SubMonitor progress = SubMonitor.convert(monitor, 1 + environments.length);
		try {
			baseURIs = new URI[] { getInstallersSrcURI() };
			IMetadataRepositoryManager manager = P2Provider.service(IMetadataRepositoryManager.class);
			// A latest query keeps only the highest version of the root unit, so the first element
			// of a non-empty result is the one planned.
			IQueryResult<IInstallableUnit> roots = manager.loadRepository(baseURIs[0], progress.newChild(1)).query(
					QueryUtil.createLatestQuery(QueryUtil.createIUQuery(INSTALLER_ROOT_IU)), new NullProgressMonitor());
			if (roots.isEmpty()) {
				request.getResult().addError("The installers site [" + baseURIs[0] + "] has no " + INSTALLER_ROOT_IU);
				return;
			}
			IInstallableUnit root = roots.iterator().next();

			// Metadata and artifacts are both restricted to the installers site, so the plans draw
			// on that site alone.
			ProvisioningContext context = new ProvisioningContext(P2Provider.getAgent());
			context.setMetadataRepositories(baseURIs);
			context.setArtifactRepositories(baseURIs);
			IPlanner planner = P2Provider.service(IPlanner.class);
			IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
			// one operand per unit, whatever environments need it
			Map<IInstallableUnit, Operand> operands = new LinkedHashMap<IInstallableUnit, Operand>();
			for (String environment : environments) {
				// Each environment gets its own throwaway profile in the installer directory; the
				// finally block removes it whether planning succeeds, returns early or throws.
				IProfile profile = createTemporaryProfile(content.installerTargetDirectory, environment);
				try {
					IProfileChangeRequest change = planner.createChangeRequest(profile);
					change.add(root);
					IProvisioningPlan plan = planner.getProvisioningPlan(change, context, progress.newChild(1));
					// Warnings are kept in the result and planning goes on; only an error status
					// stops the method, before any content field is written.
					if (!plan.getStatus().isOK()) {
						request.getResult().add(plan.getStatus());
						if (plan.getStatus().matches(org.eclipse.core.runtime.IStatus.ERROR))
							return;
					}
					for (Operand operand : ((ProvisioningPlan) plan).getOperands()) {
						// Only operands that add or replace a unit have a non-null second, so
						// removals are skipped. If one plan yields a,b and another b,c, the map
						// holds a,b,c in first-seen order, with b's operand taken from the later
						// plan.
						if (operand instanceof InstallableUnitOperand && ((InstallableUnitOperand) operand).second() != null)
							operands.put(((InstallableUnitOperand) operand).second(), operand);
					}
				} finally {
					registry.removeProfile(profile.getProfileId());
				}
			}
			List<Operand> all = new ArrayList<Operand>(operands.values());
			content.installerOperands = all.toArray(new Operand[all.size()]);
			content.installerProvContext = context;
			// The verify builder passes one environment, so this is false there.
			content.installerMultipleArchitectures = environments.length > 1;
		} catch (Exception e) {
			request.getResult().addError("Unable to resolve the installer", e);
		}
	}
}
