/*
 * Runs a one-time, ordered shutdown of the registered participants. shutdown() calls each
 * participant's stopped() in ascending weight order, and logs and counts failures so that later
 * participants still run. State moves from RUNNING through SHUTTING_DOWN to SHUT_DOWN, so any
 * later or re-entrant call to shutdown() returns at once.
 */
package com.privavik.pulse.common.service;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

/**
 * Gracefully allow us to shutdown a server by running any shutdown participants.
 */
public class ShutdownService {

    private static final ShutdownService instance= new ShutdownService();

    public static ShutdownService getInstance() {
        return instance;
    }

    private enum State { RUNNING, SHUTTING_DOWN, SHUT_DOWN }

    private State state = State.RUNNING;

    /**
     * Ordered by weight, then by class name for equal weights.
     */
    private SortedSet<IShutdownParticipant> participants = new TreeSet<IShutdownParticipant>(new ShutdownListenerComparator());

    private ShutdownService() {
    }

    public void shutdown() {
        DeliveryLog.io().info("Initiating shutdown sequence");
        // A call made while shutting down, including one from inside a participant's stopped(),
        // returns here instead of running the participants a second time.
        if (State.RUNNING != state) {
            return;
        }
        state = State.SHUTTING_DOWN;
        boolean error = false;
        for (IShutdownParticipant participant : participants) {
            DeliveryLog.io().log(Level.INFO, "Preparing to request shutdown participant to stop: " + participant.getClass().getName());
            try {
                participant.stopped();
            } catch (Throwable t) {
                DeliveryLog.io().log(Level.SEVERE, "During server shutdown; unable to run shutdown participant " + participant.getClass().getSimpleName(), t);
                error = true;
            }
        }
        // Set before the exception is thrown, so a run with failures still counts as finished and
        // cannot be retried.
        state = State.SHUT_DOWN;
        if (error) {
            throw new IllegalStateException("Unable to fully shutdown, at least one participant failed");
        }
        DeliveryLog.io().info("Shutdown notifications complete");
    }

    public void addShutdownParticipant(IShutdownParticipant shutd){
        participants.add(shutd);
    }
    
    public static class ShutdownListenerComparator implements Comparator<IShutdownParticipant> {

        public int compare(IShutdownParticipant o1, IShutdownParticipant o2) {
            // Integer.compare avoids the overflow a subtraction would give, e.g. Integer.MIN_VALUE
            // minus 1. Two participants of the same class with equal weights compare as 0, so the
            // TreeSet keeps only the first one added.
            int c = Integer.compare(o1.getWeight(), o2.getWeight());
            return c != 0 ? c : o1.getClass().getName().compareTo(o2.getClass().getName());
        }

    }
}
