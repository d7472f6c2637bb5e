/*
 * Opens the Environmental policies page on the default policy loaded from a copy of the test's
 * console data, types arguments into the Launching tab's argument fields and checks that emptying
 * one system's command line leaves another system's value in the policy. The static DataService
 * and DeliveryDataService instances and the base-path property are swapped for the test and
 * restored in the finally block, in the reverse of the order they were set. The dashboard the page
 * gets is a proxy that hands out a text source, an image source, a branding and a toolkit, and
 * null for everything else.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import static com.privavik.pulse.tools.delivery.admin.Controls.findAll;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.OSScope;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.installer.container.ui.base.PageToolkit;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse2.client.common.ClientBundleFramework;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Launching tab of the Environmental policies page, on the default policy of a new server.
 * Needs a display: run under Xvfb with DISPLAY set.
 */
class EnvironmentalPolicyLaunchingTabTest {

	@Test
	void clearingTheArgumentsOfOneSystemKeepsThoseOfTheOthers(@TempDir Path dir) throws Exception {
		// the page gets the console's data and model from the test's folder; the console's own
		// services are put back afterwards
		Field[] services = { DataService.class.getDeclaredField("instance"), DeliveryDataService.class.getDeclaredField("instance") };
		// Holds the values the two static instance fields had before the test, index for index
		// with services, so the finally block can put them back.
		Object[] kept = new Object[services.length];
		for (int i = 0; i < services.length; i++) {
			services[i].setAccessible(true);
			kept[i] = services[i].get(null);
			// Clearing the fields means the getInstance call below does not answer with services
			// the JVM already held before the base-path property pointed at the test's folder.
			services[i].set(null, null);
		}
		// The data service reads the copy under the JUnit temp folder, so edits made by the page
		// land there.
		Path data = ClientBundleFramework.copy(Paths.get(getClass().getResource("/console-pages/data").toURI()), dir.resolve("data"));
		System.setProperty(DataService.BASE_PATH_PROPERTY, data.toString());
		// Must be set before the page is built, since the policy read at the end comes from
		// AdminConsoleRoot.getRoot().
		AdminConsoleRoot.setInstance(DeliveryDataService.getInstance().get(AdminConsoleRoot.class, new NullProgressMonitor()).iterator().next());
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			ClassLoader loader = getClass().getClassLoader();
			// Every method returning String answers "Text" and every other method null, so labels
			// and titles get non-null text.
			IConfigurationContext texts = (IConfigurationContext) Proxy.newProxyInstance(loader, new Class<?>[] { IConfigurationContext.class },
					(proxy, method, args) -> method.getReturnType() == String.class ? "Text" : null);
			IImagesContext images = (IImagesContext) Proxy.newProxyInstance(loader, new Class<?>[] { IImagesContext.class }, (proxy, method, args) -> null);
			// Overrides nothing, so only the interface's default methods answer.
			ITransBrandingProvider branding = new ITransBrandingProvider() {
			};
			PageToolkit toolkit = new PageToolkit(null);
			// Only these four getters return objects built above; any other dashboard call returns
			// null.
			IAdminDashboard dashboard = (IAdminDashboard) Proxy.newProxyInstance(loader, new Class<?>[] { IAdminDashboard.class },
					(proxy, method, args) -> switch (method.getName()) {
					case "getBranding" -> branding;
					case "getConfiguration" -> texts;
					case "getImages" -> images;
					case "getToolkit" -> toolkit;
					default -> null;
					});
			EnvironmentalPoliciesPage page = new EnvironmentalPoliciesPage(shell, dashboard);
			page.createControl();
			// as the console shows the page: its sections get the node, and the first policy is selected
			page.setMasterNode(null);
			EnvironmentalPolicy policy = AdminConsoleRoot.getRoot().getEnvironmentalPolicy("environmental-policy-default");

			// the argument fields of the tab: command line and VM of All, Linux, Mac and Windows
			List<TransText> arguments = new ArrayList<TransText>();
			for (TransText text : findAll(page, TransText.class)) {
				// Only multi-line texts are the argument fields; single-line texts on the page are
				// left out.
				if ((text.getStyle() & SWT.MULTI) != 0) {
					arguments.add(text);
				}
			}
			// Eight fields, a command line and a VM field for each of All, Linux, Mac and Windows
			// in that order, so index 2 is Linux's command line, 6 Windows' command line and 7
			// Windows' VM arguments.
			assertEquals(8, arguments.size());
			arguments.get(2).setText("-linux");
			arguments.get(6).setText("-windows");
			arguments.get(7).setText("-Xmx1g");

			// the Linux command line is emptied
			arguments.get(2).setText("");
			// Reads the model, not the widget, so it checks that the change to the Linux field did
			// not overwrite the Windows command line.
			assertEquals("-windows", policy.getLaunching().getCommandLineArgumentsForEditing(OSScope.WINDOWS));
		} finally {
			// Disposing the display also disposes the shell and the page's widgets.
			display.dispose();
			AdminConsoleRoot.setInstance(null);
			System.clearProperty(DataService.BASE_PATH_PROPERTY);
			for (int i = 0; i < services.length; i++) {
				services[i].set(null, kept[i]);
			}
		}
	}
}
