package com.privavik.pulse.tools.delivery.admin;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.installer.container.ui.base.PageToolkit;
import com.privavik.pulse.installer.context.InstallerContextProvider;
import com.privavik.pulse.installer.context.base.ConfigurationContextImpl;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.machine.SequenceDefinitions;
import com.privavik.pulse.installer.machine.SequenceMachine;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.runtime.ComponentRegistry;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse2.client.common.ClientBundleFramework;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * The console's settings folder as bin/console lays it out (the shipped definitions/console and a
 * server.xml), and the console's instance and configuration read from it as the installer
 * application reads them.
 */
public final class ConsoleSettings {

	public final Path folder;
	public final MInstallerInstance instance;
	public final ConfigurationContextImpl configuration;

	/**
	 * Lays the settings out in the folder, with a server.xml that gives the server's address when
	 * there is one.
	 */
	public ConsoleSettings(Path folder, String server) throws Exception {
		this.folder = ClientBundleFramework.copy(Paths.get(ConsoleSettings.class.getResource("/definitions/console").toURI()), folder);
		Files.writeString(folder.resolve("server.xml"), server == null ? "<installer-include/>"
				: "<installer-include><configuration><applicability><global/></applicability>"
						+ "<text key=\"control.server.uri\">" + server + "</text></configuration></installer-include>");
		instance = ValidatedModelMarshaller.getInstance().unmarshalInstance(folder.resolve("installer.xml").toFile());
		configuration = ConfigurationContextImpl.fromModel(instance, folder.toFile());
	}

	/**
	 * A machine of the instance that starts with the sequence, its session holding the
	 * configuration and the instance, as CommonInstallerApplication makes it.
	 */
	public SequenceMachine machine(String sequence) {
		SequenceMachine machine = new SequenceMachine(SequenceDefinitions.fromModel(instance), ComponentRegistry.getDefault(), sequence);
		machine.getSessionContext().putContext(IConfigurationContext.class, configuration);
		machine.getSessionContext().scopedContext(null).getContext(IInstallerInstanceContext.class).setInstallerInstance(instance);
		return machine;
	}

	/**
	 * A dashboard of the console's primary sequence: its toolkit, its configuration, a blank image
	 * for every image key and the default branding.
	 */
	public IAdminDashboard dashboard(Display display) {
		ClassLoader loader = getClass().getClassLoader();
		Image image = new Image(display, 48, 48);
		IImagesContext images = (IImagesContext) Proxy.newProxyInstance(loader, new Class<?>[] { IImagesContext.class }, (proxy, method, args) -> image);
		ITransBrandingProvider branding = new ITransBrandingProvider() {
		};
		PageToolkit toolkit = new PageToolkit(InstallerContextProvider.createContext(machine(instance.getPrimarySequence())).scopedContext(null));
		return (IAdminDashboard) Proxy.newProxyInstance(loader, new Class<?>[] { IAdminDashboard.class },
				(proxy, method, args) -> switch (method.getName()) {
				case "getBranding" -> branding;
				case "getImages" -> images;
				case "getToolkit" -> toolkit;
				case "getConfiguration" -> configuration;
				default -> null;
				});
	}
}
