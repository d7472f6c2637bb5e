package com.privavik.pulse.tools.delivery.admin.internal;

/**
 * Listener to a successful authentication
 *
 */
public interface IConsoleAuthenticationListener {

    /**
     * The client was successfully authenticated.
     */
    void clientAuthenticated();

}
