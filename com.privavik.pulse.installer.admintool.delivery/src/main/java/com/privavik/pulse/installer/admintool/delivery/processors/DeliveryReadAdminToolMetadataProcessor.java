/*
 * Copies the configured admin-tool ID and qualifier into the admin-tool context and publishes the
 * configured license text as the only applicable license. The existing-installation check later
 * reads the ID and qualifier from that context to build its registry key.
 */
package com.privavik.pulse.installer.admintool.delivery.processors;

import com.privavik.pulse.installer.admintool.delivery.contexts.IDeliveryAdminToolContext;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IApplicableLicensesContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.license.License;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;

import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;

@ContextProvider({ IApplicableLicensesContext.class, IDeliveryAdminToolContext.class })
@ConfigurationConsumer(DeliveryAdminToolKeys.class)
@ContextConsumer(IConfigurationContext.class)
public class DeliveryReadAdminToolMetadataProcessor extends Processor {

	@Override
	public SequenceResult run(IProgressMonitor monitor) {
		IConfigurationContext config = getContextProvider().getContext(IConfigurationContext.class);
		getContextProvider().getContext(IDeliveryAdminToolContext.class).setAdminToolID(
				config.get(DeliveryAdminToolKeys.ADMIN_TOOL_ID));
		// The qualifier key is optional and may be null, which the existing-installation check
		// treats the same as empty.
		getContextProvider().getContext(IDeliveryAdminToolContext.class).setToolIDQualifier(
				config.get(DeliveryAdminToolKeys.ADMIN_TOOL_ID_QUALIFIER));
		License license = new License();
		license.setText((String) config.get(DeliveryAdminToolKeys.LICENSE));		
		// Collections.singleton gives an immutable one-element set, so this license becomes the
		// only applicable license.
		getContextProvider().getContext(IApplicableLicensesContext.class).setApplicableLicenses(Collections.singleton(license));
		return SequenceResult.createNext();
	}

}
