package com.privavik.pulse.tools.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.parser.ModelParserException;
import com.privavik.pulse.installer.validation.ValidatedModelMarshaller;
import com.privavik.pulse2.commandline.common.AbstractCommandLineContributor;
import com.privavik.pulse2.commandline.common.CommandLineApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The installer command's help, and the parts of a definition that the schema asks for. */
class InstallerDefinitionRulesTest {

	@Test
	void helpListsTheCommandsOneOptionALine() throws Exception {
		System.setProperty("eclipse.launcher", "installer");
		System.setProperty("eclipse.launcher.name", "installer");
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		int exit;
		try {
			exit = CommandLineApplication.run(new String[] { "--installer", "--help" }, Collections
					.<AbstractCommandLineContributor> singletonList(new InstallerToolsCommandLineContributor()));
		} finally {
			System.setOut(out);
		}
		String help = buffer.toString("UTF-8");
		assertEquals(0, exit, help);
		for (String command : new String[] { "--build file", "--verify file", "--nls file", "--normalize file", "--guid",
				"--licensemachine", "--listpayments" })
			assertTrue(help.contains(command), help);
		assertTrue(help.matches("(?s).*--listpayments +List the payments for this user.*"), help);
	}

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
