package com.privavik.pulse.server.delivery.jpa.internal;

/**
 * Anchors the JPA bundle: the server hands this class's loader to EclipseLink, which reads the
 * bundle's META-INF/persistence.xml (unit "SDC") and loads the entities and the JDBC driver
 * through it.
 */
public class Activator {
}
