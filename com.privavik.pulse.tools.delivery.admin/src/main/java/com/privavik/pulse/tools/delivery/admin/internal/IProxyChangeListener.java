package com.privavik.pulse.tools.delivery.admin.internal;

/**
 * A listener that will be notified when proxies will change in Eclipse.
 * 
 */
public interface IProxyChangeListener {
    
    /**
     * Called when proxies change directly or indirectly (settings change).
     */
    void notifyProxyChange();
    
}
