/*
 * Creates the contributors anew on each call, one per configuration element of the extension
 * point, in the order the registry gives them, and returns them in a new list the caller owns.
 */
package com.privavik.pulse.common.delivery.installer;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

/**
 * The build contributors registered under {@link IBuildContributor#EXTENSION_POINT}; none when no
 * extension registry runs.
 */
public final class BuildContributors {

	private BuildContributors() {
	}

	public static List<IBuildContributor> getContributors() {
		List<IBuildContributor> result = new ArrayList<IBuildContributor>();
		IExtensionRegistry registry = RegistryFactory.getRegistry();
		if (registry == null)
			return result;
		for (IConfigurationElement element : registry.getConfigurationElementsFor(IBuildContributor.EXTENSION_POINT)) {
			try {
				result.add((IBuildContributor) element.createExecutableExtension("class")); //$NON-NLS-1$
			} catch (CoreException e) {
				// A contributor that cannot be created is logged as a warning and skipped, so the
				// rest are still returned.
				DeliveryLog.installer().log(Level.WARNING, "Unable to create build contributor " + element.getAttribute("class"), e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return result;
	}
}
