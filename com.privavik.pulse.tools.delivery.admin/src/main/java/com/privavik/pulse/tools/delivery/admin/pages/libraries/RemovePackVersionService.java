/*
 * Holds one process-wide flag that callers set and read to mark whether a pack version removal is
 * running.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

public class RemovePackVersionService {
    private static RemovePackVersionService instance;
    private boolean isRunning=false;
    
    private RemovePackVersionService() {
        // empty
    }
    
    /**
     * Creates the single instance lazily on the first call; later calls return that same object.
     */
    public static RemovePackVersionService getInstance() {
        if (instance == null) {
            instance = new RemovePackVersionService();
        }
        return instance;
    }
    
    public void setRunning(boolean running) {
        this.isRunning = running;
    }
    
    public boolean isRunning() {
        return isRunning;
    }
    
}
