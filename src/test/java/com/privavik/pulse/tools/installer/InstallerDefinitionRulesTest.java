package com.privavik.pulse.tools.installer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.tools.installer.builder.InstallerBuildConfigurationKeys;
import com.privavik.pulse.tools.installer.builder.PulseBuilderKeys;
import com.privavik.pulse.installer.model.parser.ModelParserException;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.ServiceLoader;

import org.eclipse.core.internal.runtime.InternalPlatform;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/** The parts of a definition that the schema asks for. */
class InstallerDefinitionRulesTest {

	/**
	 * A definition with a target is built, and the build reads its installer-build, install
	 * definition, runtime settings and configuration; a package's definition, which holds only
	 * its include, stays valid.
	 */
	@Test
	void targetNeedsWhatItsBuildReads(@TempDir Path dir) throws Exception {
		String linux = Files.readString(new File(getClass().getResource("/installer-tools/linux.xml").toURI()).toPath());
		for (String part : new String[] { "installer-build", "install-definition", "runtime-settings", "configuration" }) {
			Path without = dir.resolve(part + ".xml");
			Files.writeString(without, linux.replaceAll("(?s)<" + part + "(/>|>.*?</" + part + ">)", ""));
			ModelParserException e = assertThrows(ModelParserException.class,
					() -> ValidatedModelMarshaller.getInstance().unmarshalDefinition(without.toFile()), part);
			assertTrue(String.valueOf(e.getCause()).contains(part), part + ": " + e.getCause());
		}

		Files.writeString(dir.resolve("installer.xml"),
				"<installer-definition><include src=\"configuration.xml\"/></installer-definition>");
		Files.writeString(dir.resolve("configuration.xml"), "<installer-include><configuration><applicability><global/>"
				+ "</applicability><text key=\"oneinstall.workspace.folder.name\">IntelliJ</text></configuration></installer-include>");
		MInstallerDefinition packageDefinition = ValidatedModelMarshaller.getInstance().unmarshalDefinition(
				dir.resolve("installer.xml").toFile());
		assertEquals(1, packageDefinition.getConfiguration().size());
	}

	/** A locale's build image named by a relative path is read from the resource root, not the working folder. */
	@Test
	void imageKeyReadsFromResourceRoot(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("installer.xml"), "<installer-definition><configuration><applicability><locale language=\"de\"/>"
				+ "</applicability><image key=\"pulse.build.installer.windows.icon\" src=\"icon.ico\"/></configuration></installer-definition>");
		Files.write(dir.resolve("icon.ico"), new byte[] { 1, 2, 3 });
		MInstallerDefinition definition = ValidatedModelMarshaller.getInstance().unmarshalDefinition(dir.resolve("installer.xml").toFile());
		InstallerBuildConfigurationKeys keys = new InstallerBuildConfigurationKeys(definition.getConfiguration(), dir.toFile());
		// the keys ask the platform for its locale, as they do in the installer command's Equinox
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
				.newFramework(Map.of(Constants.FRAMEWORK_STORAGE, dir.resolve("osgi").toString(), "osgi.nl", "de"));
		framework.init();
		InternalPlatform.getDefault().start(framework.getBundleContext());
		try {
			assertArrayEquals(new byte[] { 1, 2, 3 }, keys.get(PulseBuilderKeys.INSTALLER_WINDOWS_ICON));
		} finally {
			InternalPlatform.getDefault().stop(framework.getBundleContext());
			framework.stop();
			framework.waitForStop(60000);
		}
	}
}
