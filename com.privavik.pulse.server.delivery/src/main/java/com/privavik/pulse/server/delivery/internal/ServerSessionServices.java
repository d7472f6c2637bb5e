/*
 * Keeps one server session ID for the loaded class. The ID is taken from Alert.assignNextID() when
 * the eager singleton is created, and getServerSessionID() returns it unchanged afterwards.
 */
package com.privavik.pulse.server.delivery.internal;

import com.privavik.pulse.common.delivery.model.alert.Alert;

public class ServerSessionServices {
    private static ServerSessionServices instance = new ServerSessionServices();

    private long sessionID;
    
    public static ServerSessionServices getInstance() {
        return instance;
    }

    private ServerSessionServices() {
        sessionID = Alert.assignNextID();
    }

    public long getServerSessionID() {
        return sessionID;
    }
}
