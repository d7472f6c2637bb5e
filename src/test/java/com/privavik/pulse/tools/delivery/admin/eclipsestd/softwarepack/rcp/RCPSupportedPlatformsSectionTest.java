package com.privavik.pulse.tools.delivery.admin.eclipsestd.softwarepack.rcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.privavik.pulse.client.trans.ui.TransToggle;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPProduct;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPTargetPlatform;
import com.privavik.pulse.tools.delivery.admin.ConsoleSettings;
import com.privavik.pulse.tools.delivery.admin.Controls;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PendingErrors;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.EnumSet;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Platforms tab of an Eclipse RCP package, on a package without platforms, with the console's
 * texts. Needs a display: run under Xvfb with DISPLAY set.
 */
class RCPSupportedPlatformsSectionTest {

	@Test
	void turningTheRestrictionOnChecksAndStoresTheDefaultPlatforms(@TempDir Path dir) throws Exception {
		ConsoleSettings console = new ConsoleSettings(dir, null);
		Display display = Display.getDefault();
		try {
			ClassLoader loader = getClass().getClassLoader();
			IAdminDashboard dashboard = console.dashboard(display);
			DeliveryPackage dp = new DeliveryPackage();
			dp.init((IVersionedContentProvider) Proxy.newProxyInstance(loader, new Class<?>[] { IVersionedContentProvider.class },
					(proxy, method, args) -> method.getReturnType() == boolean.class ? false : null));
			dp.setRCPProduct(new DeliveryPackageRCPProduct());
			Shell shell = new Shell(display);
			RCPSupportedPlatformsSection section = new RCPSupportedPlatformsSection(dashboard) {
				@Override
				protected void showErrorDecorator(ControlDecoration decoration, String message) {
					// JFace keeps its decoration images in statics, made on the display of the first
					// test to show one: this test shows none
				}
			};
			section.createControls(shell);
			section.setModelObject(dp);

			// the user switches the restriction on, with no platform checked as always after it was off
			TransToggle toggle = Controls.findAll(shell, TransToggle.class).get(0);
			toggle.setSelection(true);
			toggle.notifyListeners(SWT.Selection, new Event());

			EnumSet<DeliveryPackageRCPTargetPlatform> defaults = EnumSet.allOf(DeliveryPackageRCPTargetPlatform.class);
			defaults.remove(DeliveryPackageRCPTargetPlatform.MAC_32_CARBON);
			assertEquals(defaults, dp.getRCPProduct().getSupportedPlatforms());
			assertFalse(dp.getDecorator(PendingErrors.class, dp).getErrors().containsKey(RCPSupportedPlatformsSection.RCP_OS_MISSING));
		} finally {
			display.dispose();
		}
	}
}
