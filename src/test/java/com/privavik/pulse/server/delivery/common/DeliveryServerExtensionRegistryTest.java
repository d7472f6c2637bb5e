/*
 * Writes two jars into a temporary folder and has DeliveryServerExtensionRegistry load them. The
 * external-users implementation named in one jar's manifest must be created even though the other
 * jar has no manifest.
 */
package com.privavik.pulse.server.delivery.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUsersExtension;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads the server's extensions from a folder as the server does at start.
 */
class DeliveryServerExtensionRegistryTest {

	public static class ExternalUsers implements DeliveryExternalUsersExtension {
	}

	@Test
	void aJarWithoutManifestLeavesTheDeclaredExtensionLoading(@TempDir File folder) throws Exception {
		// An empty jar with no manifest at all; loading has to go on past it.
		new JarOutputStream(new FileOutputStream(new File(folder, "a-library.jar"))).close();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue(DeliveryServerExtensionRegistry.EXTERNAL_USERS_IMPLEMENTATION_MANIFEST_KEY,
				ExternalUsers.class.getName());
		new JarOutputStream(new FileOutputStream(new File(folder, "b-users.jar")), manifest).close();

		DeliveryServerExtensionRegistry.getInstance().loadExtensions(folder);

		assertTrue(DeliveryServerExtensionRegistry.getInstance().getExtension(DeliveryExternalUsersExtension.class) instanceof ExternalUsers);
	}
}
