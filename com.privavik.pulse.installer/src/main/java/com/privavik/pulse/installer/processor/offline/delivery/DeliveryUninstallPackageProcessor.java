/*
 * Removes an installed delivery package. The steps run in order: a plan that removes all units of
 * its profile is performed by the p2 engine, then the shortcuts, the profile, the agent and the
 * registry entry go. The install folder recorded by the install processor is deleted last.
 * Progress is split 10 for planning, 70 for the engine and 20 for deletion. An exception from
 * planning or the engine stops the run before the shortcuts, profile, registry entry or folder are
 * touched, and goes to fatal-error handling.
 */
package com.privavik.pulse.installer.processor.offline.delivery;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.common.shortcut.ShortcutServices;
import com.privavik.pulse.client.delivery.platform.shortcut.ShortcutDefinition;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageInstallationFolderContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageP2AgentContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.runtime.DeliveryCenterRegistry;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.engine.Engine;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.PhaseSetFactory;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.QueryUtil;

/**
 * Uninstalls an installed delivery package: every unit of its profile is removed (the touchpoints
 * undo what installing did), then its shortcuts, its profile, its recorded installation folder
 * and the folder itself go.
 */
@SuppressWarnings("restriction")
@ContextConsumer({ IDeliveryPackageP2AgentContext.class, IProfileP2Context.class, IDeliveryPackageMetaContext.class,
		IDeliveryPackageInstallationFolderContext.class })
public class DeliveryUninstallPackageProcessor extends ProcessorWithFatalErrorHandling {

	@Override
	public int getTotalWork() {
		// Matches the monitor size used in runWithErrorHandling.
		return 100;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		SubMonitor sub = SubMonitor.convert(monitor, 100);
		IProvisioningAgent agent = getContextProvider().getContext(IDeliveryPackageP2AgentContext.class).getAgent();
		IProfile profile = getContextProvider().getContext(IProfileP2Context.class).getProfile();
		String guid = getContextProvider().getContext(IDeliveryPackageMetaContext.class).getPackage().getGUID();
		// This folder was set by AbstractDeliveryP2EngineInstall at install time.
		File folder = getContextProvider().getContext(IDeliveryPackageInstallationFolderContext.class).getFolder();

		IPlanner planner = (IPlanner) agent.getService(IPlanner.SERVICE_NAME);
		IProfileChangeRequest request = planner.createChangeRequest(profile);
		// Every installable unit found in the profile is queued for removal, so the plan empties
		// the profile.
		request.removeAll(profile.query(QueryUtil.createIUAnyQuery(), null).toUnmodifiableSet());
		ProvisioningContext context = new ProvisioningContext(agent);
		// Empty repository lists keep the planner to what the profile already holds; a removal
		// downloads nothing.
		context.setMetadataRepositories(new URI[0]);
		context.setArtifactRepositories(new URI[0]);
		IProvisioningPlan plan = planner.getProvisioningPlan(request, context, sub.newChild(10));
		// A failing or cancelled plan is thrown before the engine runs.
		if (plan.getStatus().matches(IStatus.ERROR | IStatus.CANCEL)) {
			throw new CoreException(plan.getStatus());
		}
		// The engine runs the plan's phases, so the touchpoints undo what installing did.
		IStatus status = new Engine(agent).perform(plan, PhaseSetFactory.createDefaultPhaseSet(), sub.newChild(70));
		if (status.matches(IStatus.ERROR | IStatus.CANCEL)) {
			throw new CoreException(status);
		}
		// A failure to remove the shortcuts is only logged and the uninstall goes on.
		try {
			ShortcutServices.getDefault().syncShortcuts(guid, Collections.<ShortcutDefinition> emptyList(), null);
		} catch (Exception e) {
			InstallLog.io().log(Level.WARNING, "Unable to remove the shortcuts of " + guid, e);
		}
		((IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME)).removeProfile(guid);
		// The agent is stopped only after its registry service has removed the profile; it is not
		// used again below.
		agent.stop();
		DeliveryCenterRegistry.getInstance().removeGuid(guid);
		// Folder deletion comes after every p2 and registry step has finished with this
		// installation.
		PlatformServices.getInstance().deleteAll(folder, sub.newChild(20));
		return SequenceResult.createNext();
	}

	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext errorContext) {
		return false;
	}
}
