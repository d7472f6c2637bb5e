/*
 * Holds one shared control server URI for the process; it must be set during initialization before
 * anything reads it.
 */
package com.privavik.pulse.server.delivery.common;

import java.net.URI;

public class DeliveryServerURIsService {

    private static final DeliveryServerURIsService instance = new DeliveryServerURIsService();

    private URI controlServerURI;

    public static DeliveryServerURIsService getInstance() {
        return instance;
    }

    public URI getControlServerURI() {
        // Throws until setControlServerURI has stored a non-null value; storing null later makes
        // reads fail again.
        if (controlServerURI == null) {
            throw new IllegalStateException(
                    "setControlServerURI() must be called during server initialization");
        }
        return controlServerURI;
    }
    
    public void setControlServerURI(URI controlServerURI) {
        this.controlServerURI = controlServerURI;
    }
}
