/*
 * Holds the set of license bindings for a library license import in the inherited context data
 * under one key; validate always returns OK.
 */
package com.privavik.pulse.tools.delivery.admin.contexts.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.license.LicenseBinding;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryLicenseImportContext;

import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class LibraryLicenseImportContextImpl extends TypedContext 
        implements LibraryLicenseImportContext {

    private final String LICENSE_BINDING = "license-binding";
    
    public IStatus validate() {
        return Status.OK_STATUS;
    }

    @SuppressWarnings("unchecked")
    public void setLicenseBindings(Set<LicenseBinding> licenseBindings) {
        data.setData(LICENSE_BINDING, licenseBindings);
    }

    @SuppressWarnings("unchecked")
    public Set<LicenseBinding> getLicenseBindings() {
        // Unchecked cast: only the Set type is checked at run time, so an element that is not a
        // LicenseBinding fails where it is used.
        return (Set<LicenseBinding>)data.getData(LICENSE_BINDING);
    }
}
