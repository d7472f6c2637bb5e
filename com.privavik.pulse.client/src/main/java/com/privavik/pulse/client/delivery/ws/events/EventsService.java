/*
 * Long-polls the delivery web service for events and passes each one to the registered listeners,
 * and also makes its own alert events when the server stays unreachable or rejects the client as
 * expired. A single shared instance holds the last received sequence ID, the offline and expired
 * alert events, and a flag saying a sync is owed; the background job reads and updates these
 * between polls. startListening creates and schedules the job, which loops sending EventRequests
 * that carry the last sequence ID. stopListening clears running and drops the job reference, so
 * the loop exits after its current poll. Every event reaches listeners through fireEvent, which
 * works on a snapshot of the listener list.
 */
package com.privavik.pulse.client.delivery.ws.events;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.common.delivery.ws.event.DeliveryEvent;
import com.privavik.pulse.common.delivery.ws.event.EventRequest;
import com.privavik.pulse.common.delivery.ws.event.EventResponse;
import com.privavik.pulse.common.delivery.ws.event.SyncEvent;

import java.net.ConnectException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class EventsService
{
    // Fields ========================================================================================================

    private static final EventsService instance = new EventsService();

    /**
     * Sequence ID from the latest successful response, sent as the previous ID on each poll; -1
     * means nothing has been received yet, which is what hasReceived checks.
     */
    protected long                     lastReceivedSequenceID = -1;

    /**
     * Volatile because the job thread reads it on every loop iteration while other threads change
     * it through startListening and stopListening.
     */
    protected volatile boolean         running                = false;

    protected volatile ReceiveEventsJob receiveJob;

    /**
     * Guarded by synchronizing on the list itself; fireEvent copies it under that lock, so
     * listeners can be added or removed while others are being notified.
     */
    protected List<DeliveryEventListener> listeners              = new ArrayList<DeliveryEventListener>();

    /**
     * Non-null while a server-offline alert is outstanding; it also serves as the offline flag and
     * makes the next poll non-blocking.
     */
    protected AlertEvent               offlineEvent           = null;
    private AlertEvent expiredEvent = null;
    /**
     * Set when going offline or when a poll shows the machine slept, and cleared after the next
     * successful response has been followed by a sync event.
     */
    private boolean needsSyncAfterReconnect = false;

    // Methods =======================================================================================================

    public static EventsService getInstance()
    {
        return instance;
    }

    // attempts to clear any server offline status
    public void clearServerOffline()
    {
        // Does nothing unless an offline alert was raised; otherwise it reuses the same alert with
        // INFO status and a stop time, so listeners get the same alert ID that carried the
        // warning.
        if (offlineEvent != null)
        {
            offlineEvent.getAlert().setStatus(new Status(IStatus.INFO, "com.privavik.pulse.client.delivery.ws", "Server access restored")); //$NON-NLS-1$
            offlineEvent.getAlert().setStoppedAt(System.currentTimeMillis());
            fireEvent(offlineEvent);
            
            // Cleared after firing so isDisconnectedFromServer turns false and later successful
            // polls do not fire it again.
            offlineEvent = null;
        }
    }

    public boolean isDisconnectedFromServer()
    {
        return (offlineEvent != null);
    }

    public void reportServerOffline()
    {
        if (offlineEvent != null)
            return; // already reported - don't do it again

        Alert alert = new Alert();
        alert.setId(Alert.assignNextID());
        alert.setStartedAt(System.currentTimeMillis());
        alert.setStatus(new Status(IStatus.WARNING, "com.privavik.pulse.client.delivery.ws", "No server access")); //$NON-NLS-1$
        
        offlineEvent = new AlertEvent();
        // Sequence ID -1 marks the event as made locally rather than received from the server.
        offlineEvent.setSequenceID(-1);
        offlineEvent.setAlert(alert);
        
        fireEvent(offlineEvent);
        
        // when we get contact with the server again we will need to sync
        needsSyncAfterReconnect = true;
    }
    
    /**
     * Fires the expired-client alert at most once; expiredEvent is assigned only here, so once set
     * it keeps isExpiredClient true.
     */
    public void reportExpiredClient() {
        if (expiredEvent != null) {
            return;
        }
        Alert alert = new Alert();
        alert.setId(Alert.assignNextID());
        alert.setStartedAt(System.currentTimeMillis());
        alert.setStatus(new Status(IStatus.WARNING, "com.privavik.pulse.client.delivery.ws", "Expired client"));

        expiredEvent = new AlertEvent();
        expiredEvent.setSequenceID(-1);
        expiredEvent.setAlert(alert);

        fireEvent(expiredEvent);
    }

    private EventsService()
    {
    }

    /**
     * Has no effect if already running, so a later call's maxOfflineTime is ignored until
     * stopListening; a value of 0 or less makes the job use 45000 ms.
     */
    public void startListening(long maxOfflineTime)
    {
        if (!running)
        {
            this.running = true;
            this.receiveJob = new ReceiveEventsJob(maxOfflineTime);
            this.receiveJob.schedule();
        }
    }

    public void stopListening()
    {
        if (running)
        {
            // The job's loop checks only running and whether it is still the current job, not the
            // monitor. A poll already in progress finishes before the loop ends.
            this.running = false;
            // Dropping the reference also stops a job that was rescheduled after a failed poll,
            // because run returns at once when it is not the current job.
            this.receiveJob.cancel();
            this.receiveJob = null;
        }
    }

    public void addListener(DeliveryEventListener listener)
    {
        synchronized (listeners)
        {
            this.listeners.add(listener);
        }
    }

    public void removeListener(DeliveryEventListener listener)
    {
        synchronized (listeners)
        {
            this.listeners.remove(listener);
        }
    }

    /**
     * A listener that throws is reported through the error service and does not stop delivery to
     * the rest; listeners run on the caller's thread, which for polled events is the job thread.
     */
    protected void fireEvent(DeliveryEvent event)
    {
        ArrayList<DeliveryEventListener> listenersCopy;
        synchronized (this.listeners)
        {
            listenersCopy = new ArrayList<DeliveryEventListener>(this.listeners);
        }

        for (DeliveryEventListener listener : listenersCopy)
        {
            try
            {
                listener.received(event);
            }
            catch (Throwable t)
            {
                DeliveryErrorService.getDefault().handle(
                    4,
                    0,
                    new StringBuilder("Unable to notify listener [").append(listener.getClass().getSimpleName()) //$NON-NLS-1$
                        .append("] about event [").append(event).append("]").toString(), t); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    public boolean isListening()
    {
        return this.running;
    }
    
    public boolean isExpiredClient() {
        return (expiredEvent != null);
    }
    
    public boolean hasReceived()
    {
        return this.lastReceivedSequenceID >= 0;
    }

    private class ReceiveEventsJob extends Job
    {

        /**
         * Guards lastOnline, which is written after each successful poll and read by
         * isConsideredOffline.
         */
        private Object MUTEX = new Object();
        
        // time when we last were online
        private long   lastOnline = System.currentTimeMillis();

        // time allowed (in MS) to consider the server "down"
        private final long   maxOfflineTime;
        private boolean expiredClient = false;

        /**
         * Delay in ms before the next attempt after a failed poll; it becomes 60000 once the
         * client is found to be expired and stays there for this job.
         */
        private int rescheduleTime = 1500;
        
        public ReceiveEventsJob(long maxOfflineTime)
        {
            super("Receive Events");
            // Example: startListening(0) gives 45000, so the server counts as offline after more
            // than 45 s without a successful poll.
            this.maxOfflineTime = (maxOfflineTime > 0) ? maxOfflineTime : 45000L;
            
            setSystem(true); // don't show in the UI
        }

        /*
         * (non-Javadoc)
         * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
         */
        
        
        protected IStatus run(IProgressMonitor monitor)
        {
            // A job rescheduled after stopListening, or replaced by a newer job, returns here
            // without polling.
            if (!running || receiveJob != this)
                return Status.OK_STATUS;
            
            // A successful poll loops straight into the next one. Any exception reschedules the
            // job and returns, so the loop ends only there, when running is cleared, or when this
            // is no longer the current job.
            while (running && receiveJob == this)
            {
                EventRequest request = new EventRequest();
                request.setPreviousSequenceID(lastReceivedSequenceID);
                
                // Taken before the call so detectSleep can measure how long the invoke, which may
                // block waiting for events, took.
                long timeBeforeInvoke = System.currentTimeMillis();
                
                try
                {
                    // if we are offline, don't block waiting for new events
                    if (offlineEvent != null)
                        request.setNonBlocking(true);
                    
                    EventResponse response = DeliveryWebServiceClient.getInstance().invoke(request);
                    
                    // Runs before clearServerOffline; an invoke lasting more than ten minutes sets
                    // needsSyncAfterReconnect.
                    detectSleep(timeBeforeInvoke);
                    
                    // server is back up! clear the error/warning
                    clearServerOffline();
                    
                    synchronized (MUTEX) {
                        lastOnline = System.currentTimeMillis();
                    }
                    
                    if (response.isSuccess())
                    {
                        // Stored before firing, so the next poll asks only for events after this
                        // batch.
                        lastReceivedSequenceID = response.getLatestSequenceID();
                        
                        boolean syncEventReceived = false;
                        
                        // fire all events from the response
                        for (DeliveryEvent event : response.getEvents())
                        {
                        	fireEvent(event);
                        	if(event instanceof SyncEvent) {
                        		syncEventReceived = true;
                        	}
                        }
                        
                        // Runs after all events are fired, so a local sync is made only when the
                        // server's batch had no SyncEvent.
                        syncOnSleepOrServerRestart(syncEventReceived);
                    }
                }
                catch (Exception e)
                {
                	// Connection and socket failures are not reported to the error service; they
                	// still count toward the offline check below.
                	if(!(e instanceof ConnectException) && !(e instanceof SocketException)) {
	                    DeliveryErrorService.getDefault().handle(
	                        4,
	                        0,
	                        "Unable to receive events from server; will try again in 15 seconds", //$NON-NLS-1$
	                        		e);
                	}
                    // The expired-client check comes first, so an expired client gets the expired
                    // alert instead of the offline one.
                    if (e.getCause() != null && DeliveryWebServiceClient.isExpiredClientException(e.getCause())) {
                        reportExpiredClient();
                        
                        // reschedule once every minute once we detect an expired client
                        rescheduleTime = 60000;
                        expiredClient = true;
                    } else if (isConsideredOffline()) {
                        reportServerOffline();
                    }
                    
                    // Also checked on failure, so a wake-up that finds the server unreachable
                    // still leaves a sync owed.
                    detectSleep(timeBeforeInvoke);
                    
                    // try again - server seems to be offline
                    schedule(rescheduleTime);
                    // Returning ends this run; the next attempt is a new run after rescheduleTime
                    // ms, which checks running again at the top.
                    return Status.OK_STATUS;
                }
            }
            
            return Status.OK_STATUS;
        }

        /**
         * Offline means no successful poll for longer than the limit; for an expired client
         * rescheduleTime is added to it. Example: with 45000 and an expired client, 105001 ms
         * without success counts as offline.
         */
        private boolean isConsideredOffline() {
            long currentTime = System.currentTimeMillis();
            synchronized (MUTEX) {
                return ((currentTime - lastOnline) > (expiredClient ? rescheduleTime + maxOfflineTime : maxOfflineTime));
            }
        }
        
        /**
         * Fires a local SyncEvent stamped with the current time as its sequence ID only when a
         * sync is owed and the response had none; either way the debt is then cleared.
         */
        private void syncOnSleepOrServerRestart(boolean syncEventReceived) {
            if(needsSyncAfterReconnect) {
            	if(!syncEventReceived) {
            		
            		SyncEvent syncEvent = new SyncEvent();
            		syncEvent.setSequenceID(System.currentTimeMillis());
            		
            		fireEvent(syncEvent);
            	}
            	needsSyncAfterReconnect = false;
            }
        }
        
        /**
         * Example: an invoke started at T that returns after T+600000 ms, i.e. more than ten
         * minutes later, sets the flag; exactly 600000 ms does not.
         */
        private void detectSleep(long timeBeforeInvoke) {
            long afterInvoke = System.currentTimeMillis();
            
            //if last invoke happened a long long time ago then the computer was asleep and probably woke up
            if(afterInvoke > timeBeforeInvoke + (10 * 60 * 1000)) {
                needsSyncAfterReconnect = true;
            }
        }
        
    }

}
