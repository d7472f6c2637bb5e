/*
 * Checks that package, pack and marketplace sections stop listening to the console's services once
 * their shell is disposed. It starts an OSGi framework and the Eclipse platform, swaps the static
 * DataService and DeliveryDataService instances for ones over a temporary folder, and answers the
 * dashboard with a proxy. It records the sizes of five listener collections, opens sixteen
 * sections and pages on one shell, disposes it, and expects the same sizes. The finally block
 * undoes each setup step, and the saved service instances are restored last.
 */
package com.privavik.pulse.tools.delivery.admin.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.PackageBuildMonitorService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.installer.container.ui.base.PageToolkit;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.tools.delivery.admin.jetbrains.softwarepack.JetBrainsPackageSection;
import com.privavik.pulse.tools.delivery.admin.myeclipse.softwarepack.MyEclipsePackageBasedOnVersionSection;
import com.privavik.pulse.tools.delivery.admin.ondemand.softwarepack.OnDemandPackageDetailsPage;
import com.privavik.pulse.tools.delivery.admin.ondemand.softwarepack.OnDemandPackagesUsageSection;
import com.privavik.pulse.tools.delivery.admin.ondemand.softwarepack.OnDemandSoftwarePackDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.LicenseUsageSection;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsDecorator;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageTimelineAvailabilitySection;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageTimelineStatusSection;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageTitleSection;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageWorkspaceSection;
import com.privavik.pulse.tools.delivery.admin.pages.marketplaces.MarketplaceCatalogSoftwareSection;
import com.privavik.pulse.tools.delivery.admin.pages.marketplaces.MarketplaceDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.marketplaces.MarketplaceOverviewUsedInSection;
import com.privavik.pulse.tools.delivery.admin.pages.marketplaces.MarketplaceSelectedPreviewSection;
import com.privavik.pulse.tools.delivery.admin.pages.marketplaces.MarketplacesSection;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.PackagesSection;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The package, pack and marketplace pages and their sections listen to the console's long-lived services
 * while their page is open. Needs a display: run under Xvfb with DISPLAY set.
 */
class SectionListenersTest {

	@Test
	void closedPageSectionsNoLongerListen(@TempDir Path dir) throws Exception {
		// the sections ask the platform for the operating system, as they do in the console's Equinox
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
				.newFramework(Map.of(Constants.FRAMEWORK_STORAGE, dir.resolve("osgi").toString()));
		// init rather than start: the bundle context is then available without starting the
		// framework, and the platform is started on it next.
		framework.init();
		InternalPlatform.getDefault().start(framework.getBundleContext());
		// The static instance fields of both services; their values are saved in kept by index and
		// cleared before the base path is set, and the finally block puts them back.
		Field[] services = { DataService.class.getDeclaredField("instance"), DeliveryDataService.class.getDeclaredField("instance") };
		Object[] kept = new Object[services.length];
		for (int i = 0; i < services.length; i++) {
			services[i].setAccessible(true);
			kept[i] = services[i].get(null);
			services[i].set(null, null);
		}
		// Set after the fields are cleared and before the first getInstance call below, so the
		// data is read from the temporary folder.
		System.setProperty(DataService.BASE_PATH_PROPERTY, dir.toString());
		// The first AdminConsoleRoot found in the data becomes the shared root that the sections
		// read.
		AdminConsoleRoot.setInstance(DeliveryDataService.getInstance().get(AdminConsoleRoot.class, new NullProgressMonitor()).iterator().next());
		Display display = Display.getDefault();
		try {
			// Answers "Title" for every method returning a String and null for all others.
			IConfigurationContext texts = (IConfigurationContext) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { IConfigurationContext.class }, (proxy, method, args) -> method.getReturnType() == String.class ? "Title" : null);
			IImagesContext images = (IImagesContext) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { IImagesContext.class }, (proxy, method, args) -> null);
			ITransBrandingProvider branding = new ITransBrandingProvider() {
			};
			PageToolkit toolkit = new PageToolkit(null);
			// Answers only the four getters matched by name below; every other dashboard method
			// returns null.
			IAdminDashboard dashboard = (IAdminDashboard) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { IAdminDashboard.class }, (proxy, method, args) -> switch (method.getName()) {
					case "getBranding" -> branding;
					case "getConfiguration" -> texts;
					case "getImages" -> images;
					case "getToolkit" -> toolkit;
					default -> null;
					});
			// Five collections: the inbound, versioned and immutable listeners of the data
			// service, the build monitor's listeners, and the static list of
			// PackageDetailsDecorator, which is read with no service.
			List<Collection<?>> listeners = Arrays.asList(listeners(DeliveryDataService.getInstance(), "inboundListeners"),
					listeners(DeliveryDataService.getInstance(), "versionedListeners"), listeners(DeliveryDataService.getInstance(), "immutableListeners"),
					listeners(PackageBuildMonitorService.getInstance(), "listeners"), listeners(null, "listeners"));
			// Only sizes are compared, taken before any section exists, so listeners that were
			// already there do not matter.
			int[] before = listeners.stream().mapToInt(Collection::size).toArray();

			// a page with the sections is opened, then closed
			Shell shell = new Shell(display);
			new PackageTimelineStatusSection(dashboard).createControls(shell);
			new PackageTitleSection(dashboard, null).createControls(shell);
			new PackageWorkspaceSection(dashboard).createControls(shell);
			new MarketplaceCatalogSoftwareSection(dashboard).createControls(shell);
			new PackagesSection(shell, branding, dashboard, false);
			new PackageTimelineAvailabilitySection(dashboard).createControls(shell);
			new LicenseUsageSection(shell, dashboard, texts);
			new OnDemandPackagesUsageSection(shell, dashboard, texts);
			new JetBrainsPackageSection(dashboard).createControls(shell);
			new MyEclipsePackageBasedOnVersionSection(dashboard, null).createControls(shell);
			new OnDemandPackageDetailsPage(shell, dashboard, null);
			new OnDemandSoftwarePackDetailsPage(shell, dashboard);
			new MarketplaceDetailsPage(shell, dashboard, null);
			new MarketplacesSection(shell, branding, dashboard);
			new MarketplaceSelectedPreviewSection(shell, branding, dashboard);
			new MarketplaceOverviewUsedInSection(dashboard).createControls(shell);
			// Disposing the shell disposes every control of the sixteen sections; any listener
			// they do not remove then still counts in the sizes below.
			shell.dispose();

			// Compared as strings, so a failure shows both arrays in the order of the message:
			// inbound, versioned, immutable, build monitor, decorator.
			assertEquals(Arrays.toString(before), Arrays.toString(listeners.stream().mapToInt(Collection::size).toArray()),
					"listeners of the data service (inbound, versioned, immutable), the build monitor and the package decorator");
		} finally {
			// Undone in reverse order of setup: display, root, base path, platform, framework,
			// then the saved service instances.
			display.dispose();
			AdminConsoleRoot.setInstance(null);
			System.clearProperty(DataService.BASE_PATH_PROPERTY);
			InternalPlatform.getDefault().stop(framework.getBundleContext());
			framework.stop();
			// Waits at most 60000 ms, one minute, for the framework to stop.
			framework.waitForStop(60000);
			for (int i = 0; i < services.length; i++) {
				services[i].set(null, kept[i]);
			}
		}
	}

	/** A listener list of the service; with no service, the package decorator's shared one. */
	private static Collection<?> listeners(Object service, String name) throws Exception {
		// getDeclaredField looks only at the named class itself, so the field must be declared
		// there and not inherited; with service null the field must be static, since get(null)
		// reads a static field.
		Field field = (service == null ? PackageDetailsDecorator.class : service.getClass()).getDeclaredField(name);
		field.setAccessible(true);
		return (Collection<?>) field.get(service);
	}
}
