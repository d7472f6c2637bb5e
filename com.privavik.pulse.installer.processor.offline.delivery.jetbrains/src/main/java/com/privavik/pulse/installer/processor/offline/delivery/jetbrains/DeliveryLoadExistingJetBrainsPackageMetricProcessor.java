/*
 * Processor step for publishing the metadata of an already installed package. It asks
 * getDeliveryPackage for a package and, when one is returned, stores it in the existing-metadata
 * context it provides; it then always continues to the next step.
 */
package com.privavik.pulse.installer.processor.offline.delivery.jetbrains;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageExistingMetadata;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

@ContextConsumer({ IDeliveryPackageMetaContext.class })
@ContextProvider({ IDeliveryPackageExistingMetadata.class })
public class DeliveryLoadExistingJetBrainsPackageMetricProcessor extends ProcessorWithFatalErrorHandling
{
	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception
	{
		BundledDeliveryPackage deliveryPackage = getDeliveryPackage();
		
		if (deliveryPackage != null)
		{
			final IDeliveryPackageExistingMetadata deliveryPackageContext = getContextProvider().getContext(IDeliveryPackageExistingMetadata.class);
			deliveryPackageContext.setExistingPackageMetadata(deliveryPackage);
		}

		return SequenceResult.createNext();            
	}

	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext unexpectedErrorContext)
	{
		return false;
	}
	
	// Returns null here, so runWithErrorHandling leaves the existing-metadata context untouched;
	// the method is public and not final, so a subclass can supply a package.
	public BundledDeliveryPackage getDeliveryPackage()
	{
		return null;
	}
}
