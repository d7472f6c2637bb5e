package com.privavik.pulse.tools.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.parser.ModelParserException;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
}
