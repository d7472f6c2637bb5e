/*
 * Treats the check for another running installation as passed: runWithErrorHandling returns the
 * next-step result unconditionally, so this step itself never asks for the
 * "another-installer-running" branch it declares as required. The inner branch class holds no
 * state of its own and hands out the enclosing processor's context provider, so any steps on that
 * branch see the same contexts as this processor.
 */
package com.privavik.pulse.installer.processor.offline.delivery.jetbrains;

import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.annotation.Branches;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.processor.offline.locks.CheckAnotherInstallLockKeys;
import com.privavik.pulse.installer.processor.offline.locks.ICheckAnotherInstallLockContext;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Processor for the "another installer running" check of JetBrains packages. It performs no check
 * and always continues with the next step.
 */
@ConfigurationConsumer(CheckAnotherInstallLockKeys.class)
@ContextConsumer({ IUndoInstallContext.class, ICheckAnotherInstallLockContext.class, IConfigurationContext.class })
@Branches(required = DeliveryCheckAnotherJetBrainsInstallRunning.AnotherInstallRunningBranch.class)
public class DeliveryCheckAnotherJetBrainsInstallRunning extends
        ProcessorWithFatalErrorHandling {

    // Adds nothing to errorContext and returns false, unlike processors that fill in an error
    // description from configuration.
    @Override
    protected boolean describeError( IStatus status,
            IUnexpectedErrorContext errorContext ) {
        return false;
    }

    @Override
    protected SequenceResult runWithErrorHandling( IProgressMonitor monitor )
            throws Exception {
        // as JetBrains requires unique paths, no checking is needed 
        return SequenceResult.createNext();
    }
    
    
    // A non-static inner class, so it can only be created with an enclosing processor instance,
    // and getContextProvider returns that instance's provider.
    @BranchID("another-installer-running")
    class AnotherInstallRunningBranch implements IBranch
    {

        @Override
        public IScopedContextProvider getContextProvider()
        {
            return DeliveryCheckAnotherJetBrainsInstallRunning.this.getContextProvider();
        }

    }        

}
