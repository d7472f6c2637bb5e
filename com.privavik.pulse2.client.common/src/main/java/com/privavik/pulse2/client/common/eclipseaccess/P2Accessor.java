/*
 * Gives the client access to p2 state that p2 keeps private or package-private, through reflection
 * on declared fields and methods and through casts to p2's implementation classes. The helpers
 * get, set and call underlie most methods; a member that cannot be found becomes an
 * IllegalStateException naming the class and member. The public methods do not depend on each
 * other, and methods that cast expect the p2 implementation class behind an interface, otherwise
 * they throw ClassCastException. The RepositoryStatusHelper methods walk exception cause chains
 * and status trees.
 */
package com.privavik.pulse2.client.common.eclipseaccess;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.frameworkadmin.equinox.EquinoxManipulatorImpl;
import org.eclipse.equinox.internal.p2.artifact.repository.MirrorRequest;
import org.eclipse.equinox.internal.p2.director.ProfileChangeRequest;
import org.eclipse.equinox.internal.p2.director.SimplePlanner;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.internal.p2.repository.AuthenticationFailedException;
import org.eclipse.equinox.internal.p2.repository.helpers.AbstractRepositoryManager;
import org.eclipse.equinox.internal.p2.touchpoint.eclipse.EclipseTouchpoint;
import org.eclipse.equinox.internal.p2.touchpoint.eclipse.LazyManipulator;
import org.eclipse.equinox.internal.p2.update.Configuration;
import org.eclipse.equinox.internal.p2.update.ConfigurationParser;
import org.eclipse.equinox.internal.p2.update.ConfigurationWriter;
import org.eclipse.equinox.internal.provisional.configuratormanipulator.ConfiguratorManipulator;
import org.eclipse.equinox.internal.provisional.frameworkadmin.Manipulator;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Reaches into p2's internal classes where the client needs state that p2 keeps private or
 * package-private. Each method is named after the class and member it reaches.
 */
@SuppressWarnings({ "restriction", "unchecked" })
public class P2Accessor {

	// Looks the field up on owner, not on target's class, so it must be declared exactly there; a
	// field inherited from a superclass needs that superclass passed as owner. Accessibility is
	// set on every call, and nothing is cached.
	private static Object get(Object target, Class<?> owner, String field) {
		try {
			Field f = owner.getDeclaredField(field);
			f.setAccessible(true);
			return f.get(target);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Unsupported p2 version: " + owner.getName() + '.' + field, e); //$NON-NLS-1$
		}
	}

	// Field.set on a target of the wrong type throws IllegalArgumentException, which is not a
	// ReflectiveOperationException and so escapes unwrapped.
	private static void set(Object target, Class<?> owner, String field, Object value) {
		try {
			Field f = owner.getDeclaredField(field);
			f.setAccessible(true);
			f.set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Unsupported p2 version: " + owner.getName() + '.' + field, e); //$NON-NLS-1$
		}
	}

	// Pass a null target for static methods. A missing method surfaces as NoSuchMethodException,
	// thrown as is.
	private static Object call(Object target, Class<?> owner, String method, Class<?>[] types, Object... args) throws Exception {
		Method m = owner.getDeclaredMethod(method, types);
		m.setAccessible(true);
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Unwraps the reflective wrapper so callers see the invoked method's own exception; a
			// cause that is an Error is not an Exception, so the wrapper itself is thrown.
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	// Overwrites the plan's profile field directly; the plan must be a ProvisioningPlan.
	public static void ProvisioningPlan_reparentToProfile(IProvisioningPlan plan, IProfile profile) {
		set(plan, ProvisioningPlan.class, "profile", profile); //$NON-NLS-1$
	}

	public static Operand[] ProvisioningPlan_getOperands(IProvisioningPlan plan) {
		return ((ProvisioningPlan) plan).getOperands();
	}

	public static void ProvisioningPlan_setOperands(IProvisioningPlan plan, List<Operand> operands) {
		// Refills the plan's own list in place rather than assigning a new one, so anything
		// already holding that list sees the new contents; a plan with three operands given a list
		// of two ends up with those two.
		List<Operand> list = (List<Operand>) get(plan, ProvisioningPlan.class, "operands"); //$NON-NLS-1$
		list.clear();
		list.addAll(operands);
	}

	public static IProfileChangeRequest IProfileChangeRequest_new(IProfile profile) {
		return new ProfileChangeRequest(profile);
	}

	public static IProfile IProfileChangeRequest_getProfile(IProfileChangeRequest request) {
		return ((ProfileChangeRequest) request).getProfile();
	}

	/**
	 * The units a planner would choose from: the context's metadata plus the extra units.
	 * @param planner unused: the context holds all that is needed
	 */
	public static IInstallableUnit[] SimplePlanner_gatherAvailableInstallableUnits(SimplePlanner planner, IInstallableUnit[] additionalSource,
			ProvisioningContext context, IProgressMonitor monitor) {
		// The extra units come first, then every unit in the context's metadata; nothing is
		// deduplicated, so a unit present in both appears twice. additionalSource must not be
		// null.
		List<IInstallableUnit> units = new ArrayList<IInstallableUnit>(Arrays.asList(additionalSource));
		units.addAll(context.getMetadata(monitor).query(QueryUtil.createIUAnyQuery(), monitor).toSet());
		return units.toArray(new IInstallableUnit[units.size()]);
	}

	public static URI[] ProvisioningContext_getMetadataRepositories(ProvisioningContext context) {
		// A field never set reads as null; an empty array lets callers loop without a null check.
		URI[] uris = (URI[]) get(context, ProvisioningContext.class, "metadataRepositories"); //$NON-NLS-1$
		return uris == null ? new URI[0] : uris;
	}

	public static URI[] ProvisioningContext_getArtifactRepositories(ProvisioningContext context) {
		URI[] uris = (URI[]) get(context, ProvisioningContext.class, "artifactRepositories"); //$NON-NLS-1$
		return uris == null ? new URI[0] : uris;
	}

	/**
	 * Drops every loaded repository, so the next use loads it again.
	 */
	public static void AbstractRepositoryManager_resetInMemoryRepos(AbstractRepositoryManager<?> manager) {
		manager.flushCache();
		// After flushing, every loaded repository is dropped, not only local ones.
		dropLoaded(manager, false);
	}

	/**
	 * Drops the loaded repositories that are local files.
	 */
	public static void AbstractRepositoryManager_clearLocalInMemoryRepos(AbstractRepositoryManager<?> manager) {
		dropLoaded(manager, true);
	}

	// Each map value is an info object; a null map means no repository is recorded, so there is
	// nothing to drop.
	private static void dropLoaded(AbstractRepositoryManager<?> manager, boolean localOnly) {
		Map<String, Object> infos = (Map<String, Object>) get(manager, AbstractRepositoryManager.class, "repositories"); //$NON-NLS-1$
		if (infos == null)
			return;
		// Iterates while holding the manager's own repositoryLock object; that field is read a
		// second time here, outside any lock.
		synchronized (get(manager, AbstractRepositoryManager.class, "repositoryLock")) { //$NON-NLS-1$
			for (Object info : infos.values()) {
				// Read through info.getClass(), so location and repository must be declared on the
				// exact runtime class of each entry.
				URI location = (URI) get(info, info.getClass(), "location"); //$NON-NLS-1$
				// && binds tighter than ||: everything is cleared when localOnly is false,
				// otherwise only file locations. With localOnly, a file:/repo entry loses its
				// repository while an http entry or a null location keeps it. The entry itself
				// stays in the map.
				if (!localOnly || location != null && "file".equals(location.getScheme())) //$NON-NLS-1$
					set(info, info.getClass(), "repository", null); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Forgets that a repository was not found, so loading it is tried again.
	 */
	public static void AbstractRepositoryManager_clearNotFound(AbstractRepositoryManager<?> manager, URI location) {
		try {
			// Any failure, including an exception thrown by clearNotFound itself, is reported as
			// an unsupported p2 version.
			call(manager, AbstractRepositoryManager.class, "clearNotFound", new Class<?>[] { URI.class }, location); //$NON-NLS-1$
		} catch (Exception e) {
			throw new IllegalStateException("Unsupported p2 version: " + AbstractRepositoryManager.class.getName() + ".clearNotFound", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public static IArtifactRepository MirrorRequest_getTarget(MirrorRequest request) {
		return (IArtifactRepository) get(request, MirrorRequest.class, "target"); //$NON-NLS-1$
	}

	public static IArtifactDescriptor MirrorRequest_getDescriptor(MirrorRequest request) {
		return (IArtifactDescriptor) get(request, MirrorRequest.class, "descriptor"); //$NON-NLS-1$
	}

	/**
	 * @throws AuthenticationFailedException when the exception or a cause is one
	 */
	public static void RepositoryStatusHelper_checkPermissionDenied(Throwable t) throws AuthenticationFailedException {
		// Steps through getCause, except that a CoreException without a cause steps into its
		// status's exception; the first AuthenticationFailedException found is rethrown as the
		// same object, and otherwise the method returns normally.
		for (Throwable c = t; c != null; c = c instanceof CoreException && c.getCause() == null ? ((CoreException) c).getStatus().getException() : c.getCause())
			if (c instanceof AuthenticationFailedException)
				throw (AuthenticationFailedException) c;
	}

	/**
	 * @throws FileNotFoundException when the exception or a cause is one
	 */
	public static void RepositoryStatusHelper_checkFileNotFound(Throwable t, URI location) throws FileNotFoundException {
		// Unlike the check above, this throws a new exception whose message starts with the
		// location followed by the found message.
		for (Throwable c = t; c != null; c = c instanceof CoreException && c.getCause() == null ? ((CoreException) c).getStatus().getException() : c.getCause())
			if (c instanceof FileNotFoundException)
				throw new FileNotFoundException(location + ": " + c.getMessage()); //$NON-NLS-1$
	}

	/**
	 * @return the innermost cause
	 */
	public static Throwable RepositoryStatusHelper_unwind(Throwable t) {
		// Walks getCause until there is no further cause or a cause equal to the current
		// exception.
		while (t.getCause() != null && t.getCause() != t)
			t = t.getCause();
		return t;
	}

	/**
	 * @return the exception a core exception's status carries, unwound, else the core exception
	 */
	public static Throwable RepositoryStatusHelper_unwindCoreException(CoreException e) {
		IStatus status = e.getStatus();
		// While a multi-status carries no exception of its own, descends into its first child
		// only, ignoring siblings; a multi-status whose first child holds an IOException yields
		// that IOException's innermost cause.
		while (status.isMultiStatus() && status.getChildren().length > 0 && status.getException() == null)
			status = status.getChildren()[0];
		Throwable t = status.getException();
		return t == null ? e : RepositoryStatusHelper_unwind(t);
	}

	public static Configuration ConfigurationParser_parse(File file, URL osgiInstallArea) throws Exception {
		// Static method, so the target is null; an exception thrown by parse reaches the caller
		// unchanged.
		return (Configuration) call(null, ConfigurationParser.class, "parse", new Class<?>[] { File.class, URL.class }, file, osgiInstallArea); //$NON-NLS-1$
	}

	public static void ConfigurationWriter_save(Configuration configuration, File location, URL osgiInstallArea) throws Exception {
		call(null, ConfigurationWriter.class, "save", new Class<?>[] { Configuration.class, File.class, URL.class }, configuration, location, osgiInstallArea); //$NON-NLS-1$
	}

	public static LazyManipulator EclipseTouchpoint_getManipulator(IProvisioningAgent agent, IProfile profile) {
		try {
			// Any failure, including a missing method, is wrapped in IllegalStateException.
			return (LazyManipulator) call(null, EclipseTouchpoint.class, "getManipulator", new Class<?>[] { IProvisioningAgent.class, IProfile.class }, //$NON-NLS-1$
					agent, profile);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static Manipulator LazyManipulator_getManipulator(LazyManipulator manipulator) {
		try {
			// loadDelegate is called first so that the manipulator field is read only after the
			// delegate has been loaded.
			call(manipulator, LazyManipulator.class, "loadDelegate", new Class<?>[0]); //$NON-NLS-1$
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return (Manipulator) get(manipulator, LazyManipulator.class, "manipulator"); //$NON-NLS-1$
	}

	public static ConfiguratorManipulator EquinoxManipulatorImpl_getConfiguratorManipulator(EquinoxManipulatorImpl manipulator) {
		// Reads the private field as it stands; nothing is loaded or created here.
		return (ConfiguratorManipulator) get(manipulator, EquinoxManipulatorImpl.class, "configuratorManipulator"); //$NON-NLS-1$
	}

	public static void EquinoxManipulatorImpl_setConfiguratorManipulator(EquinoxManipulatorImpl manipulator, ConfiguratorManipulator configuratorManipulator) {
		set(manipulator, EquinoxManipulatorImpl.class, "configuratorManipulator", configuratorManipulator); //$NON-NLS-1$
	}

	public static void EquinoxManipulatorImpl_setCmTracker(EquinoxManipulatorImpl manipulator, ServiceTracker<?, ?> tracker) {
		set(manipulator, EquinoxManipulatorImpl.class, "cmTracker", tracker); //$NON-NLS-1$
	}
}
