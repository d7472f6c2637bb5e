/*
 * Finds where the admin tool is already installed by looking up its ID in the delivery center
 * registry. When a qualifier is set it uses the key ID.qualifier, moving an old unqualified
 * registration to that key if one exists. A registered folder that exists is stored as the
 * context's install folder, and ShortcutServices is pointed at its configuration subfolder.
 * Otherwise the processor jumps to "not-installed".
 */
package com.privavik.pulse.installer.admintool.delivery.processors;

import com.privavik.pulse.client.common.shortcut.ShortcutServices;
import com.privavik.pulse.installer.admintool.delivery.contexts.IDeliveryAdminToolContext;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ProcessorOn;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.runtime.DeliveryCenterRegistry;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

@ProcessorOn(required = "not-installed")
@ContextConsumer(IDeliveryAdminToolContext.class)
public class DeliveryCheckExistingAdminToolInstallationProcessor extends
		ProcessorWithFatalErrorHandling {

	@Override
	protected boolean describeError(IStatus status,
			IUnexpectedErrorContext errorContext) {
		return false;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
		IDeliveryAdminToolContext context = getContextProvider().getContext(IDeliveryAdminToolContext.class);

		String qualifier = context.getToolIDQualifier();
		
		DeliveryCenterRegistry registry = DeliveryCenterRegistry.getInstance();
		// Null and empty qualifiers both take the unqualified lookup below.
		if (qualifier != null && qualifier.length() > 0) {
			// E.g. ID "tool" with qualifier "beta" gives the key "tool.beta".
			String key = context.getAdminToolID() + "." + qualifier;
			File installPath = registry.getInstallationPath(key);
			if (installPath == null) {
				// Migrate an unqualified registration to the qualified key
				installPath = registry.getInstallationPath(context.getAdminToolID());
				
				if (installPath == null) {
					return createJumpResult("not-installed");
				} else if (!installPath.exists()) {
					// The unqualified entry points at a folder that no longer exists, so it is
					// dropped before reporting not installed.
					registry.removeGuid(context.getAdminToolID());
					return createJumpResult("not-installed");
				} else {
					// Moves the registration: the unqualified entry is removed and the same path
					// is stored under the qualified key, so later runs find it directly.
					registry.removeGuid(context.getAdminToolID());
					registry.setInstallationPath(key, installPath);
				}
			} else {
				// A qualified entry whose folder is gone jumps to not-installed but is left in the
				// registry.
				if (!installPath.exists()) {
					return createJumpResult("not-installed");
				}
			}
			
			context.setInstallFolder(installPath);
			ShortcutServices.setConfigurationDirectory(new File(installPath, "configuration"));

			return SequenceResult.createNext();
		}
		
		// In the unqualified case a null entry and a missing folder both mean not installed; the
		// registry is not changed here.
		File installPath = registry.getInstallationPath(context.getAdminToolID());
		if (installPath == null || !installPath.exists()) {
			return createJumpResult("not-installed");
		} else {
			context.setInstallFolder(installPath);
			ShortcutServices.setConfigurationDirectory(new File(installPath, "configuration"));

			return SequenceResult.createNext();
		}
	}
}
