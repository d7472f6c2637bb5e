/*
 * Opens the OS X signing settings dialog without blocking, sends a Return traversal to its first
 * text field and checks that the dialog produced a settings request carrying the signer ID it was
 * given.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeOSXSigning;
import com.privavik.pulse.tools.delivery.admin.Controls;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * Needs a display: run under Xvfb with DISPLAY set.
 */
class SigningOSXSettingsDialogTest {

	@Test
	void returnInAValidFieldSubmitsTheSettings() {
		// The display is created and disposed here.
		Display display = new Display();
		try {
			ITransBrandingProvider parent = new ITransBrandingProvider() {
			};
			// Default methods run their own bodies, getParentBranding gives the empty provider,
			// int methods answer 0 since a primitive return can't take null, and all others null.
			ITransDialogBrandingProvider branding = (ITransDialogBrandingProvider) Proxy.newProxyInstance(
					getClass().getClassLoader(), new Class<?>[] { ITransDialogBrandingProvider.class },
					(proxy, method, args) -> method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args)
							: method.getName().equals("getParentBranding") ? parent
									: method.getReturnType() == int.class ? 0 : null);
			ServerRuntimeOSXSigning signing = new ServerRuntimeOSXSigning();
			signing.setSignerID("Developer ID Installer");
			SigningOSXSettingsDialog dialog = new SigningOSXSettingsDialog(branding, new Shell(display), signing);
			// Without this open would block in its own event loop.
			dialog.setBlockOnOpen(false);
			dialog.open();

			Event returnKey = new Event();
			// A Return traversal with doit set, as SWT sends when Return is pressed in a field.
			returnKey.detail = SWT.TRAVERSE_RETURN;
			returnKey.doit = true;
			Controls.findAll(dialog.getShell(), Text.class).get(0).notifyListeners(SWT.Traverse, returnKey);
			// Drains pending events so any work queued by the traversal runs before the
			// assertions.
			while (display.readAndDispatch()) {
			}

			assertNotNull(dialog.getSettingsRequest());
			assertEquals("Developer ID Installer", dialog.getSettingsRequest().getOSXSigning().getSignerID());
		} finally {
			display.dispose();
		}
	}
}
