package com.privavik.pulse2.client.common.eclipseaccess;

import java.net.URI;
import java.util.Set;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IInstallableUnitFragment;
import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.p2.metadata.expression.IFilterExpression;
import org.eclipse.equinox.p2.metadata.expression.IMatchExpression;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.MatchQuery;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * The p2 agent of the client (the running one, from the framework's agent provider) and the
 * services around it.
 */
public class P2Provider {

	private static IProvisioningAgent agent;

	public static synchronized void initialize() {
		getAgent();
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
				if (ref == null)
					throw new IllegalStateException("p2 runs only in a running framework"); //$NON-NLS-1$
				agent = context.getService(ref).createAgent(null);
			} catch (ProvisionException e) {
				throw new IllegalStateException("Could not start p2", e); //$NON-NLS-1$
			}
		}
		return agent;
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

	/**
	 * An OSGi service by the name of its class, for classes this bundle cannot see.
	 */
	public static Object service(String className) {
		BundleContext context = getContext();
		ServiceReference<?> ref = context == null ? null : context.getServiceReference(className);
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
