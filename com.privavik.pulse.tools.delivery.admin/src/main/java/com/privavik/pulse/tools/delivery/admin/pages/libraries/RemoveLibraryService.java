/*
 * Holds one process-wide flag that callers set and read to mark whether a library removal is
 * running.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

public class RemoveLibraryService {

    private static RemoveLibraryService instance;
    
    private boolean isRunning=false;
    
    private RemoveLibraryService() {
        // empty
    }
    
    /**
     * Creates the single instance lazily on the first call; later calls return that same object.
     */
    public static RemoveLibraryService getInstance() {
        if (instance == null) {
            instance = new RemoveLibraryService();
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
