package com.privavik.pulse.common.service;

/**
 * Participate in server shutdown procedure.
 */
public interface IShutdownParticipant {

    /**
     * Indicates that the participant is about to stop itself. Under no
     * circumstances should this method call System.exit!
     */
    void stopped();

    /**
     * Lower weighted participants will be closed before participants with higher
     * weights. The weight can be any integer between Integer.MIN_VALUE and
     * Integer.MAX_VALUE.
     */
    int getWeight();

}
