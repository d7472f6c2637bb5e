/*
 * Shuts down the embedded Apache Derby database when the server stops, as a shutdown participant
 * with weight 50.
 */
package com.privavik.pulse.server.delivery.internal;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.service.IShutdownParticipant;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;

public class DerbyShutdownParticipant implements IShutdownParticipant {

    @Override
    public int getWeight() {
        return 50;
    }

    @Override
    public void stopped() {
        try {
            DeliveryLog.io().info("Shutting down embedded database");
            // An empty database name with shutdown=true asks Derby to shut down the whole embedded
            // engine, not a single database. Any SQLException is only logged, never rethrown.
            DriverManager.getConnection("jdbc:derby:;shutdown=true");
        } catch (SQLException ee) {
            DeliveryLog.io().log(Level.WARNING,
                    "Could not shut down the embedded storage cleanly", ee);
        }
    }
}
