/*
 * Ends the admin tool install by showing a result page in the GUI container, taking the
 * container's result for that page, and then running the common processors. The warning context
 * picks which of two page classes is shown. The page result decides whether the processors run at
 * all: a non-null result other than NEXT is handed back unchanged. A JUMP from any processor ends
 * the loop early, is logged as a warning and becomes the module's result.
 */
package com.privavik.pulse.installer.admintool.delivery.modules;

import com.privavik.pulse.installer.admintool.delivery.contexts.IDeliveryAdminToolContext;
import com.privavik.pulse.installer.admintool.delivery.contexts.IDeliveryAdminToolRCPContext;
import com.privavik.pulse.installer.admintool.delivery.processors.DeliveryAdminRCPToolKeys;
import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.container.ui.IContentPage;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerWarningContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.result.InstallSuccessKeys;
import com.privavik.pulse.installer.module.ui.result.InstallSuccessWithWarningsKeys;
import com.privavik.pulse.installer.module.ui.result.InstallSuccessWithWarningsPage;
import com.privavik.pulse.installer.processor.Processor;

import java.util.logging.Level;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Final module. It shows the success page, then runs the common processors once the user moves on.
 */
@CloseWithoutCancel
@ContextConsumer({ IConfigurationContext.class, IImagesContext.class,
		IShellBrandingContext.class, IInstallerWarningContext.class,
		IDeliveryAdminToolContext.class })
@ContextProvider(IDeliveryAdminToolRCPContext.class)
@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer({ InstallSuccessKeys.class,
		InstallSuccessWithWarningsKeys.class, DeliveryAdminRCPToolKeys.class })
public class DevlieryAdminToolRCPInstallSuccessModule extends Module {

	public SequenceResult run(Module.RunDirection direction) {
		IGUIContainer container = getContextProvider()
				.getContainer(IGUIContainer.class);
		SequenceResult result = null;
		IContentPage page = null;
		IInstallerWarningContext warnings = getContextProvider().getContext(
				IInstallerWarningContext.class);
		// Any recorded warning switches to the page variant that lists the warnings.
		if (warnings.hasWarnings()) {
			page = new InstallSuccessWithWarningsPage();
		} else {
			page = new DeliveryAdminToolRCPSuccessPage();
		}
		// The page is shown before waitForModule is called, so the result read next belongs to
		// this page.
		container.showPage(page);
		result = container.waitForModule();
		// if we went forward, continue ...
		if (result != null
				&& result.getType() != SequenceResult.SequenceResultType.NEXT) {
			// Any non-NEXT result, such as a back step, returns here before any processor runs. A
			// null result falls through, so the processors still run.
			return result;
		}
		// Processors run in order. The first JUMP stops the rest and becomes this module's result.
		for (Processor p : (Iterable<Processor>) getCommonProcessors()) {
			// Each processor gets a new NullProgressMonitor, so its progress is not reported
			// anywhere.
			SequenceResult processorResult = p.run(new NullProgressMonitor());
			// processorResult is used without a null check, so every common processor must return
			// a result.
			if (SequenceResult.SequenceResultType.JUMP == processorResult.getType()) {
				InstallLog
						.install()
						.log(Level.WARNING,
								"Received jump from " + p + " skipping the rest of the processors"); //$NON-NLS-1$ //$NON-NLS-2$
				return processorResult;
			}
		}
		// This is the page's NEXT result, or null if the container returned none.
		return result;
	}
}
