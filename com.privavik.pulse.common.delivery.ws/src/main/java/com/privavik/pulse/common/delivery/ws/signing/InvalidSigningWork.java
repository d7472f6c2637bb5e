/*
 * Checked exception carrying only a message string, so callers must declare or catch it.
 */
package com.privavik.pulse.common.delivery.ws.signing;

public class InvalidSigningWork extends Exception {
    private static final long serialVersionUID = 4654548528384352339L;

    public InvalidSigningWork(String message) {
        super( message );
    }
}
