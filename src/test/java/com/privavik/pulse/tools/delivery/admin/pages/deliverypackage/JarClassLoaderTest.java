/*
 * Compiles a one-class source into the temporary folder with the system compiler and packs only
 * its class file into a jar. A JarClassLoader is then built over that jar, with the test's class
 * loader as parent. The tests check that loading the class twice gives the same Class, and that an
 * unknown name throws ClassNotFoundException.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A loader over a jar whose class no other loader knows. */
class JarClassLoaderTest {

	@TempDir
	Path dir;

	private JarClassLoader loaderOverJarWith(String className) throws Exception {
		Path source = Files.writeString(dir.resolve(className + ".java"), "public class " + className + " {}");
		// Needs a JDK: on a runtime without a compiler, getSystemJavaCompiler returns null.
		ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), source.toString());
		File jar = dir.resolve("only.jar").toFile();
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()))) {
			// The entry sits at the jar's root, so the class is in the default package and loads
			// by its bare name.
			out.putNextEntry(new JarEntry(className + ".class"));
			out.write(Files.readAllBytes(dir.resolve(className + ".class")));
		}
		return new JarClassLoader(jar, getClass().getClassLoader());
	}

	@Test
	void classOnlyInTheJarLoadsTwiceAsTheSameClass() throws Exception {
		JarClassLoader loader = loaderOverJarWith("OnlyInJar");
		// assertSame: the second call must return the class defined by the first, not a second
		// definition.
		assertSame(loader.loadClass("OnlyInJar"), loader.loadClass("OnlyInJar"));
	}

	@Test
	void classFoundNowhereIsNotFound() throws Exception {
		JarClassLoader loader = loaderOverJarWith("OnlyInJar");
		assertThrows(ClassNotFoundException.class, () -> loader.loadClass("NotAnywhere"));
	}
}
