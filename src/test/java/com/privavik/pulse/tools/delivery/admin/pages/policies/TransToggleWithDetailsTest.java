package com.privavik.pulse.tools.delivery.admin.pages.policies;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privavik.pulse.tools.delivery.admin.ConsoleSettings;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.nio.file.Path;

import org.eclipse.swt.SWT;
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
			IAdminDashboard dashboard = console.dashboard(display);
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
