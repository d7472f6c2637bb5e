/*
 * Holds two display tests of library pages. Before each test, the static service instances are
 * saved and cleared, the data base path points into the temporary folder and the root read from it
 * is registered; after each test the display is disposed and all of this is put back. The first
 * test feeds three packs to the table of installed packs and reads the row texts. The second
 * builds the chain of third-party library sections, selects an exposed software item without a
 * name and reads its details group.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionBranding;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.tools.delivery.admin.ConsoleSettings;
import com.privavik.pulse.tools.delivery.admin.Controls;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Version;

/**
 * The list of installed packs on the Standard libraries page, and the details of the exposed
 * software picked on a third-party library's page. Needs a display: run under Xvfb with DISPLAY set.
 */
class StandardLibrariesSectionTest {

	@TempDir
	Path dir;
	/**
	 * Paired with kept by index; restored in putTheConsolesDataBack.
	 */
	private Field[] services;
	private Object[] kept;
	private Display display;

	@BeforeEach
	void useTheTestsData() throws Exception {
		// the sections listen to the console's data and its model; they get them from the test's
		// folder, and the console's own services are put back afterwards
		services = new Field[] { DataService.class.getDeclaredField("instance"), DeliveryDataService.class.getDeclaredField("instance") };
		kept = new Object[services.length];
		for (int i = 0; i < services.length; i++) {
			services[i].setAccessible(true);
			kept[i] = services[i].get(null);
			services[i].set(null, null);
		}
		// The "data" subfolder, kept apart from the "settings" folder of the second test.
		System.setProperty(DataService.BASE_PATH_PROPERTY, dir.resolve("data").toString());
		AdminConsoleRoot.setInstance(DeliveryDataService.getInstance().get(AdminConsoleRoot.class, new NullProgressMonitor()).iterator().next());
		display = Display.getDefault();
	}

	@AfterEach
	void putTheConsolesDataBack() throws Exception {
		// The display goes first, before the root and the services that the sections listen to are
		// taken away.
		display.dispose();
		AdminConsoleRoot.setInstance(null);
		System.clearProperty(DataService.BASE_PATH_PROPERTY);
		for (int i = 0; i < services.length; i++) {
			services[i].set(null, kept[i]);
		}
	}

	@Test
	void packsWithoutBrandingFollowTheBrandedOnesInTitleOrder() throws Exception {
		Shell shell = new Shell(display);
		// Answers "Title" for every method returning a String and null otherwise.
		IConfigurationContext texts = (IConfigurationContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IConfigurationContext.class }, (proxy, method, args) -> method.getReturnType() == String.class ? "Title" : null);
		ITransBrandingProvider branding = new ITransBrandingProvider() {
		};
		// Only getBranding and getConfiguration are answered; every other dashboard method returns
		// null.
		IAdminDashboard dashboard = (IAdminDashboard) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IAdminDashboard.class }, (proxy, method, args) -> method.getName().equals("getBranding") ? branding
						: method.getName().equals("getConfiguration") ? texts : null);
		// The test sets the content provider itself so that a plain list can be the input.
		TransTableViewer viewer = new StandardLibrariesSection(dashboard).getTableVisualization().createViewer(shell);
		viewer.setContentProvider(new ArrayContentProvider());

		// two packs with a title and one, installed without branding, shown by its id
		viewer.setInput(Arrays.asList(pack("a.pack", "Zeta Tools"), pack("m.pack", null), pack("z.pack", "Alpha Tools")));

		List<String> shown = new ArrayList<String>();
		// Reads the first-column text of each row in table order.
		for (int i = 0; i < viewer.getTable().getItemCount(); i++) {
			shown.add(viewer.getTable().getItem(i).getText());
		}
		assertEquals(Arrays.asList("Alpha Tools", "Zeta Tools", "m.pack"), shown);
	}

	@Test
	void softwareWithoutATitleShowsItsDetails() throws Exception {
		// This test uses the dashboard from ConsoleSettings, not a proxy, with its settings in
		// their own subfolder.
		IAdminDashboard dashboard = new ConsoleSettings(dir.resolve("settings"), null).dashboard(display);
		Shell shell = new Shell(display);
		// The exposed software section is built on a versions section, which is built on a
		// libraries section, all on the same shell.
		LibraryVersionExposedSoftwareSection exposed = new ThirdPartyLibraryVersionExposedSoftwareSection(shell, dashboard,
				new ThirdPartyLibraryVersionsSection(shell, dashboard, new ThirdPartyLibrariesSection(dashboard)));
		// The details section is given the exposed section; the selection made below is what fills
		// it.
		new ThirdPartyLibraryExposedIUDetailsSection(dashboard, exposed).createControls(shell);

		// a library version whose one feature was published without a name
		ThirdPartyLibraryVersion version = new ThirdPartyLibraryVersion();
		version.setId("library-1");
		version.setVersion(new Version(1, 0, 0));
		// A null second argument gives an item with no name.
		ExposedIU untitled = new ExposedIU("org.example.tools.feature.group", null);
		untitled.setDescription("Tools for the build");
		untitled.setParent(version);
		version.setExposed(new TreeSet<ExposedIU>(Arrays.asList(untitled)));
		exposed.getSoftwareViewer().setInput(version.getExposed());
		exposed.getSoftwareViewer().setSelection(new StructuredSelection(untitled));

		// The details group is the second TransGroup the search finds; a group added earlier on
		// the shell would move this index.
		TransGroup details = Controls.findAll(shell, TransGroup.class).get(1);
		// With no name, the group text ends right after "Exposed Software: ".
		assertEquals("Exposed Software: ", details.getText());
		List<TransText> texts = Controls.findAll(details, TransText.class);
		// The first text field shows an empty string for the missing name, and the second shows
		// the description.
		assertEquals("", texts.get(0).getText());
		assertEquals("Tools for the build", texts.get(1).getText());
	}

	/**
	 * Builds a pack with one version 1.0.0 whose id is the pack's own; a version gets branding
	 * only when a title is given, so a null title gives an unbranded pack.
	 */
	private static SoftwarePack pack(String id, String title) {
		SoftwarePackVersion version = new SoftwarePackVersion();
		version.setId(id);
		version.setVersion(new Version(1, 0, 0));
		if (title != null) {
			SoftwarePackVersionBranding branding = new SoftwarePackVersionBranding();
			branding.setTitle(title);
			version.setBranding(branding);
		}
		SoftwarePack pack = new SoftwarePack();
		pack.setId(id);
		pack.setVersions(new TreeSet<SoftwarePackVersion>(Arrays.asList(version)));
		return pack;
	}
}
