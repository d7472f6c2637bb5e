package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionBranding;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Version;

/**
 * The list of installed packs on the Standard libraries page. Needs a display: run under Xvfb
 * with DISPLAY set.
 */
class StandardLibrariesSectionTest {

	@Test
	void packsWithoutBrandingFollowTheBrandedOnesInTitleOrder(@TempDir Path dir) throws Exception {
		// the section listens to the console's data and its model; it gets them from the test's
		// folder, and the console's own services are put back afterwards
		Field[] services = { DataService.class.getDeclaredField("instance"), DeliveryDataService.class.getDeclaredField("instance") };
		Object[] kept = new Object[services.length];
		for (int i = 0; i < services.length; i++) {
			services[i].setAccessible(true);
			kept[i] = services[i].get(null);
			services[i].set(null, null);
		}
		System.setProperty(DataService.BASE_PATH_PROPERTY, dir.toString());
		AdminConsoleRoot.setInstance(DeliveryDataService.getInstance().get(AdminConsoleRoot.class, new NullProgressMonitor()).iterator().next());
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			IConfigurationContext texts = (IConfigurationContext) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { IConfigurationContext.class }, (proxy, method, args) -> method.getReturnType() == String.class ? "Title" : null);
			ITransBrandingProvider branding = new ITransBrandingProvider() {
			};
			IAdminDashboard dashboard = (IAdminDashboard) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { IAdminDashboard.class }, (proxy, method, args) -> method.getName().equals("getBranding") ? branding
							: method.getName().equals("getConfiguration") ? texts : null);
			TransTableViewer viewer = new StandardLibrariesSection(dashboard).getTableVisualization().createViewer(shell);
			viewer.setContentProvider(new ArrayContentProvider());

			// two packs with a title and one, installed without branding, shown by its id
			viewer.setInput(Arrays.asList(pack("a.pack", "Zeta Tools"), pack("m.pack", null), pack("z.pack", "Alpha Tools")));

			List<String> shown = new ArrayList<String>();
			for (int i = 0; i < viewer.getTable().getItemCount(); i++) {
				shown.add(viewer.getTable().getItem(i).getText());
			}
			assertEquals(Arrays.asList("Alpha Tools", "Zeta Tools", "m.pack"), shown);
		} finally {
			display.dispose();
			AdminConsoleRoot.setInstance(null);
			System.clearProperty(DataService.BASE_PATH_PROPERTY);
			for (int i = 0; i < services.length; i++) {
				services[i].set(null, kept[i]);
			}
		}
	}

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
