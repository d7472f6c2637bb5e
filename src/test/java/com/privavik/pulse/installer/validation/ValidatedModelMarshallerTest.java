/*
 * Reads installer definitions and instances from test resources under /installer/ with
 * ValidatedModelMarshaller. It checks the values merged from an include, a write-read-write round
 * trip through marshalMeta, rejection of a file outside the schema, and InstallerModelValidator's
 * verdict on two instances.
 */
package com.privavik.pulse.installer.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.installer.context.base.ConfigurationContextImpl;
import com.privavik.pulse.installer.model.MImage;
import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MText;
import com.privavik.pulse.installer.model.parser.ModelParserException;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;

import org.eclipse.core.runtime.IStatus;
import org.exolab.castor.xml.MarshalException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValidatedModelMarshallerTest {

	private final ValidatedModelMarshaller marshaller = ValidatedModelMarshaller.getInstance();

	private static File resource(String name) throws Exception {
		// The resources must lie on the file system: new File(URI) accepts only file URIs, so a
		// resource inside a jar fails here.
		return new File(ValidatedModelMarshallerTest.class.getResource("/installer/" + name).toURI());
	}

	@Test
	void readsDefinitionWithIncludeAndWritesItBackEqual(@TempDir Path dir) throws Exception {
		MInstallerDefinition definition = marshaller.unmarshalDefinition(resource("installer.xml"));

		// the definition's own value wins over its include; the include adds the rest
		assertEquals("Product", ((MText) definition.getGlobalConfiguration().getValues().stream()
				.filter(v -> v.getKey().equals("title")).findFirst().get()).getValue());
		// Three values in all: the definition's own title plus the rest from the include.
		assertEquals(3, definition.getGlobalConfiguration().getValues().size());
		assertEquals(1, definition.getConfigurationByLocaleID("de_AT").getValues().size());
		assertEquals("1.8", definition.getTargetByName("windows").getNativeInstaller().getPlatforms().getWindows().getJre()
				.getMinimumSystemJreVersionSafe().getConfigVersion());
		assertEquals("undo", definition.getSequenceByID("install").getSteps().get(0).getRuns().get(0).getProcessors().get(0)
				.getOnRedirects().first().getSequence());
		MImage logo = definition.getGlobalConfiguration().getImages().get(0);
		try (InputStream in = logo.getProvider().getResourceInputStream(logo.getSrc())) {
			// Reading a first byte shows that the provider resolves the logo's src to the image
			// data, not to an empty stream, which would give -1.
			assertEquals(0x89, in.read());
		}

		StringWriter first = new StringWriter();
		marshaller.marshalMeta(definition, first);
		Path copy = dir.resolve("installer.xml");
		Files.writeString(copy, first.toString());
		// configuration.xml is copied beside the written copy, so the include it names resolves
		// from the new folder as it did from the resource folder.
		Files.copy(resource("configuration.xml").toPath(), dir.resolve("configuration.xml"));
		StringWriter second = new StringWriter();
		marshaller.marshalMeta(marshaller.unmarshalDefinition(copy.toFile()), second);
		// Equal text after write, read and write again shows that marshalMeta keeps everything
		// unmarshalDefinition reads back.
		assertEquals(first.toString(), second.toString());
	}

	@Test
	void rejectsDefinitionOutsideTheSchema() throws Exception {
		ModelParserException e = assertThrows(ModelParserException.class, () -> marshaller.unmarshalDefinition(resource("broken.xml")));
		// The parser wraps Castor's MarshalException; its message names the offending element and
		// its toString names the file.
		MarshalException cause = assertInstanceOf(MarshalException.class, e.getCause());
		assertTrue(cause.getMessage().contains("stage"), cause.getMessage());
		assertTrue(cause.toString().contains("broken.xml"), cause.toString());
	}

	@Test
	void instanceRedirectingToAnUnknownSequenceIsInvalid() throws Exception {
		// Validated for the windows target with empty id sets; exactly one child status,
		// mentioning "missing", is expected for the redirect to an unknown sequence.
		IStatus status = new InstallerModelValidator().validateInstance(resource("instance.xml"), "windows", "id",
				Collections.emptySet(), Collections.emptySet(), new HashSet<>(), new HashSet<>(), new HashSet<>());
		assertFalse(status.isOK());
		assertEquals(1, status.getChildren().length);
		assertTrue(status.getChildren()[0].getMessage().contains("missing"));
	}

	@Test
	void instanceWithAnEmptyConfigurationIsValid(@TempDir Path dir) throws Exception {
		Path instance = Files.writeString(dir.resolve("instance.xml"),
				"<installer-instance container=\"console\" primary-sequence=\"s\"><sequence id=\"s\"/>"
						+ "<configuration><applicability><global/></applicability></configuration></installer-instance>");
		assertTrue(new InstallerModelValidator().validateInstance(instance.toFile(), "windows", "id", Collections.emptySet(),
				Collections.emptySet(), new HashSet<>(), new HashSet<>(), new HashSet<>()).isOK());
		// Building a configuration context from this instance, with a global applicability and no
		// values, must not throw.
		ConfigurationContextImpl.fromModel(marshaller.unmarshalInstance(instance.toFile()), dir.toFile());
	}
}
