/*
 * Runs the Get Packs wizard against a server address where nothing listens, with a user simulated
 * by a timer that presses Cancel on the Network Problem page, and checks that the wizard ends with
 * a BREAK result and a closed window after that page showed once. Setup goes in order: a free
 * port, console settings and machine, a server runtime file and the AdminConsoleRoot built from
 * it, the active connection, then a child machine, context and container wired as GetPacksService
 * does. The timer runnable runs on the UI thread while wizard.run dispatches events, and records
 * each distinct visible radio it finds in problemPages. The finally block stops the timer,
 * disposes the display and clears the connection before the assertions read the collected state.
 */
package com.privavik.pulse.tools.delivery.admin.pages.softwarepack;

import static com.privavik.pulse.tools.delivery.admin.Controls.findAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransRadio;
import com.privavik.pulse.installer.context.IBaseContextProvider;
import com.privavik.pulse.installer.context.InstallerContextProvider;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.machine.ISequenceMachine;
import com.privavik.pulse.installer.machine.SequenceMachine;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;
import com.privavik.pulse.tools.delivery.admin.ConsoleSettings;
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
		// A socket bound to port 0 gets a free port from the system and is closed at once, so
		// connections to that port are refused.
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// The console settings point at the same dead port.
		ConsoleSettings settings = new ConsoleSettings(dir.resolve("settings"), "http://127.0.0.1:" + port + "/");
		SequenceMachine console = settings.machine(settings.instance.getPrimarySequence());

		// the server's data as a login syncs it: a server runtime without a get-packs-url
		Path data = Files.createDirectories(dir.resolve("data/system-config"));
		// The runtime file carries only a localhost binding and no get-packs-url element.
		Files.writeString(data.resolve("server-runtime.xml"), "<server-runtime><web-mappings><bind-localhost/></web-mappings></server-runtime>");
		// The constructors are private, so they are opened by reflection to build a DataService on
		// the test's data folder without touching the static instances.
		Constructor<DataService> dataService = DataService.class.getDeclaredConstructor(File.class);
		dataService.setAccessible(true);
		Constructor<DeliveryDataService> deliveryDataService = DeliveryDataService.class.getDeclaredConstructor(DataService.class);
		deliveryDataService.setAccessible(true);
		AdminConsoleRoot.setInstance(deliveryDataService.newInstance(dataService.newInstance(dir.resolve("data").toFile()))
				.get(AdminConsoleRoot.class, new NullProgressMonitor()).iterator().next());
		// Only getConfiguration answers, with the settings' configuration; all other dashboard
		// calls return null.
		IAdminDashboard dashboard = (IAdminDashboard) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IAdminDashboard.class },
				(proxy, method, args) -> method.getName().equals("getConfiguration") ? settings.configuration : null);

		// the connection to the server as the console's login sets it
		URI server = URI.create("http://127.0.0.1:" + port + "/");
		// The connection settings and server URI both name the dead port; they are reset in the
		// finally block below.
		CommunicationsServices.setActiveConnectionSettings(new SystemConnectionSettings(
				CommunicationsServices.getLibrary("com.privavik.pulse2.common.http.native"), server), false);
		CommunicationsServices.setActiveServerURI(server);
		Display display = Display.getDefault();
		Shell consoleShell = new Shell(display);
		// as GetPacksService.showGetPacksWizard does
		ISequenceMachine wizard = console.newIsolatedChildMachine("oneinstall.admin.get.packs");
		IBaseContextProvider context = InstallerContextProvider.createContext(wizard);
		GetPacksContainer container = new GetPacksContainer(consoleShell);
		// The container is set before the scoped contexts keyed by it are fetched.
		context.setContainer(container);
		context.scopedContext(container).getContext(IGetPacksContext.class).setDashboard(dashboard);
		// The definition path is relative, so the test must run from the folder that holds the
		// admin module's directory.
		context.scopedContext(container).getContext(IInstallerInstanceContext.class).getInstallerInstance()
				.mergeWith(ValidatedModelMarshaller.getInstance().unmarshalDefinition(
						new File("com.privavik.pulse.tools.delivery.admin/src/main/resources/definitions/get-packs/installer.xml").toURI()));

		// the user: Cancel on each Network Problem page that comes up
		List<Control> problemPages = new ArrayList<Control>();
		// The simulated user gives up after sixty seconds without a Network Problem page.
		long deadline = System.currentTimeMillis() + 60000;
		Runnable user = new Runnable() {
			public void run() {
				Shell shell = container.getShell();
				// Until the wizard's window exists the runnable only reschedules itself.
				if (shell == null || shell.isDisposed()) {
					display.timerExec(100, this);
					return;
				}
				// The first visible radio is taken as the mark of the Network Problem page.
				TransRadio retry = findAll(shell, TransRadio.class).stream().filter(Control::isVisible).findFirst().orElse(null);
				if (retry != null && !problemPages.contains(retry)) {
					problemPages.add(retry);
					// A second distinct radio means the page was built again after Cancel.
					if (problemPages.size() > 1) {
						throw new AssertionError("the Network Problem page came back after Cancel");
					}
					for (Button button : findAll(shell, Button.class)) {
						if (button.isVisible() && "Cancel".equals(button.getText())) {
							// Cancel is pressed by sending a Selection event to every visible
							// button labelled "Cancel".
							button.notifyListeners(SWT.Selection, new Event());
						}
					}
				}
				if (System.currentTimeMillis() > deadline) {
					throw new AssertionError("no Network Problem page");
				}
				// Rescheduled every 100 ms while the wizard runs.
				display.timerExec(100, this);
			}
		};
		display.timerExec(100, user);
		SequenceResult result;
		boolean closed;
		try {
			result = wizard.run(context, container);
			// Read before the display is disposed in the finally block.
			closed = container.getShell().isDisposed();
		} finally {
			// A delay of -1 cancels the pending timer.
			display.timerExec(-1, user);
			display.dispose();
			CommunicationsServices.setActiveServerURI(null);
			CommunicationsServices.setActiveConnectionSettings(null, false);
		}

		// Exactly one Network Problem page was seen.
		assertEquals(1, problemPages.size(), "Network Problem pages");
		// A null failure point means no unexpected error was recorded, so the failed load went to
		// the Network Problem page rather than the error page.
		assertEquals(null, context.scopedContext(null).getContext(IUnexpectedErrorContext.class).getFailurePoint(), "the load failed");
		assertEquals(SequenceResult.SequenceResultType.BREAK, result.getType());
		assertTrue(closed, "the wizard's window is closed");
	}
}
