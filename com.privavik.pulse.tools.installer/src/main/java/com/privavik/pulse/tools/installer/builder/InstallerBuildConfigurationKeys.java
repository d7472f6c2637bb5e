/*
 * Resolves installer build settings (text values, image bytes and image file paths) from a set of
 * configurations. It prefers the entry for the current platform locale and falls back to global
 * entries. At construction it maps each annotated Key constant of PulseBuilderKeys to its name. It
 * then copies values from the configurations into one global string map, one global map of
 * provider-backed images, and one string map per locale. Lookups by Key first translate the key to
 * its name, while lookups by string use the name directly. Image lookups try the locale map, then
 * global strings, then provider images, and finally read a path resolved against resourcesRoot
 * unless it is absolute.
 */
package com.privavik.pulse.tools.installer.builder;

import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.Key;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.model.MBoolean;
import com.privavik.pulse.installer.model.MConfiguration;
import com.privavik.pulse.installer.model.MImage;
import com.privavik.pulse.installer.model.MKeyedValue;
import com.privavik.pulse.installer.model.MLocale;
import com.privavik.pulse.installer.model.MText;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Platform;

public class InstallerBuildConfigurationKeys {

    /**
     * Holds each Key constant's KeyMeta name; constants without the annotation are absent, so Key
     * lookups for them return null.
     */
    private Map<Key, String> declaredKeys = new HashMap<Key, String>();

    /**
     * Global values held as strings: text, booleans via toString, and image sources that have no
     * provider.
     */
    private Map<String, String> globalKeys = new HashMap<String, String>();

    /**
     * Filled only from global configurations, because the locale fill passes null for this map.
     */
    private Map<String, MImage> globalImages = new HashMap<String, MImage>();

    /**
     * Keyed by locale string; each inner map holds the values of the first non-global
     * configuration seen for that locale.
     */
    private Map<String, Map<String, String>> localeKeys = new HashMap<String, Map<String, String>>();

    private final Set<MConfiguration> configuration;

    /**
     * Relative image sources are resolved under this directory.
     */
    private final File resourcesRoot;

    public InstallerBuildConfigurationKeys(Set<MConfiguration> configuration,
            File resourcesRoot) {
        this.configuration = configuration;
        this.resourcesRoot = resourcesRoot;
        // All later lookups read only the maps filled here, so the configuration set is read once,
        // at construction.
        fillConfigKeys();
    }

    private void fillConfigKeys() {
        // getFields returns public fields only; field.get(null) below needs them static, and a
        // failing field is skipped by the empty catch.
        Field[] declaredFields = PulseBuilderKeys.class.getFields();
        if (declaredFields != null) {
            for (Field field : declaredFields) {
                if (Key.class.isAssignableFrom(field.getType())) {
                    KeyMeta km = field.getAnnotation(KeyMeta.class);
                    if (km != null) {
                        try {
                            Object object = field.get(null);
                            declaredKeys.put((Key) object, km.name());
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }

        // Global configurations share one map, so for a duplicate key the configuration iterated
        // last wins, and the Set's iteration order decides which that is.
        for (MConfiguration cfg : configuration) {
            if (cfg.isGlobal()) {
                fillConfigKeys(cfg, globalKeys, globalImages);
            } else {
                MLocale locale = cfg.getApplicability().getLocale();
                // Only the first configuration for a locale string is filled; a later one for the
                // same locale is skipped entirely.
                if (localeKeys.get(locale.getLocaleString()) == null) {
                    localeKeys.put(locale.getLocaleString(),
                            new HashMap<String, String>());

                    // With a null image map, provider-backed images in locale configurations are
                    // stored as their src string instead.
                    fillConfigKeys(cfg, localeKeys.get(locale
                            .getLocaleString()), null);
                }
            }
        }
    }

    /**
     * Copies each unscoped keyed value into writeTo under its key; a later value with the same key
     * overwrites an earlier one.
     */
    private void fillConfigKeys(MConfiguration cfg,
            Map<String, String> writeTo, Map<String, MImage> writeImageTo) {
        Map<String, Set<MKeyedValue>> unscoped = cfg.getAllUnscopedKeyedValues();
        for (java.util.Map.Entry<String, Set<MKeyedValue>> entry : unscoped
                .entrySet()) {
            for (MKeyedValue img : entry.getValue()) {
                if (img instanceof MText) {
                    String src = ((MText) img).getValue();
                    writeTo.put(img.getKey(), src);
                }
                if (img instanceof MImage) {
                    // Images with a provider go to writeImageTo when one is given; otherwise their
                    // src is kept as a plain path string.
                    if (img.getProvider() != null && writeImageTo != null) {
                        writeImageTo.put(img.getKey(), (MImage) img);
                    } else {
                        String src = ((MImage) img).getSrc();
                        writeTo.put(img.getKey(), src);
                    }
                }
                if (img instanceof MBoolean) {
                    Boolean src = ((MBoolean) img).getValue();
                    // A null boolean is skipped, leaving any value already stored under that key.
                    if (src != null) {
                        writeTo.put(img.getKey(), src.toString());
                    }
                }
            }
        }
    }

    /**
     * Returns image bytes for a declared key. For example, with no locale entry and a global src
     * "img/logo.png", it reads resourcesRoot/img/logo.png. It returns null for an undeclared key,
     * a missing source, a missing file or directory, or an IOException.
     */
    public byte[] get(ImageKey key) {
        String keyName = declaredKeys.get(key);
        if (keyName == null) {
            return null;
        }
        String src = null;
        Map<String, String> localeMap = localeKeys.get(getLocale());
        if (localeMap != null) {
            src = localeMap.get(keyName);
        }
        if (src == null) {
            src = globalKeys.get(keyName);
        }
        try {
            // The provider image is consulted only when neither string map has a source, so a
            // string entry always shadows it.
            if (src == null) {
                MImage image = globalImages.get(keyName);
                if (image != null && image.getProvider() != null) {
                    InputStream is = image.getProvider().getResourceInputStream(
                            image.getSrc());
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    try {
                        StreamServices.copy(is, os);
                    } finally {
                        // Closing in finally releases the provider stream even if the copy throws.
                        is.close();
                    }
                    return os.toByteArray();
                }
            }
            if (src == null) {
                return null;
            }
            File imgPath = new File(src);
            // A relative source joins resourcesRoot; src "icons/a.png" with root /build/res gives
            // /build/res/icons/a.png.
            File file = imgPath.isAbsolute() ? imgPath : new File(resourcesRoot,
                    src);
            if (file.exists() && !file.isDirectory()) {
                InputStream is = new BufferedInputStream(new FileInputStream(
                        file));
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                try {
                    StreamServices.copy(is, os);
                } finally {
                    is.close();
                }
                return os.toByteArray();
            }
        } catch (IOException e) {
        }
        // Reached when there was no source, no regular file, or a caught IOException.
        return null;
    }

    /**
     * Resolves like get(ImageKey) but takes the raw name, bypassing declaredKeys, so any stored
     * key can be read.
     */
    public byte[] getImage(String key) {
        String src = null;
        Map<String, String> localeMap = localeKeys.get(getLocale());
        if (localeMap != null) {
            src = localeMap.get(key);
        }
        if (src == null) {
            src = globalKeys.get(key);
        }
        try {
            if (src == null) {
                MImage image = globalImages.get(key);
                if (image != null && image.getProvider() != null) {
                    InputStream is = image.getProvider().getResourceInputStream(
                            image.getSrc());
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    try {
                        StreamServices.copy(is, os);
                    } finally {
                        is.close();
                    }
                    return os.toByteArray();
                }
            }
            if (src == null) {
                return null;
            }
            File imgPath = new File(src);
            File file = imgPath.isAbsolute() ? imgPath : new File(resourcesRoot,
                    src);
            if (file.exists() && !file.isDirectory()) {
                InputStream is = new BufferedInputStream(new FileInputStream(
                        file));
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                try {
                    StreamServices.copy(is, os);
                } finally {
                    is.close();
                }
                return os.toByteArray();
            }
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Resolves like get(ImageKey) but yields a File; each provider-image lookup copies the data to
     * a new temporary file that is deleted at JVM exit.
     */
    public File getImagePath(ImageKey key) {
        String keyName = declaredKeys.get(key);
        if (keyName == null) {
            return null;
        }
        String src = null;
        Map<String, String> localeMap = localeKeys.get(getLocale());
        if (localeMap != null) {
            src = localeMap.get(keyName);
        }
        if (src == null) {
            src = globalKeys.get(keyName);
        }
        try {
            if (src == null) {
                MImage image = globalImages.get(keyName);
                if (image != null && image.getProvider() != null) {
                    InputStream is = image.getProvider().getResourceInputStream(
                            image.getSrc());
                    File file = File.createTempFile("img", ".img");
                    file.deleteOnExit();
                    try {
                        // The output stream is closed before the input stream, and both close even
                        // when the copy fails.
                        FileOutputStream os = new FileOutputStream(file);
                        try {
                            StreamServices.copy(is, os);
                        } finally {
                            os.close();
                        }
                    } finally {
                        is.close();
                    }
                    return file;
                }
            }
        } catch (Exception e) {
        }
        // If the provider copy threw, src is still null here, so the caught failure ends in null.
        if (src == null) {
            return null;
        }
        File imgPath = new File(src);
        File file = imgPath.isAbsolute() ? imgPath : new File(resourcesRoot,
                src);
        // Only an existing non-directory is returned; the path itself is returned rather than
        // copied.
        if (file.exists() && !file.isDirectory()) {
            return file;
        }
        return null;
    }

    /**
     * Raw-name variant of getImagePath(ImageKey), with the same order of sources and
     * temporary-file handling.
     */
    public File getImagePath(String key) {
        String src = null;
        Map<String, String> localeMap = localeKeys.get(getLocale());
        if (localeMap != null) {
            src = localeMap.get(key);
        }
        if (src == null) {
            src = globalKeys.get(key);
        }
        try {
            if (src == null) {
                MImage image = globalImages.get(key);
                if (image != null && image.getProvider() != null) {
                    InputStream is = image.getProvider().getResourceInputStream(
                            image.getSrc());
                    File file = File.createTempFile("img", ".img");
                    file.deleteOnExit();
                    try {
                        FileOutputStream os = new FileOutputStream(file);
                        try {
                            StreamServices.copy(is, os);
                        } finally {
                            os.close();
                        }
                    } finally {
                        is.close();
                    }
                    return file;
                }
            }
        } catch (Exception e) {
        }

        if (src == null) {
            return null;
        }
        File imgPath = new File(src);
        File file = imgPath.isAbsolute() ? imgPath : new File(resourcesRoot,
                src);
        if (file.exists() && !file.isDirectory()) {
            return file;
        }
        return null;
    }

    /**
     * A non-null locale value wins, otherwise the global value is returned; provider images are
     * never consulted, and an image's src string stored under this name is returned as text.
     */
    public String get(TextKey key) {
        String keyName = declaredKeys.get(key);
        if (keyName == null) {
            return null;
        }
        Map<String, String> localeMap = localeKeys.get(getLocale());
        if (localeMap != null) {
            String textValue = localeMap.get(keyName);
            if (textValue != null) {
                return textValue;
            }
        }
        return globalKeys.get(keyName);
    }

    /**
     * Raw-name variant of get(TextKey), bypassing declaredKeys.
     */
    public String getText(String key) {
        Map<String, String> localeMap = localeKeys.get(getLocale());
        if (localeMap != null) {
            String textValue = localeMap.get(key);
            if (textValue != null) {
                return textValue;
            }
        }
        return globalKeys.get(key);
    }

    /**
     * Platform.getNL gives the Eclipse runtime's locale string, such as "en_US"; locale maps apply
     * only when it equals an MLocale's getLocaleString exactly.
     */
    private String getLocale() {
        return Platform.getNL();
    }
}
