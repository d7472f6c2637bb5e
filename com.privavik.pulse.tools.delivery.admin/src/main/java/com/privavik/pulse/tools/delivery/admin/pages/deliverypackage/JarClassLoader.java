/*
 * Class loader that resolves a class by asking, in turn, the supplied loader, the system class
 * loader and finally the given jar file. It defines the class from the jar's bytes only when both
 * loaders fail. loadClass skips the usual parent-first delegation, so every new lookup goes
 * through findClass. Resources are addressed as jar: URLs into the same file.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.tools.delivery.admin.internal.Activator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.JarFile;

public class JarClassLoader extends ClassLoader {

    /**
     * A new JarFile is opened and closed for each class read from it, so no handle stays open.
     */
    private File jarFile;
    private ClassLoader loader;

    public JarClassLoader(File jarFile, ClassLoader loader) {
        // loadClass goes to findClass for any class it has not defined yet, so this parent is never
        // consulted for classes.
        super(Activator.class.getClassLoader());
        this.jarFile = jarFile;
        this.loader = loader;
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        Class<?> loaded = findLoadedClass(name);
        // A class this loader has already defined is returned as is; calling defineClass again for
        // the same name would throw a LinkageError.
        return loaded != null ? loaded : findClass(name);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] b = null;
        try {
            return loader.loadClass(name);
        } catch (Exception ex) {
            try {
                return findSystemClass(name);
            } catch (Exception e) {
                // now load the class from the jar file
                try {
                    JarFile jar = new JarFile(jarFile);
                    try {
                        // Maps a binary name to its entry path, e.g. com.x.Outer$Inner becomes
                        // com/x/Outer$Inner.class.
                        String resourceClass = name.replaceAll("\\.", "/");
                        InputStream in = jar.getInputStream(jar.getJarEntry(resourceClass + ".class"));
                        try {

                            ByteArrayOutputStream bout = new ByteArrayOutputStream();
                            // Reads one byte per call until read returns -1 at the end of the
                            // stream.
                            int nextByte = in.read();
                            while (-1 != nextByte) {
                                bout.write(nextByte);
                                nextByte = in.read();
                            }
                            b = bout.toByteArray();
                        } finally {
                            in.close();
                        }
                    } finally {
                        jar.close();
                    }
                    // A null ProtectionDomain gives the class the default domain. Any exception
                    // while opening or reading the jar is caught below, so the method ends in
                    // ClassNotFoundException.
                    return defineClass(name, b, 0, b.length, null);
                } catch (Exception ex2) {
                    // class not found in the jar file either
                }
            }
        }
        // Reached when all three lookups fail.
        throw new ClassNotFoundException(name);
    }

    @Override
    public URL findResource(String name) {
        try {
            // The URL is built from the name alone; the entry is not looked up here. Null is
            // returned only if the file path cannot be turned into a URL.
            String urlPath = jarFile.toURI().toURL().toString();
            return new URL("jar:" + urlPath + "!/" + name);
        } catch (Exception ex) {
            // no URL can be built for this resource
        }
        return null;
    }
}
