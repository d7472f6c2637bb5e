/*
 * Decides whether the import sequence needs a license acceptance step. The license bindings are
 * read from LibraryLicenseImportContext; when some exist, control passes to
 * AcceptImportLicensePage through the GUI container, and the page's outcome becomes this module's
 * result. When none exist, the step is passed through with no user interaction.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.license.LicenseBinding;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.configure.LicenseAcceptanceKeys;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryLicenseImportContext;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;

import java.util.Set;

@CloseWithoutCancel
@ContainerConsumer( IGUIContainer.class )
@ContextConsumer({ IConfigurationContext.class, IImagesContext.class, IShellBrandingContext.class, LibraryVersionImportContext.class, LibraryLicenseImportContext.class })
@ConfigurationConsumer( LicenseAcceptanceKeys.class )
public class AcceptImportLicenseModule extends Module {
    // With no bindings (null or empty) the license page is skipped and the sequence moves on.
    // Otherwise the page is shown and this call blocks until the page produces a result.
    public SequenceResult run(RunDirection runDir) {
        LibraryLicenseImportContext licenseContext = getContextProvider().getContext(LibraryLicenseImportContext.class);
        Set<LicenseBinding> bindings = licenseContext.getLicenseBindings();
        // A null set, such as the one left after the license page's back action clears the
        // bindings, is treated the same as an empty one.
        if( bindings == null || bindings.isEmpty() ) {
            return SequenceResult.createNext();
        } else {
            // The page is shown only in this branch, which is what lets it read the bindings
            // without a null check while it builds its body.
            IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);
            container.showPage(new AcceptImportLicensePage());
            // The value returned here is the container's result, passed back to the sequence
            // unchanged.
            return container.waitForModule();
        }
    }

}
