/*
 * Checks that a settings folder laid out with a server address gives a configuration and an
 * instance as the console needs them. The configuration's texts come from the shipped include
 * files and from the written server.xml. The container id, the first run of the primary sequence
 * and the first processor of the startup sequence each resolve through the default component
 * registry to the console's own classes.
 */
package com.privavik.pulse.tools.delivery.admin.container;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privavik.pulse.installer.context.base.ConfigurationContextImpl;
import com.privavik.pulse.installer.machine.SequenceDefinitions;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.runtime.ComponentRegistry;
import com.privavik.pulse.tools.delivery.admin.ConsoleSettings;
import com.privavik.pulse.tools.delivery.admin.modules.AdminConsoleRegisterModule;
import com.privavik.pulse.tools.delivery.admin.pages.login.LoginKeys;
import com.privavik.pulse.tools.delivery.admin.processors.AdminConsoleInitializeClientProcessor;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reads the console's installer instance from a settings folder as bin/console lays it out (the
 * shipped definitions/console files and a server.xml) the way the installer application does.
 */
class AdminConsoleInstanceTest {

	@Test
	void readsTextsOfItsIncludesAndTheServerOfTheInstallation(@TempDir Path settings) throws Exception {
		// ConsoleSettings writes this address into server.xml as the control.server.uri text, and
		// the assertion below reads it back unchanged.
		ConsoleSettings console = new ConsoleSettings(settings, "http://127.0.0.1:9999/");
		MInstallerInstance instance = console.instance;

		ConfigurationContextImpl configuration = console.configuration;
		assertEquals("Log in to the Delivery Server", configuration.get(LoginKeys.PAGE_TITLE));
		assertEquals("http://127.0.0.1:9999/", configuration.get(AdminConsoleKeys.CONTROL_SERVER_URI));
		ComponentRegistry registry = ComponentRegistry.getDefault();
		assertEquals(AdminConsoleContainer.class, registry.resolve(instance.getContainer()));
		SequenceDefinitions sequences = SequenceDefinitions.fromModel(instance);
		// The chain of get(0) calls takes the first run of the primary sequence's first step; it
		// throws if that sequence has no steps or the step has no runs.
		assertEquals(AdminConsoleRegisterModule.class,
				registry.resolve(sequences.getSequence(instance.getPrimarySequence()).get(0).getRuns().get(0).getId()));
		// The startup sequence is named by its id, so it must exist in the instance that was read
		// from the folder.
		assertEquals(AdminConsoleInitializeClientProcessor.class, registry.resolve(
				sequences.getSequence("oneinstall.admin.console.startup").get(0).getRuns().get(0).getProcessors().get(0).getId()));
	}
}
