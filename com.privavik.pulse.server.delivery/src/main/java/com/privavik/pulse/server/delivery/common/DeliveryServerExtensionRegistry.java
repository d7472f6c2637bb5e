/*
 * Finds and instantiates server extensions from jar files in a folder. Each recognized extension
 * is described by a meta entry that gives its interface, a default implementation class and a
 * manifest key. loadExtensions reads the main manifest attributes of every jar. It picks the class
 * named under that key, or else the default, loads it through a class loader over those jars, and
 * stores an instance keyed by the interface. getExtension and getRegisteredExtensions read that
 * map, so they find nothing until loadExtensions has stored something.
 */
package com.privavik.pulse.server.delivery.common;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.ping.ServerExtension;
import com.privavik.pulse.server.delivery.extension.IDeliveryServerExtension;
import com.privavik.pulse.server.delivery.extension.user.DeliveryExternalUsersExtension;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;

/**
 * Recognizes and enables extensions to this server.
 *
 */
public class DeliveryServerExtensionRegistry {

    private static final DeliveryServerExtensionRegistry instance = new DeliveryServerExtensionRegistry();

    /**
     * Filled only by setExtension, which loadExtensions calls after checking that the instance
     * implements its key.
     */
    private final Map<Class<? extends IDeliveryServerExtension>, IDeliveryServerExtension> extensions = new HashMap<Class<? extends IDeliveryServerExtension>, IDeliveryServerExtension>();

    /**
     * Built once in the constructor and wrapped as unmodifiable; it is sorted by interface name,
     * which sets the order loadExtensions tries the extensions in.
     */
    private final SortedSet<DeliveryServerExtensionMeta> recognizedExtensions;

    public static DeliveryServerExtensionRegistry getInstance() {
        return instance;
    }

    public static final String EXTERNAL_USERS_IMPLEMENTATION_MANIFEST_KEY= "Delivery-External-Users";
    public static final String EXTERNAL_USERS_DEFAULT_IMPLEMENTATION_CLASS_NAME = "com.privavik.pulse.server.delivery.extension.DeliveryExternalUsersImpl";

    private DeliveryServerExtensionRegistry() {
        SortedSet<DeliveryServerExtensionMeta> ordering = new TreeSet<DeliveryServerExtensionMeta>();
        ordering.add(new DeliveryServerExtensionMeta(DeliveryExternalUsersExtension.class, EXTERNAL_USERS_DEFAULT_IMPLEMENTATION_CLASS_NAME, EXTERNAL_USERS_IMPLEMENTATION_MANIFEST_KEY, ServerExtension.EXTERNAL_USERS));
        this.recognizedExtensions = Collections.unmodifiableSortedSet(ordering);
    }

    public void loadExtensions(File folder) throws IOException {
        File[] jars = folder.listFiles(new JarFilenameFilter());
        // listFiles returns null when the folder is not a directory or cannot be read; those cases
        // and an empty folder only log and return.
        if (jars == null || jars.length == 0) {
            DeliveryLog.io().info("No server extensions installed in " + folder.getAbsolutePath());
            return;
        }
        DeliveryLog.io().info("Loading extensions installed in " + folder.getAbsolutePath());

        // Keyed by File so manifests are kept in pathname order, which decides the winner in
        // getDeclaredClassName; jars without a manifest are left out.
        SortedMap<File, Attributes> attributeSets = new TreeMap<File, Attributes>();
        for (File jar : jars) {
            JarFile jarFile = new JarFile(jar);
            try {
                Manifest manifest = jarFile.getManifest();
                if (manifest != null) {
                    attributeSets.put(jar, manifest.getMainAttributes());
                }
                DeliveryLog.io().info("Scanning for manifest in extension " + jar.getName());
            } finally {
                // Closed in finally so a failing manifest read does not leave the jar open; an
                // IOException from opening or reading still reaches the caller.
                jarFile.close();
            }
        }
        @SuppressWarnings("resource")
        URLClassLoader loader = new URLClassLoader(toURLArray(jars), this.getClass().getClassLoader());
        int extensionCount = 0;
        for (DeliveryServerExtensionMeta meta : recognizedExtensions) {
            boolean implementationDeclared = true;
            String classToInstantiate = getDeclaredClassName(meta.getImplementationManifestKey(), attributeSets);
            if (classToInstantiate == null) {
                implementationDeclared = false;
                classToInstantiate = meta.getDefaultImplementationClassName();
            }
            final Class<?> implementationClass;
            try {
                implementationClass = loader.loadClass(classToInstantiate);
            } catch (Throwable e) {
                if (implementationDeclared) {
                    DeliveryLog.io().log(Level.SEVERE, 
                            "Could not load " + classToInstantiate + ". " +
                            "The " + meta.getExtensionClass().getName() + " will be disabled.",
                            e);
                }
                continue;
            }
            Object extension;
            try {
                // Class.newInstance needs an accessible no-argument constructor; a failure
                // disables only this extension, and the loop moves on.
                extension = implementationClass.newInstance();
            } catch (Exception e) {
                DeliveryLog.io().log(Level.SEVERE, 
                        "Extension loading could not create instance of " + implementationClass.getName() + ". " +
                        "Does it declare a public, no-argument constructor? " +
                        "The " + meta.getExtensionClass().getName() + " will be disabled.",
                        e);
                continue;
            }
            // Checked before the cast in setExtension. A class that loads but does not implement
            // the interface is logged, with a ClassCastException for its stack trace, and skipped.
            if (meta.getExtensionClass().isAssignableFrom(extension.getClass())) {
                DeliveryLog.io().info(
                        "Extension loading will use " + 
                        implementationClass.getName() +
                        " to supply " + meta.getExtensionClass().getName());
                setExtension(meta.getExtensionClass(), (IDeliveryServerExtension) extension);
                extensionCount++;
            } else {
                DeliveryLog.io().log(Level.SEVERE, 
                        "Extension class " + implementationClass.getName() + " is not a subclass of " +
                        meta.getExtensionClass().getName() + " " +
                        "The " + meta.getExtensionClass().getName() + " will be disabled.",
                        new ClassCastException()
                        );
            }
        }
        // Reached when jars exist but nothing was stored, e.g. three jars with no declared key and
        // no loadable default class leave the count at 0.
        if (extensionCount == 0) {
            DeliveryLog.io().log(Level.SEVERE, "No extensions found while scanning extension libraries however " + jars.length + " extension libraries found"); 
        }
    }

    private String getDeclaredClassName(String manifestKey, SortedMap<File, Attributes> attributeSets) {
        String classToInstantiate = null;
        SortedSet<File> jarWithProperties = new TreeSet<File>();
        for (Map.Entry<File, Attributes> entry : attributeSets.entrySet()) {
            // Every jar is checked, and the value kept is the one from the last jar in pathname
            // order. E.g. if a.jar and b.jar both declare the key, b.jar's class is used and both
            // jars are named in the error.
            String value = entry.getValue().getValue(manifestKey);
            if (value != null) {
                classToInstantiate = value;
                jarWithProperties.add(entry.getKey());
            }
        }
        if (jarWithProperties.size() > 1) {
            DeliveryLog.io().log(
                    Level.SEVERE, 
                    "Multiple extension archives define " + manifestKey + ". " +
                    "Using " + classToInstantiate + ". " +
                    "Consider removing declarations from at least " +
                    "one of the following jars " + jarWithProperties);
        }
        // Null when no jar declares the key, which makes loadExtensions fall back to the default
        // class.
        return classToInstantiate;
    }

    private URL[] toURLArray(File[] jars) throws MalformedURLException {
        URL[] urls = new URL[jars.length];
        for (int i = 0; i < jars.length; ++i) {
            urls[i] = jars[i].toURI().toURL();
        }
        return urls;
    }

    private void setExtension(Class<? extends IDeliveryServerExtension> extensionClass, IDeliveryServerExtension extension) {
        // put replaces any earlier instance, so the newest wins. Within one loadExtensions call
        // each interface is set at most once, so this fires when extensions are loaded again.
        if (extensions.put(extensionClass, extension) != null) {
            DeliveryLog.io().severe(
                    "Multiple implementations of " + extensionClass.getName() + " have been provided. " +
                    "Remove extraneous extension jars or extension definitions.");
        }
    }

    /**
     * The unchecked cast matches because each stored value was checked to implement its key;
     * returns null for an extension that was not loaded.
     */
    @SuppressWarnings("unchecked")
    public <T extends IDeliveryServerExtension> T getExtension(Class<T> extensionToGet) {
        return (T) extensions.get(extensionToGet);
    }

    public SortedSet<ServerExtension> getRegisteredExtensions() {
        SortedSet<ServerExtension> result= new TreeSet<ServerExtension>();
        for (DeliveryServerExtensionMeta meta : recognizedExtensions) {
            if (extensions.containsKey(meta.getExtensionClass())) {
                result.add(meta.getExtension());
            }
        }
        // Returns null rather than an empty set when no extension is loaded, so callers must check
        // for null.
        if (result.isEmpty()) {
            return null;
        }
        return result;
    }

    public class JarFilenameFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            // Lower-cased first, so names ending in .JAR or .Jar are accepted as well.
            return name.toLowerCase().endsWith(".jar");
        }
    }

    private static class DeliveryServerExtensionMeta implements Comparable<DeliveryServerExtensionMeta>{

        private final Class<? extends IDeliveryServerExtension> extensionClass;
        private final String defaultImplementationClassName;
        private final String implementationManifestKey;
        private final ServerExtension serverExtension;

        public DeliveryServerExtensionMeta(
                Class<? extends IDeliveryServerExtension> extensionClass,
                String defaultImplementationClassName,
                String implementationManifestKey,
                ServerExtension serverExtension) {
            super();
            this.extensionClass = extensionClass;
            this.defaultImplementationClassName = defaultImplementationClassName;
            this.implementationManifestKey = implementationManifestKey;
            this.serverExtension = serverExtension;
        }

        public Class<? extends IDeliveryServerExtension> getExtensionClass() {
            return extensionClass;
        }

        public String getDefaultImplementationClassName() {
            return defaultImplementationClassName;
        }

        public String getImplementationManifestKey() {
            return implementationManifestKey;
        }

        public ServerExtension getExtension() {
            return serverExtension;
        }

        @Override
        public int compareTo(DeliveryServerExtensionMeta o) {
            // Orders by interface name; two entries for the same interface compare equal, so a
            // TreeSet keeps only one of them.
            if (this == o) {
                return 0;
            }
            return this.extensionClass.getName().compareTo(o.extensionClass.getName());
        }

    }

}
