/*
 * Chooses the install option for an already installed package by always jumping to the
 * "up-to-date" target. The "upgradeable" target declared next to it is never selected by this
 * code, and no context is read or written while the step runs.
 */
package com.privavik.pulse.installer.processor.offline.delivery.jetbrains;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.annotation.ProcessorOn;
import com.privavik.pulse.installer.context.base.IProfileP2Context;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageInstallationFolderContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * This processor decides which install option applies to an existing JetBrains package and
 * always jumps to the "up-to-date" location.
 */
@ProcessorOn(required={"up-to-date","upgradeable"})
@ContextConsumer( {IDeliveryPackageInstallationFolderContext.class, IDeliveryPackageMetaContext.class })
@ContextProvider( { IProfileP2Context.class })
public class DeliveryCheckAvailableJetBrainsInstallOptionsProcessor extends ProcessorWithFatalErrorHandling
{

    // Leaves errorContext unchanged and returns false.
    @Override
    protected boolean describeError( IStatus status, IUnexpectedErrorContext errorContext )
    {
        return false;
    }

    // Ignores the monitor and the consumed contexts, so the outcome does not depend on the
    // installation folder or the package metadata.
    @Override
    protected SequenceResult runWithErrorHandling( IProgressMonitor monitor ) throws Exception
    {
        return createJumpResult( "up-to-date");
    }

}
