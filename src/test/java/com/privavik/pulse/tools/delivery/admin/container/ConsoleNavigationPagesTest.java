package com.privavik.pulse.tools.delivery.admin.container;

import static com.privavik.pulse.tools.delivery.admin.Controls.findAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransButton;
import com.privavik.pulse.client.trans.ui.TransClickableLabel;
import com.privavik.pulse.client.trans.ui.TransTable;
import com.privavik.pulse.installer.container.ui.base.PageToolkit;
import com.privavik.pulse.installer.context.IBaseContextProvider;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.InstallerContextProvider;
import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.runtime.ComponentRegistry;
import com.privavik.pulse.tools.delivery.admin.ConsoleSettings;
import com.privavik.pulse.tools.delivery.admin.internal.ConsoleStartupServices;
import com.privavik.pulse.tools.delivery.admin.model.AbstractMasterNode;
import com.privavik.pulse.tools.delivery.admin.model.SecureDeliveryCenterNode;
import com.privavik.pulse2.client.common.ClientBundleFramework;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.junit.jupiter.api.io.TempDir;

/**
 * Makes the console window's contents from the shipped console definition as the installer application and the console's container do,
 * with the server's data as a login syncs it (the default policies and settings of a new server),
 * and clicks every row of the navigation: each row has its label and each page opens without an
 * error. Needs a display: run under Xvfb with DISPLAY set.
 */
class ConsoleNavigationPagesTest {

	@Test
	void everyNavigationRowOpensItsPage(@TempDir Path dir) throws Exception {
		// the pages ask the platform for the operating system, as they do in the console's Equinox
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
				.newFramework(Map.of(Constants.FRAMEWORK_STORAGE, dir.resolve("osgi").toString()));
		framework.init();
		InternalPlatform.getDefault().start(framework.getBundleContext());
		Path data = ClientBundleFramework.copy(Paths.get(ConsoleNavigationPagesTest.class.getResource("/console-pages/data").toURI()), dir.resolve("data"));
		System.setProperty(DataService.BASE_PATH_PROPERTY, data.toString());
		assertEquals(data.toFile(), DataService.getInstance().getBasePath(), "the console's data folder");
		ConsoleSettings settings = new ConsoleSettings(dir.resolve("settings"), "http://127.0.0.1:18599/");

		// as CommonInstallerApplication runs the console's instance, up to its container's window
		IBaseContextProvider runContext = InstallerContextProvider.createContext(settings.machine(settings.instance.getPrimarySequence()));
		AdminConsoleContainer container = (AdminConsoleContainer) ComponentRegistry.getDefault().create(settings.instance.getContainer(), IContainer.class);
		runContext.setContainer(container);
		IScopedContextProvider contexts = runContext.scopedContext(container);
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setSize(1600, 1000);
		List<Throwable> errors = new ArrayList<Throwable>();
		SafeRunnable.setRunner(code -> {
			try {
				code.run();
			} catch (Throwable e) {
				errors.add(e);
			}
		});
		try {
			// the window's contents as the console's container makes them
			ConsoleMasterDetailsContentsHome home = new ConsoleMasterDetailsContentsHome(contexts, new PageToolkit(contexts), shell, container);
			shell.open();

			// what the login does once the server accepted the administrator
			AdminConsoleRoot root = DeliveryDataService.getInstance().get(AdminConsoleRoot.class, new NullProgressMonitor()).iterator().next();
			root.setUserId("admin");
			root.setSystemAdmin(true);
			AdminConsoleRoot.setInstance(root);
			Field authenticated = ConsoleStartupServices.class.getDeclaredField("authenticated");
			authenticated.setAccessible(true);
			authenticated.setBoolean(ConsoleStartupServices.getInstance(), true);
			home.refreshRoots();

			Set<AbstractMasterNode> opened = new LinkedHashSet<AbstractMasterNode>();
			home.addNodeChangeListener(opened::add);
			TransTable navigation = findAll(home, TransTable.class).get(0);
			List<AbstractMasterNode> rows = new ArrayList<AbstractMasterNode>();
			for (int i = 0; i < navigation.getItemCount(); i++) {
				AbstractMasterNode node = (AbstractMasterNode) navigation.getItem(i).getData();
				rows.add(node);
				assertFalse(node.getLabel() == null || node.getLabel().isEmpty(), "label of " + node.getClass().getSimpleName());
				// a click on the row
				navigation.setSelection(i);
				Event click = new Event();
				click.item = navigation.getItem(i);
				navigation.notifyListeners(SWT.Selection, click);
				dispatch(display, errors);
				assertTrue(errors.isEmpty(), () -> node.getClass().getSimpleName() + ": " + errors);
			}
			assertTrue(rows.size() >= 18, "rows: " + rows);
			for (AbstractMasterNode node : rows) {
				boolean header = node.getChildren() != null && !node.getChildren().isEmpty();
				// Secure Packages has pages only below it, one for each pack a server has
				if (!header && !(node instanceof SecureDeliveryCenterNode)) {
					assertTrue(opened.contains(node), "page of " + node.getClass().getSimpleName());
				}
			}
			assertNotNull(root.getSystemConfiguration());
			// their art is a blank placeholder: each image button of the pages shows a label to click
			List<String> unlabelled = new ArrayList<String>();
			for (Control child : findAll(home, Control.class)) {
				boolean imageButton = child instanceof TransButton && (child.getStyle() & SWT.PUSH) != 0 && ((TransButton) child).getImage() != null
						&& ((TransButton) child).getText().isEmpty()
						|| child instanceof TransClickableLabel && ((TransClickableLabel) child).getImage() != null && ((TransClickableLabel) child).getText().isEmpty();
				if (imageButton) {
					unlabelled.add(child.toString() + " in " + child.getParent());
				}
			}
			assertTrue(unlabelled.isEmpty(), "image buttons without a label: " + unlabelled);
		} finally {
			shell.dispose();
			display.dispose();
			SafeRunnable.setRunner(null);
			AdminConsoleRoot.setInstance(null);
			System.clearProperty(DataService.BASE_PATH_PROPERTY);
			InternalPlatform.getDefault().stop(framework.getBundleContext());
			framework.stop();
			framework.waitForStop(60000);
		}
	}

	/** Runs what the pages posted to the display thread, as the console's event loop does. */
	private static void dispatch(Display display, List<Throwable> errors) throws InterruptedException {
		long end = System.currentTimeMillis() + 400;
		while (System.currentTimeMillis() < end) {
			try {
				if (!display.readAndDispatch()) {
					Thread.sleep(20);
				}
			} catch (RuntimeException e) {
				errors.add(e);
			}
		}
	}
}
