/*
 * Checks that the modules sequence ID recorded by synchronizing with a server is read back after
 * AgentModuleManager starts again on the same folder.
 */
package com.privavik.pulse.tools.delivery.workservice.ui.module;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privavik.pulse.common.delivery.model.agent.AgentModuleDescriptors;

import java.net.URI;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentModuleManagerTest {

	@Test
	void keepsTheServersNewSequenceIdAcrossARestart(@TempDir Path dir) throws Exception {
		URI server = new URI("http://hub.invalid:8443/");
		AgentModuleManager.startup(dir.toFile());
		AgentModuleDescriptors descriptors = new AgentModuleDescriptors();
		descriptors.setDescriptorsSequenceID(7);
		AgentModuleManager.getInstance().synchronizeModules(server, descriptors, null);

		// A second startup on the same folder, so 7 can only come from what was stored there.
		AgentModuleManager.startup(dir.toFile());

		assertEquals(7, AgentModuleManager.getInstance().getModulesSequenceIDFor(server));
	}
}
