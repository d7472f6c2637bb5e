package com.privavik.pulse.tools.delivery.admin.pages.policies;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.installer.container.ui.base.PageToolkit;
import com.privavik.pulse.installer.context.InstallerContextProvider;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.tools.delivery.admin.ConsoleSettings;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.lang.reflect.Proxy;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs a display: run under Xvfb with DISPLAY set. */
class TransToggleWithDetailsTest {

	@Test
	void linesStayUnwrappedAtThePreferredWidth(@TempDir Path dir) throws Exception {
		ConsoleSettings console = new ConsoleSettings(dir, null);
		Display display = Display.getDefault();
		try {
			ClassLoader loader = getClass().getClassLoader();
			Image image = new Image(display, 48, 48);
			IImagesContext images = (IImagesContext) Proxy.newProxyInstance(loader, new Class<?>[] { IImagesContext.class }, (proxy, method, args) -> image);
			ITransBrandingProvider branding = new ITransBrandingProvider() {
			};
			PageToolkit toolkit = new PageToolkit(InstallerContextProvider.createContext(console.machine(console.instance.getPrimarySequence())).scopedContext(null));
			IAdminDashboard dashboard = (IAdminDashboard) Proxy.newProxyInstance(loader, new Class<?>[] { IAdminDashboard.class },
					(proxy, method, args) -> switch (method.getName()) {
					case "getBranding" -> branding;
					case "getImages" -> images;
					case "getToolkit" -> toolkit;
					default -> null;
					});
			TransToggleWithDetails toggle = new TransToggleWithDetails("os", dashboard, new Shell(display), AccessPoliciesKeys.RESTRICT_OS_IMAGE,
					"Restrict operating systems", "Installers are offered only for the operating systems selected below.\n"
							+ "Packages for the other operating systems are built without installers.\n"
							+ "Users on the other systems are told that the package is not offered.");

			// laid out at the size it asks for, each line of the text is painted unwrapped, as it was measured
			Point preferred = toggle.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			assertEquals(preferred.y, toggle.computeSize(preferred.x, SWT.DEFAULT).y);
		} finally {
			display.dispose();
		}
	}
}
