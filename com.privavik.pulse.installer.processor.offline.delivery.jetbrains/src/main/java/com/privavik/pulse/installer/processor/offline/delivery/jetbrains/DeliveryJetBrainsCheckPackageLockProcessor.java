/*
 * Runs the package lock check for this package type as a pass-through. runWithErrorHandling
 * returns the next-step result without reading the installation folder or package metadata it
 * declares as consumed, and it never requests the "package-locked" branch. The Locked branch is
 * still declared as required and shares the processor's context provider.
 */
package com.privavik.pulse.installer.processor.offline.delivery.jetbrains;

import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.annotation.Branches;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageInstallationFolderContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.processor.offline.locks.CheckProfileLockKeys;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

@ContextConsumer({ IDeliveryPackageInstallationFolderContext.class, IDeliveryPackageMetaContext.class })
@Branches(required = DeliveryJetBrainsCheckPackageLockProcessor.Locked.class)
@ConfigurationConsumer(CheckProfileLockKeys.class)
public class DeliveryJetBrainsCheckPackageLockProcessor extends ProcessorWithFatalErrorHandling
{
    private static final String INSTALL_DIRECTORY_PROP = "com.privavik.pulse.profile.install.directory"; //$NON-NLS-1$

    // Returns false without touching errorContext.
    @Override
    protected boolean describeError( IStatus status, IUnexpectedErrorContext errorContext )
    {
        return false;
    }

    @Override
    protected SequenceResult runWithErrorHandling( IProgressMonitor monitor ) throws Exception
    {
        // the package is always treated as not locked
        return SequenceResult.createNext();
    }
    
    // A non-static inner branch whose getContextProvider delegates to the enclosing processor, so
    // steps on this branch work against the same scoped contexts.
    @BranchID("package-locked")
    public final class Locked implements IBranch
    {

        @Override
        public IScopedContextProvider getContextProvider()
        {
            return DeliveryJetBrainsCheckPackageLockProcessor.this.getContextProvider();
        }

    }    

}
