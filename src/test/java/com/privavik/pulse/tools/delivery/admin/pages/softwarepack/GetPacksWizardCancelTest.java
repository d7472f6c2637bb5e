package com.privavik.pulse.tools.delivery.admin.pages.softwarepack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransRadio;
import com.privavik.pulse.installer.context.IBaseContextProvider;
import com.privavik.pulse.installer.context.InstallerContextProvider;
import com.privavik.pulse.installer.context.base.ConfigurationContextImpl;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.machine.ISequenceMachine;
import com.privavik.pulse.installer.machine.SequenceDefinitions;
import com.privavik.pulse.installer.machine.SequenceMachine;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.runtime.ComponentRegistry;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;
import com.privavik.pulse.tools.delivery.admin.container.GetPacksContainer;
import com.privavik.pulse.tools.delivery.admin.contexts.IGetPacksContext;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.http.SystemConnectionSettings;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Get Packs wizard, run as GetPacksService runs it, on a new server whose pack catalog can't
 * be reached: the Network Problem page comes up, and Cancel there closes the wizard instead of
 * showing the page again. Needs a display: run under Xvfb with DISPLAY set.
 */
class GetPacksWizardCancelTest {

	@Test
	void cancelOnTheNetworkProblemPageClosesTheWizard(@TempDir Path dir) throws Exception {
		Path settings = Files.createDirectories(dir.resolve("settings"));
		for (File file : new File("016_admin/src/main/resources/definitions/console").listFiles()) {
			if (file.isFile()) {
				Files.copy(file.toPath(), settings.resolve(file.getName()));
			}
		}
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Files.writeString(settings.resolve("server.xml"), "<installer-include><configuration><applicability><global/></applicability>"
				+ "<text key=\"control.server.uri\">http://127.0.0.1:" + port + "/</text></configuration></installer-include>");
		MInstallerInstance instance = ValidatedModelMarshaller.getInstance().unmarshalInstance(settings.resolve("installer.xml").toFile());
		SequenceMachine console = new SequenceMachine(SequenceDefinitions.fromModel(instance), ComponentRegistry.getDefault(),
				instance.getPrimarySequence());
		IConfigurationContext configuration = ConfigurationContextImpl.fromModel(instance, settings.toFile());
		console.getSessionContext().putContext(IConfigurationContext.class, configuration);
		console.getSessionContext().scopedContext(null).getContext(IInstallerInstanceContext.class).setInstallerInstance(instance);

		// the server's data as a login syncs it: a server runtime without a get-packs-url
		Path data = Files.createDirectories(dir.resolve("data/system-config"));
		Files.writeString(data.resolve("server-runtime.xml"), "<server-runtime><web-mappings><bind-localhost/></web-mappings></server-runtime>");
		Constructor<DataService> dataService = DataService.class.getDeclaredConstructor(File.class);
		dataService.setAccessible(true);
		Constructor<DeliveryDataService> deliveryDataService = DeliveryDataService.class.getDeclaredConstructor(DataService.class);
		deliveryDataService.setAccessible(true);
		AdminConsoleRoot.setInstance(deliveryDataService.newInstance(dataService.newInstance(dir.resolve("data").toFile()))
				.get(AdminConsoleRoot.class, new NullProgressMonitor()).iterator().next());
		IAdminDashboard dashboard = (IAdminDashboard) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IAdminDashboard.class },
				(proxy, method, args) -> method.getName().equals("getConfiguration") ? configuration : null);

		// the connection to the server as the console's login sets it
		URI server = URI.create("http://127.0.0.1:" + port + "/");
		CommunicationsServices.setActiveConnectionSettings(new SystemConnectionSettings(
				CommunicationsServices.getLibrary("com.privavik.pulse2.common.http.native"), server), false);
		CommunicationsServices.setActiveServerURI(server);
		Display display = Display.getDefault();
		Shell consoleShell = new Shell(display);
		// as GetPacksService.showGetPacksWizard does
		ISequenceMachine wizard = console.newIsolatedChildMachine("oneinstall.admin.get.packs");
		IBaseContextProvider context = InstallerContextProvider.createContext(wizard);
		GetPacksContainer container = new GetPacksContainer(consoleShell);
		context.setContainer(container);
		context.scopedContext(container).getContext(IGetPacksContext.class).setDashboard(dashboard);
		context.scopedContext(container).getContext(IInstallerInstanceContext.class).getInstallerInstance()
				.mergeWith(ValidatedModelMarshaller.getInstance().unmarshalDefinition(
						new File("016_admin/src/main/resources/definitions/get-packs/installer.xml").toURI()));

		// the user: Cancel on each Network Problem page that comes up
		List<Control> problemPages = new ArrayList<Control>();
		long deadline = System.currentTimeMillis() + 60000;
		Runnable user = new Runnable() {
			public void run() {
				Shell shell = container.getShell();
				if (shell == null || shell.isDisposed()) {
					display.timerExec(100, this);
					return;
				}
				TransRadio retry = find(shell, TransRadio.class);
				if (retry != null && !problemPages.contains(retry)) {
					problemPages.add(retry);
					if (problemPages.size() > 1) {
						throw new AssertionError("the Network Problem page came back after Cancel");
					}
					for (Button button : findAll(shell, Button.class)) {
						if ("Cancel".equals(button.getText())) {
							button.notifyListeners(SWT.Selection, new Event());
						}
					}
				}
				if (System.currentTimeMillis() > deadline) {
					throw new AssertionError("no Network Problem page");
				}
				display.timerExec(100, this);
			}
		};
		display.timerExec(100, user);
		SequenceResult result;
		boolean closed;
		try {
			result = wizard.run(context, container);
			closed = container.getShell().isDisposed();
		} finally {
			display.timerExec(-1, user);
			display.dispose();
			CommunicationsServices.setActiveServerURI(null);
			CommunicationsServices.setActiveConnectionSettings(null, false);
		}

		assertEquals(1, problemPages.size(), "Network Problem pages");
		assertEquals(null, context.scopedContext(null).getContext(IUnexpectedErrorContext.class).getFailurePoint(), "the load failed");
		assertEquals(SequenceResult.SequenceResultType.BREAK, result.getType());
		assertTrue(closed, "the wizard's window is closed");
	}

	private static <T> T find(Composite parent, Class<T> type) {
		List<T> all = findAll(parent, type);
		return all.isEmpty() ? null : all.get(0);
	}

	private static <T> List<T> findAll(Composite parent, Class<T> type) {
		List<T> result = new ArrayList<T>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child) && child.isVisible()) {
				result.add(type.cast(child));
			}
			if (child instanceof Composite) {
				result.addAll(findAll((Composite) child, type));
			}
		}
		return result;
	}
}
