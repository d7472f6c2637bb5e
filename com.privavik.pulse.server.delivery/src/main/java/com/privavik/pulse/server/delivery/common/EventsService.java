/*
 * Keeps an in-memory, sequence-numbered list of delivery events that clients poll for, and mirrors
 * alert events into the PER_ALERT table. publish and update stamp each event with a strictly
 * rising sequence ID under the activeEvents lock and wake threads blocked in receive. receive
 * returns the events newer than the caller's ID and prunes expired ones. publish, receive and
 * getEventsMatching first call loadIfNeeded, which restores recent alerts from the database at
 * most once. Local listeners hear about each published event, and stopped() releases waiting
 * receivers at shutdown.
 */
package com.privavik.pulse.server.delivery.common;

import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.alert.AlertIdentifier;
import com.privavik.pulse.common.delivery.model.alert.BackgroundTaskIdentifier;
import com.privavik.pulse.common.delivery.model.alert.SystemNotificationIdentifier;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.common.delivery.ws.event.DeliveryEvent;
import com.privavik.pulse.common.delivery.ws.event.EventType;
import com.privavik.pulse.common.delivery.ws.event.ISingletonEvent;
import com.privavik.pulse.common.delivery.ws.event.ITransientEvent;
import com.privavik.pulse.common.delivery.ws.event.TargetedMessageEvent;
import com.privavik.pulse.common.service.IShutdownParticipant;
import com.privavik.pulse.common.service.ShutdownService;
import com.privavik.pulse.server.delivery.api.ServerEventsService;
import com.privavik.pulse.server.delivery.internal.ServerSessionServices;
import com.privavik.pulse.server.delivery.model.AlertType;
import com.privavik.pulse.server.delivery.model.EntityManagerServices;
import com.privavik.pulse.server.delivery.model.PersistentAlert;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Event manager allows posting and retrieval of "events" that have pending
 * delivery. Only events newer than the requested sequence ID are transmitted.
 * Alert events are additionally persisted to the database.
 */
public class EventsService implements IShutdownParticipant, ServerEventsService {
	/**
	 * Created eagerly, and its constructor registers it with the shutdown service, so every caller
	 * shares this one event list.
	 */
	private static EventsService instance = new EventsService();

	public static EventsService getInstance() {
		return instance;
	}

	/**
	 * Reply of receive: latestSequenceID is the ID the caller should pass next time, and events
	 * holds the payload for events newer than the ID it passed.
	 */
	public class Events {
		public final long latestSequenceID;
		public final List<DeliveryEvent> events = new ArrayList<DeliveryEvent>(
				2);

		private Events(long latestSequenceID) {
			this.latestSequenceID = latestSequenceID;
		}
	}

	/**
	 * Highest sequence ID issued so far; -1 means none yet, the same value an event carries before
	 * publish.
	 */
	private long lastSequenceID = -1;
	/**
	 * Also the monitor for every change to the list and for the wait/notify hand-off between
	 * publishers and receive.
	 */
	private List<DeliveryEvent> activeEvents = new ArrayList<DeliveryEvent>();
	private boolean disableDatabase = false;
	/**
	 * Set after the first load attempt, even a failed one, so the database is read at most once.
	 */
	private boolean loaded = false;
	/**
	 * Once true, receive returns empty replies at once.
	 */
	private boolean serverStopped;

	protected List<ServerDeliveryEventListener> listeners = new ArrayList<ServerDeliveryEventListener>();

	private EventsService() {
		ShutdownService.getInstance().addShutdownParticipant(this);
	}

	/**
	 * Copies under the lock so callers can iterate without holding it; the elements are the same
	 * event objects as in the list.
	 */
	public List<DeliveryEvent> getActiveEvents() {
		List<DeliveryEvent> result;
		synchronized (activeEvents) {
			result = new ArrayList<DeliveryEvent>(activeEvents);
		}
		return result;
	}

	public void publish(DeliveryEvent event) {
		// -1 marks an event not yet published; any other value means it already has a place in the
		// sequence.
		if (event.getSequenceID() != -1)
			throw new IllegalArgumentException(
					"Can not publish an event that has already been published");
		synchronized (activeEvents) {
			loadIfNeeded();
			// The ID follows the clock but never repeats or goes back: with last 5000, a call at
			// time 4000 gets 5001 and a call at 7000 gets 7000.
			lastSequenceID = Math.max(lastSequenceID + 1,
					System.currentTimeMillis());
			event.setSequenceID(lastSequenceID);
			if (event instanceof AlertEvent) {
				Alert alert = ((AlertEvent) event).getAlert();
				if (alert == null) {
					throw new IllegalArgumentException(
							"AlertEvent must have an Alert");
				}
			}
			// Only one event per concrete class of a singleton type stays in the list; matching is
			// by exact class, so events of a subclass are kept.
			if (event instanceof ISingletonEvent) {
				// remove any previous type instances from the set
				Class<? extends DeliveryEvent> type = event.getClass();
				for (Iterator<DeliveryEvent> it = activeEvents.iterator(); it
						.hasNext();) {
					if (it.next().getClass().equals(type))
						it.remove();
				}
			}
			activeEvents.add(event);
			// Wakes receive calls blocked in waitForEvent so they pick up the new event.
			activeEvents.notifyAll();
			// The database write happens while the lock is held, so other publishers and receivers
			// wait on it.
			if (event instanceof AlertEvent)
				createPersistentAlert(event);

			// notify event listeners
			List<ServerDeliveryEventListener> listenersCopy = null;
			// Listeners are called from a copy taken under their own lock; a listener that throws
			// is reported and the rest still run.
			synchronized (listeners) {
				listenersCopy = new ArrayList<ServerDeliveryEventListener>(
						listeners);
			}

			for (ServerDeliveryEventListener listener : listenersCopy) {
				try {
					listener.received(event);
				} catch (Exception e) {
					DeliveryErrorService
							.getDefault()
							.handle(IStatus.ERROR,
									0,
									"Unable to notify listener ["
											+ listener.getClass().getSimpleName()
											+ "] about event [" + event + "]", e);
				}
			}
		}
	}

	public void update(DeliveryEvent event) {
		if (event.getSequenceID() == -1)
			throw new IllegalArgumentException(
					"Can not update an event that has not been published");
		synchronized (activeEvents) {
			// Removing and re-adding with a fresh ID moves the event to the end and makes it newer
			// than every client's last ID, so the change is delivered again; an event not found by
			// equals is simply added.
			activeEvents.remove(event);
			lastSequenceID = Math.max(lastSequenceID + 1,
					System.currentTimeMillis());
			event.setSequenceID(lastSequenceID);
			activeEvents.add(event);
			activeEvents.notifyAll();
			// The stored row is only touched once the alert has ended; changes to active alerts
			// stay in memory.
			if (!event.isActive() && event instanceof AlertEvent)
				updatePersistentAlert(event);
		}
	}

	/**
	 * Writes a new PER_ALERT row for the alert, tagged with the current server session; does
	 * nothing when database access is disabled.
	 */
	private void createPersistentAlert(DeliveryEvent event) {
		if (disableDatabase)
			return;
		Alert alert = ((AlertEvent) event).getAlert();
		PersistentAlert pa = new PersistentAlert();
		pa.setId(alert.getId());
		pa.setServerSessionID(ServerSessionServices.getInstance()
				.getServerSessionID());
		pa.setStartedAt(alert.getStartedAt());
		pa.setStoppedAt(alert.getStoppedAt());
		// If the status can't be stored, no row is written at all.
		try {
			pa.setStatus(alert.getStatus());
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING,
					"Could not record alert status", e);
			return;
		}
		AlertIdentifier identifier = alert.getIdentifier();
		if (identifier instanceof SystemNotificationIdentifier) {
			pa.setType(AlertType.SYSTEM_NOTIFICATION);
		} else if (identifier instanceof BackgroundTaskIdentifier) {
			BackgroundTaskIdentifier sti = (BackgroundTaskIdentifier) identifier;
			pa.setBackgroundTaskId(sti.getTaskId());
			pa.setBackgroundTaskType(sti.getTaskType());
			pa.setType(AlertType.BACKGROUND_JOB);
		}
		EntityManager em = EntityManagerServices.getInstance()
				.createEntityManager();
		// Persistence failures are logged and not rethrown, so publish still completes; the entity
		// manager is closed in every case.
		try {
			em.getTransaction().begin();
			em.persist(pa);
			em.getTransaction().commit();
		} catch (Exception e) {
			DeliveryLog.io().log(
					Level.WARNING,
					"Unable to persist alert for " + alert.getStatus(), e);
		} finally {
			em.close();
		}
	}

	/**
	 * Copies the end time and final status onto the stored row; an alert with no row is left
	 * alone.
	 */
	private void updatePersistentAlert(DeliveryEvent event) {
		if (disableDatabase)
			return;
		Alert alert = ((AlertEvent) event).getAlert();
		EntityManager em = EntityManagerServices.getInstance()
				.createEntityManager();
		try {
			PersistentAlert pa = em
					.find(PersistentAlert.class, alert.getId());
			if (pa == null)
				return;
			pa.setStoppedAt(alert.getStoppedAt());
			// A status that can't be stored is logged, and the stop time is still saved.
			try {
				pa.setStatus(alert.getStatus());
			} catch (Exception e) {
				DeliveryLog.io().log(Level.WARNING,
						"Could not record alert status",
						new CoreException(alert.getStatus()));
			}
			// Unlike createPersistentAlert, errors here are not caught and reach the caller of
			// update, after the entity manager is closed.
			em.getTransaction().begin();
			em.persist(pa);
			em.getTransaction().commit();
		} finally {
			em.close();
		}
	}

	/**
	 * Long-poll entry point: sequenceID is the latestSequenceID from the caller's last reply, or
	 * -1 on a first connection; waitTime is in milliseconds.
	 */
	public Events receive(long sequenceID, int waitTime, boolean noWait) {
		if (serverStopped)
			return new Events(sequenceID);
		synchronized (activeEvents) {
			loadIfNeeded();
			// The caller already has everything: with noWait it gets an empty reply, otherwise it
			// blocks until a publish, update, shutdown or timeout, then continues even if nothing
			// new arrived.
			if (sequenceID >= lastSequenceID) {
				if (noWait)
					return new Events(sequenceID);
				waitForEvent(waitTime);
			}
			// Checked again because stopped() wakes waiting callers.
			if (serverStopped)
				return new Events(sequenceID);
			// Example: a caller at 2000 with events 1500 and 2100 in the list gets only 2100, and
			// 2100 or later as its next ID.
			Events result = new Events(lastSequenceID);
			for (Iterator<DeliveryEvent> it = activeEvents.iterator(); it
					.hasNext();) {
				DeliveryEvent event = it.next();
				// drop transient events for initial connections
				if (sequenceID == -1 && event instanceof ITransientEvent)
					continue;

				// Events already sent as a notification stay in the list even after they stop
				// being visible. One that ended unseen goes only when the caller has no claim to
				// it (a first connection, or one past it); a newer one reaches the caller, as a
				// background task's end reaches the console that waits for it.
				if (!isVisibleInNotifications(event)
						&& !event.wasReceivedAsNotification()
						&& (sequenceID == -1 || event.getSequenceID() <= sequenceID)) {
					// remove inactive
					it.remove();
					continue;
				}

				// Once marked, the event is exempt from the pruning above; the payload holds what
				// cloneForTransmission returns, not the listed event itself.
				if (event.getSequenceID() > sequenceID) {
					// add to the payload
					event.markReceivedAsNotification();
					result.events.add(event.cloneForTransmission());
				}
			}

			return result;
		}
	}

	/**
	 * The alert that a stored alert row holds.
	 */
	public static Alert toAlert(PersistentAlert pa) throws Exception {
		Alert alert = new Alert();
		alert.setId(pa.getId());

		if (pa.getType() != null) {
			switch (pa.getType()) {
			case BACKGROUND_JOB:
				alert.setIdentifier(new BackgroundTaskIdentifier(
						pa.getBackgroundTaskType(), pa
								.getBackgroundTaskId()));
				break;
			case SYSTEM_NOTIFICATION:
				alert.setIdentifier(new SystemNotificationIdentifier());
			default:
				break;
			}
		}
		alert.setStartedAt(pa.getStartedAt());
		alert.setStatus(pa.getStatus());
		alert.setStoppedAt(pa.getStoppedAt());
		return alert;
	}

	/**
	 * Locks the service object while callers already hold activeEvents, so that lock order must be
	 * kept. It returns before marking loaded when the database is disabled, so enabling access
	 * later still triggers a load.
	 */
	protected synchronized void loadIfNeeded() {
		if (disableDatabase)
			return;
		if (!loaded) {
			EntityManager em = EntityManagerServices.getInstance()
					.createEntityManager();
			try {
				// Ten minutes back: at now = 1,000,000 ms, rows stopped after 400,000 or still
				// open (-1) are loaded.
				long refDate = System.currentTimeMillis() - 10 * 60 * 1000;
				Query q = em.createNativeQuery("SELECT * FROM PER_ALERT"
						+ " WHERE STOPPED_AT = -1 OR STOPPED_AT > " + refDate,
						PersistentAlert.class);
				List<?> list = q.getResultList();
				int count = 0;
				for (Object o : list) {
					try {
						PersistentAlert pa = (PersistentAlert) o;
						AlertEvent event = new AlertEvent();
						// Each restored alert gets its own rising sequence ID, so reconnecting
						// clients receive it as new.
						lastSequenceID = Math.max(lastSequenceID + 1,
								System.currentTimeMillis());
						event.setSequenceID(lastSequenceID);
						Alert alert = toAlert(pa);
						event.setAlert(alert);
						// A background task still open in the database cannot be running after a
						// restart, so it is closed with a warning status and marked as sent, which
						// keeps it in the list after its visibility lapses.
						if (alert.getStoppedAt() == -1
								&& alert.getIdentifier() instanceof BackgroundTaskIdentifier) {
							// in-flight task was not terminated and it was
							// recorded. It must not have completed due to a
							// server failure
							DeliveryLog.io().log(
									Level.WARNING,
									"Detected background task "
											+ "that did not complete due to server failure: "
											+ pa.getStatus().getMessage());
							// fix the status appropriately
							em.getTransaction().begin();
							pa.setStoppedAt(System.currentTimeMillis());
							pa.setStatus(new Status(
									IStatus.WARNING,
									"com.privavik.pulse.server.delivery",
									"Server failure aborted: "
											+ pa.getStatus().getMessage()));
							em.persist(pa);
							em.getTransaction().commit();
							alert.setStatus(pa.getStatus());
							alert.setStoppedAt(pa.getStoppedAt());
							event.markReceivedAsNotification();
						}

						// keep if visibility duration is positive or it was
						// already marked as received
						if (event.getVisibilityDuration() > 0
								|| event.wasReceivedAsNotification()) {
							activeEvents.add(event);
							count += 1;
						}
					} catch (Exception e) {
						// A bad row is logged and skipped; the remaining rows still load.
						DeliveryLog.io().log(Level.WARNING,
								"Unable to deserialize alert from the database", e);
					}
				}
				DeliveryLog.io().log(
						Level.INFO,
						"Loaded {0} persistent alerts from the database",
						count);
			} finally {
				loaded = true;
				em.close();
			}
		}
	}

	/**
	 * @param event
	 * @return <code>true</code> if the event should be sent as a part of
	 *         notification, <code>false</code> otherwise
	 */
	private boolean isVisibleInNotifications(DeliveryEvent event) {
		// Active events always show; ended ones depend on their type.
		if (event.isActive())
			return true;
		switch (event.getType()) {
		case ALERT:
			AlertEvent ae = (AlertEvent) event;
			int ttl = ae.getVisibilityDuration();
			if (ttl > 0) {
				// Example: stopped at 10,000 with a duration of 5,000, it stays visible until
				// 15,000.
				long end = ae.getAlert().getStoppedAt() + ttl;
				if (end > System.currentTimeMillis())
					return true;
			}
			return false;
		case TARGETED_MESSAGE:
			TargetedMessageEvent m = (TargetedMessageEvent) event;
			if (System.currentTimeMillis() < m.getExpiresAt())
				return true;
			return false;
		// Other types never count as expired, so receive never prunes them.
		default:
			return true;
		}
	}

	/**
	 * The wait releases the activeEvents lock, letting publish and update run; callers in receive
	 * already hold it.
	 */
	protected void waitForEvent(int timeout) {
		synchronized (activeEvents) {
			try {
				// A timeout of 0 waits until notified. An interrupt ends the wait early and the
				// thread's interrupt flag is restored.
				activeEvents.wait(timeout);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public void setDisableDatabaseAccess(boolean disable) {
		this.disableDatabase = disable;
	}

	public boolean isDisableDatabaseAccess() {
		return disableDatabase;
	}

	@Override
	public void stopped() {
		// The flag is set before waking waiters, so each woken receive sees it and returns an
		// empty reply.
		serverStopped = true;
		synchronized (activeEvents) {
			activeEvents.notifyAll();
		}
	}

	@Override
	public int getWeight() {
		return 15;
	}

	/**
	 * Returns the listed alert events themselves, not copies, whose status code equals code, after
	 * making sure stored alerts are loaded.
	 */
	public List<AlertEvent> getEventsMatching(int code) {
		List<AlertEvent> result = new ArrayList<AlertEvent>();
		synchronized (activeEvents) {
			loadIfNeeded();
			for (DeliveryEvent event : activeEvents) {
				if (event instanceof AlertEvent) {
					AlertEvent ae = (AlertEvent) event;
					if (ae.getAlert().getStatus().getCode() == code) {
						result.add(ae);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Guarded by the listeners lock, separate from activeEvents, so registering never waits on a
	 * publish in progress.
	 */
	public void addListener(ServerDeliveryEventListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeListener(ServerDeliveryEventListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
}
