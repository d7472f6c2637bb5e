/*
 * Checked exception that carries only a message, with no cause constructor.
 */
package com.privavik.pulse.common.delivery.ws.signing;

public class Misconfigured extends Exception {
    private static final long serialVersionUID = -2174163831154448561L;

    public Misconfigured(String message) {
        super( message );
    }
}
