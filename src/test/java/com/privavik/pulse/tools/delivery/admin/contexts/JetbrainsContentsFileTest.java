/*
 * Writes a plugin jar that holds only META-INF/plugin.xml and checks the name, version, id and
 * required dependencies that JetbrainsContentsFile reads from it. It then checks how
 * JetBrainsSoftwareUtil turns JetBrains version strings into OSGi versions, including one string
 * it rejects with null.
 */
package com.privavik.pulse.tools.delivery.admin.contexts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.privavik.secure.jetbrains.plugin.inspector.model.PluginId;
import com.privavik.secure.jetbrains.plugin.inspector.util.JetBrainsSoftwareUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JetbrainsContentsFileTest {

	@TempDir
	File dir;

	@Test
	void readsNameVersionAndRequiredDependsOfAPluginJar() throws Exception {
		File jar = new File(dir, "tool.jar");
		// The try-with-resources closes the stream, which finishes the zip before
		// JetbrainsContentsFile opens it below.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new ZipEntry("META-INF/plugin.xml"));
			out.write(("<idea-plugin><name>Tool</name><version>1.0-SNAPSHOT</version>"
					+ "<depends>com.example.base</depends>"
					+ "<depends optional=\"true\" config-file=\"x.xml\">com.example.extra</depends></idea-plugin>")
					.getBytes(StandardCharsets.UTF_8));
		}
		JetbrainsContentsFile file = new JetbrainsContentsFile(jar);
		assertEquals("Tool", file.getSoftwareName());
		assertEquals("1.0-SNAPSHOT", file.getVersion());
		// without an id the name is the id
		assertEquals("Tool", file.getDescriptor().getPluginId().getIdString());
		// The optional dependency on com.example.extra is left out, so the set holds only the
		// required one.
		assertEquals(Collections.singleton(new PluginId("com.example.base")), file.getDescriptor().getDepends());
	}

	@Test
	void convertsJetBrainsVersionsToOSGi() {
		// The missing micro part becomes 0, and the suffix after the dash becomes the qualifier.
		assertEquals("1.0.0.SNAPSHOT", JetBrainsSoftwareUtil.convertToOSGiVersion("1.0-SNAPSHOT").toString());
		// Of the five numeric parts, three fill major, minor and micro, and the last two are
		// joined by an underscore into the qualifier "4_5".
		assertEquals("1.2.3.4_5", JetBrainsSoftwareUtil.convertToOSGiVersion("1.2.3.4.5").toString());
		assertEquals("193.5233.102", JetBrainsSoftwareUtil.convertToOSGiVersion("193.5233.102").toString());
		// A version string with no number yields null rather than an exception.
		assertNull(JetBrainsSoftwareUtil.convertToOSGiVersion("beta"));
	}
}
