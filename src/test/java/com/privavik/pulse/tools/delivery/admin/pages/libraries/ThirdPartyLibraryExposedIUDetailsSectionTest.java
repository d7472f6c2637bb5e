package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.tools.delivery.admin.ConsoleSettings;
import com.privavik.pulse.tools.delivery.admin.Controls;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Version;

/**
 * The details of the exposed software picked on a third-party library's page, with the console's
 * texts. Needs a display: run under Xvfb with DISPLAY set.
 */
class ThirdPartyLibraryExposedIUDetailsSectionTest {

	@Test
	void softwareWithoutATitleShowsItsDetails(@TempDir Path dir) throws Exception {
		// the sections listen to the console's data and its model; they get them from the test's
		// folder, and the console's own services are put back afterwards
		Field[] services = { DataService.class.getDeclaredField("instance"), DeliveryDataService.class.getDeclaredField("instance") };
		Object[] kept = new Object[services.length];
		for (int i = 0; i < services.length; i++) {
			services[i].setAccessible(true);
			kept[i] = services[i].get(null);
			services[i].set(null, null);
		}
		ConsoleSettings console = new ConsoleSettings(dir.resolve("settings"), null);
		System.setProperty(DataService.BASE_PATH_PROPERTY, dir.resolve("data").toString());
		AdminConsoleRoot.setInstance(DeliveryDataService.getInstance().get(AdminConsoleRoot.class, new NullProgressMonitor()).iterator().next());
		Display display = Display.getDefault();
		try {
			IAdminDashboard dashboard = console.dashboard(display);
			Shell shell = new Shell(display);
			LibraryVersionExposedSoftwareSection exposed = new ThirdPartyLibraryVersionExposedSoftwareSection(shell, dashboard,
					new ThirdPartyLibraryVersionsSection(shell, dashboard, new ThirdPartyLibrariesSection(dashboard)));
			new ThirdPartyLibraryExposedIUDetailsSection(dashboard, exposed).createControls(shell);

			// a library version whose one feature was published without a name
			ThirdPartyLibraryVersion version = new ThirdPartyLibraryVersion();
			version.setId("library-1");
			version.setVersion(new Version(1, 0, 0));
			ExposedIU untitled = new ExposedIU("org.example.tools.feature.group", null);
			untitled.setDescription("Tools for the build");
			untitled.setParent(version);
			version.setExposed(new TreeSet<ExposedIU>(Arrays.asList(untitled)));
			exposed.getSoftwareViewer().setInput(version.getExposed());
			exposed.getSoftwareViewer().setSelection(new StructuredSelection(untitled));

			TransGroup details = Controls.findAll(shell, TransGroup.class).get(1);
			assertEquals("Exposed Software: ", details.getText());
			List<TransText> texts = Controls.findAll(details, TransText.class);
			assertEquals("", texts.get(0).getText());
			assertEquals("Tools for the build", texts.get(1).getText());
		} finally {
			display.dispose();
			AdminConsoleRoot.setInstance(null);
			System.clearProperty(DataService.BASE_PATH_PROPERTY);
			for (int i = 0; i < services.length; i++) {
				services[i].set(null, kept[i]);
			}
		}
	}
}
