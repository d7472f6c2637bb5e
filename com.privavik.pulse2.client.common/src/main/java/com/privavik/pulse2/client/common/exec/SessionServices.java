/*
 * Keeps the process-wide state of the current session in static fields: the user name, realm and
 * blueprint IDs, whether the explorer runs, its ExplorerData, and a clock offset to the server. It
 * also keeps, per blueprint primary ID, the default directory to use when repairing that
 * blueprint. This map lives only in memory, while the cache location registered along with it is
 * written to the persisted client properties.
 */
package com.privavik.pulse2.client.common.exec;

import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SessionServices {

    private static String username;
    private static String realmId;
    /**
     * Milliseconds added to the local clock to get server time; e.g. 5000 means the server is five
     * seconds ahead.
     */
    private static long serverTimeOffset;
    private static String blueprintId;
    private static boolean explorerRunning;
    private static Map<String, File> cachedLocationsForRepair = new HashMap<String, File>();
    private static ExplorerData explorerData;

    public static String getUsername() {
        return username;
    }

    public static String getRealmId() {
        return realmId;
    }

    public static void setUsername(String username) {
        SessionServices.username = username;
    }

    public static void setRealmId(String realmId) {
        SessionServices.realmId = realmId;
    }

    public static void setServerTimeOffset(long serverTimeOffset) {
        SessionServices.serverTimeOffset = serverTimeOffset;
    }

    public static long getServerTimeOffset() {
        return serverTimeOffset;
    }

    /**
     * Computed fresh on each call from the local clock, so it follows any change to the local
     * clock.
     */
    public static Date getServerTime() {
        return new Date(System.currentTimeMillis() + serverTimeOffset);
    }

    public static String getBlueprintId() {
        return blueprintId;
    }

    public static void setBlueprintId(String blueprintId) {
        SessionServices.blueprintId = blueprintId;
    }

    public static boolean isExplorerRunning() {
        return explorerRunning;
    }

    public static void setExplorerRunning(boolean explorerRunning) {
        SessionServices.explorerRunning = explorerRunning;
    }

    public static void registerBlueprintDefaultDirForRepair(
            ClientBlueprint blueprint, File defaultDir, File cacheLocation) {
        // A second registration for the same primary ID replaces the earlier directory.
        cachedLocationsForRepair.put(blueprint.getPrimaryID(), defaultDir);
        // Only the last cache location is stored, whichever blueprint registered it.
        PulseClientProperties
                .setProperty(
                        "com.privavik.pulse.client.previous.common.cache.location", //$NON-NLS-1$
                        cacheLocation.getAbsolutePath());
        PulseClientProperties.persist();
    }

    /**
     * Null if nothing was registered for this ID or it has been cleared.
     */
    public static File getDefaultDirectoryForRepairedBlueprint(String primaryId) {
        return cachedLocationsForRepair.get(primaryId);
    }

    public static void setExplorerData(ExplorerData explorerData) {
        SessionServices.explorerData = explorerData;
    }

    public static ExplorerData getExplorerData() {
        return explorerData;
    }

    public static void clearBlueprintDefaultDirForRepair(String primaryId) {
        cachedLocationsForRepair.remove(primaryId);
    }

}
