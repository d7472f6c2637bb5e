package com.privavik.pulse.installer.annotation;

/**
 * Marker for interfaces whose KeyMeta fields declare configuration keys.
 */
public interface ConsumedKeySet {
}
