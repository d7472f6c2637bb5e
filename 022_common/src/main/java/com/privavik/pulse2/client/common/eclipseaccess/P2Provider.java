package com.privavik.pulse2.client.common.eclipseaccess;

import com.privavik.pulse2.client.common.PulseClientPaths;

import java.io.File;
import java.net.URI;
import java.util.Set;

import org.eclipse.equinox.internal.p2.artifact.repository.ArtifactRepositoryManager;
import org.eclipse.equinox.internal.p2.core.AgentLocation;
import org.eclipse.equinox.internal.p2.core.ProvisioningAgent;
import org.eclipse.equinox.internal.p2.core.ProvisioningEventBus;
import org.eclipse.equinox.internal.p2.director.SimplePlanner;
import org.eclipse.equinox.internal.p2.engine.Engine;
import org.eclipse.equinox.internal.p2.engine.SimpleProfileRegistry;
import org.eclipse.equinox.internal.p2.metadata.repository.MetadataRepositoryManager;
import org.eclipse.equinox.internal.p2.repository.Transport;
import org.eclipse.equinox.internal.provisional.p2.core.eventbus.IProvisioningEventBus;
import org.eclipse.equinox.p2.core.IAgentLocation;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IInstallableUnitFragment;
import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.p2.metadata.expression.IFilterExpression;
import org.eclipse.equinox.p2.metadata.expression.IMatchExpression;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.MatchQuery;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * The p2 agent of the client and the services around it. In a running framework the agent is the
 * running one; outside a framework a standalone agent is made over the p2 data area (the system
 * property eclipse.p2.data.area, else p2 in the client's base folder) with a profile registry,
 * engine, planner, repository managers and a transport of its own.
 */
public class P2Provider {

	private static IProvisioningAgent agent;

	public static synchronized void initialize() {
		getAgent();
	}

	/**
	 * Uses the given agent from now on; null makes the next call create one again.
	 */
	public static synchronized void setAgent(IProvisioningAgent newAgent) {
		agent = newAgent;
	}

	private static BundleContext getContext() {
		Bundle bundle = FrameworkUtil.getBundle(P2Provider.class);
		return bundle == null ? null : bundle.getBundleContext();
	}

	public static synchronized IProvisioningAgent getAgent() {
		if (agent == null) {
			try {
				BundleContext context = getContext();
				ServiceReference<IProvisioningAgentProvider> ref = context == null ? null : context.getServiceReference(IProvisioningAgentProvider.class);
				agent = ref != null ? context.getService(ref).createAgent(null) : createStandaloneAgent(getDataArea());
			} catch (ProvisionException e) {
				throw new IllegalStateException("Could not start p2", e); //$NON-NLS-1$
			}
		}
		return agent;
	}

	private static URI getDataArea() {
		String area = System.getProperty("eclipse.p2.data.area"); //$NON-NLS-1$
		return area != null ? new File(area).toURI() : new File(PulseClientPaths.getInstance().getBaseDirectory(), "p2").toURI(); //$NON-NLS-1$
	}

	/**
	 * An agent with the core p2 services, for use without an OSGi framework.
	 */
	public static IProvisioningAgent createStandaloneAgent(URI dataArea) {
		ProvisioningAgent a = new ProvisioningAgent();
		a.setLocation(dataArea);
		AgentLocation location = new AgentLocation(dataArea);
		a.registerService(IAgentLocation.SERVICE_NAME, location);
		ProvisioningEventBus bus = new ProvisioningEventBus();
		a.registerService(IProvisioningEventBus.SERVICE_NAME, bus);
		a.registerService(Transport.SERVICE_NAME, new StreamTransport());
		a.registerService(IMetadataRepositoryManager.SERVICE_NAME, new MetadataRepositoryManager(a));
		a.registerService(IArtifactRepositoryManager.SERVICE_NAME, new ArtifactRepositoryManager(a));
		a.registerService(IProfileRegistry.SERVICE_NAME, new SimpleProfileRegistry(a, SimpleProfileRegistry.getDefaultRegistryDirectory(location)));
		a.registerService(IEngine.SERVICE_NAME, new Engine(a));
		a.registerService(IPlanner.SERVICE_NAME, new SimplePlanner(a));
		return a;
	}

	/**
	 * A p2 service of the agent, else an OSGi service of that type, else null.
	 */
	public static <T> T service(Class<T> type) {
		String name = type.getName();
		try {
			name = (String) type.getField("SERVICE_NAME").get(null); //$NON-NLS-1$
		} catch (ReflectiveOperationException e) {
			// no service name of its own: the class name serves
		}
		Object service = getAgent().getService(name);
		if (type.isInstance(service))
			return type.cast(service);
		BundleContext context = getContext();
		ServiceReference<T> ref = context == null ? null : context.getServiceReference(type);
		return ref == null ? null : context.getService(ref);
	}

	public static ProvisioningContext createProvisioningContext(URI[] repositories) {
		ProvisioningContext context = new ProvisioningContext(getAgent());
		context.setMetadataRepositories(repositories);
		context.setArtifactRepositories(repositories);
		return context;
	}

	public static IQuery<IInstallableUnit> createSimpleIUQuery() {
		return QueryUtil.createIUAnyQuery();
	}

	public static IQuery<IInstallableUnit> createSimpleIUFragmentQuery() {
		return new MatchQuery<IInstallableUnit>() {
			@Override
			public boolean isMatch(IInstallableUnit candidate) {
				return candidate instanceof IInstallableUnitFragment;
			}
		};
	}

	/**
	 * Units that are target configurations (see PulseUtil.isTargetCfgName).
	 */
	public static IQuery<IInstallableUnit> createTargetCfgQuery() {
		return new MatchQuery<IInstallableUnit>() {
			@Override
			public boolean isMatch(IInstallableUnit candidate) {
				return com.privavik.pulse2.client.common.internal.PulseUtil.isTargetCfgName(candidate.getId());
			}
		};
	}

	public static AnyRequirementQuery createIUsForRequirementsQuery(Set<IRequiredCapability> requirements) {
		return new AnyRequirementQuery(requirements);
	}

	/**
	 * @return the LDAP filter a filter expression was made from, or null for none
	 */
	public static String getLDAPString(IMatchExpression<IInstallableUnit> filter) {
		if (filter == null)
			return null;
		Object[] parameters = filter.getParameters();
		if (parameters.length > 0 && parameters[0] instanceof IFilterExpression)
			return parameters[0].toString();
		return filter.toString();
	}
}
