package com.privavik.pulse.installer.processor.offline.delivery.jetbrains;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.annotation.ProcessorOn;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageInstallationFolderContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.runtime.DeliveryCenterRegistry;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * This processor checks whether the package is already installed and then either
 * proceeds with the next step or jumps to the "not-installed" sequence. The logic here is very
 * simple - the DeliveryCenterRegistry instance remembers the installation path of
 * existing installations.
 * 
 * As a side effect, when an installation is detected, this processor sets the context
 * reference for IDeliveryPackageInstallationFolderContext.
 */
@ProcessorOn(required="not-installed" )
@ContextConsumer({IDeliveryPackageMetaContext.class})
@ContextProvider({IDeliveryPackageInstallationFolderContext.class, IDeliveryPackageInstallationFolderContext.class})
public class DeliveryCheckExistingJetBrainsPackageInstallProcessor extends ProcessorWithFatalErrorHandling
{

    @Override
    protected boolean describeError( IStatus status, IUnexpectedErrorContext errorContext )
    {
        return false;
    }

    @Override
    protected SequenceResult runWithErrorHandling( IProgressMonitor monitor ) throws Exception
    {
        // The package meta context has to be provided before this step, because its GUID is the
        // registry key.
        BundledDeliveryPackage bdp = getContextProvider().getContext(
                IDeliveryPackageMetaContext.class ).getPackage();
        File installPath = DeliveryCenterRegistry.getInstance().getInstallationPath( bdp.getGUID() ); 
        // A recorded path that no longer exists, or that is now a plain file, counts as not
        // installed.
        if ( installPath == null || !installPath.isDirectory() ) {
            return createJumpResult( "not-installed" ); //$NON-NLS-1$
        } else {
            // The folder is set only when an installation is found, so only the next-step path can
            // rely on it.
            getContextProvider().getContext( IDeliveryPackageInstallationFolderContext.class ).setFolder( installPath );
        }
        // Reached only after the folder has been set.
        return SequenceResult.createNext();
    }

}
