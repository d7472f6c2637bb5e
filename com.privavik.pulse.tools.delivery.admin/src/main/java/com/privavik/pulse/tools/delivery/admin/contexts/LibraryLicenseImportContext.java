package com.privavik.pulse.tools.delivery.admin.contexts;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.installer.license.LicenseBinding;

import java.util.Set;

/**
 * Carries the set of license bindings for a library import.
 */
public interface LibraryLicenseImportContext extends ITypedContext {
	/**
	 * @param licenseBindings the licenseBindings to set
	 */
	void setLicenseBindings(Set<LicenseBinding> licenseBindings);

	/**
	 * @return the licenseBindings
	 */
	Set<LicenseBinding> getLicenseBindings();
}
