/*
 * Callback that receives one JarEntry together with an InputStream.
 */
package com.privavik.pulse.server.delivery.license;

import java.io.InputStream;
import java.util.jar.JarEntry;

public interface IJarEntryListener {
  public void accept( JarEntry jarEntry, InputStream is );
}
