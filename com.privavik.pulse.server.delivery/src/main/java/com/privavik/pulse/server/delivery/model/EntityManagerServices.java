/*
 * Hands out JPA EntityManagers from EclipseLink factories kept in a static map by name, and
 * records each manager against the thread that asked for it. initializeFromStream must run first
 * for a name: it builds that factory and schedules a background Job that inspects the recorded
 * managers every 300 seconds. The Job closes any manager still open at two checks in a row and
 * drops entries whose manager is closed. createEntityManager is the public entry point and always
 * uses the factory registered as "SDC".
 */
package com.privavik.pulse.server.delivery.model;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.persistence.jpa.PersistenceProvider;

public class EntityManagerServices {
	private final static EntityManagerServices instance = new EntityManagerServices();

	public final static EntityManagerServices getInstance() {
		return instance;
	}

	private EntityManagerServices() {
	}

	/**
	 * One factory per name; calling initializeFromStream again with the same name replaces the
	 * entry.
	 */
	private static Map<String, EntityManagerFactory> s_factories = new Hashtable<String, EntityManagerFactory>();

	/**
	 * Per factory name, the last manager created by each thread; a second manager on one thread
	 * replaces the earlier entry.
	 */
	private static Map<String, Map<Thread, EntityManager>> s_activeManagers = new Hashtable<String, Map<Thread, EntityManager>>();

	private static EntityManager getEntityManager(String factory) {
		if (!s_factories.containsKey(factory)) {
			throw new IllegalArgumentException(factory + " EntityManagerFactory was not found...");
		}
		EntityManager em = s_factories.get(factory).createEntityManager();
		Map<Thread, EntityManager> map;
		// The lock makes check-and-create of the per-factory map atomic, so two threads first
		// using a name share one map rather than one overwriting the other's.
		synchronized (s_activeManagers) {
			if (s_activeManagers.containsKey(factory)) {
				map = s_activeManagers.get(factory);
			} else {
				map = new Hashtable<Thread, EntityManager>();
				s_activeManagers.put(factory, map);
			}
		}
		map.put(Thread.currentThread(), em);
		return em;
	}
	
	public static void initializeFromStream(InputStream resourceAsStream, String name, ClassLoader cl) {
		try {
			// Scheduled before the factory is built; until a manager is recorded under this name,
			// each run only reschedules itself.
			CheckerThread checker = new CheckerThread(name+"_SessionServicesConnectionChecker", name);
			checker.setSystem(true);
			checker.schedule();
			if (resourceAsStream != null) {
				Properties props = new Properties();
				props.load(resourceAsStream);
				props.put("eclipselink.classloader", cl);
				props.put("eclipselink.deploy-on-startup", "true");
				s_factories.put(name, new PersistenceProvider()
						.createEntityManagerFactory(name, props));							
			} else {
				s_factories.put(name, new PersistenceProvider()
					.createEntityManagerFactory(name, new Properties()));
			}
		} catch (Throwable t) {
			throw new IllegalArgumentException("A valid properties file is required for execution", t);
		}
		
	}

	/**
	 * Throws IllegalArgumentException unless "SDC" was registered first; a manager left open is
	 * rolled back and closed by the checker once seen open at two consecutive runs.
	 */
	public EntityManager createEntityManager() {
		return EntityManagerServices.getEntityManager("SDC");
	}

	static class CheckerThread extends Job {
		private boolean running = true;
		private String factory;
		private Set<EntityManager> kill = new HashSet<EntityManager>();
		private Set<Thread> remove = new HashSet<Thread>();

		public CheckerThread(String name, String factoryName) {
			super(name);
			factory = factoryName;
		}

		/**
		 * Rescheduling comes first, so the next check follows 300000 ms later even if this run
		 * throws; shouldSchedule stops that after stop(). Example: a manager opened at 0 s and
		 * seen open at 100 s goes into kill; at 400 s, if still open, it is rolled back and
		 * closed; at 700 s it is seen closed and its thread entry removed.
		 */
		protected IStatus run(IProgressMonitor monitor) {
			schedule(300000);

			// Only managers marked on the previous run are closed; those closed by their owner
			// meanwhile are skipped.
			for (EntityManager entityManager : kill) {
				if (entityManager.isOpen()) {
					System.err
							.println("WARNING :: a connection was left open for more than 300 seconds");
					EntityTransaction transaction = entityManager
							.getTransaction();
					if (transaction.isActive()) {
						transaction.rollback();
					}
					entityManager.close();
				}
			}
			kill.clear();

			Map<Thread, EntityManager> map = s_activeManagers.get(factory);
			if (map == null) {
				return Status.OK_STATUS;
			}
			if (!map.isEmpty()) {
				System.out.println("********* BEGIN CHECKING THREADS ************");
			}
			// The loop walks a copy of the keys, as other threads add managers meanwhile; closed
			// managers are collected and dropped after it. Managers added to kill
			// stay in the map until a later run finds them closed.
			for (Thread t : map.keySet().toArray(new Thread[0])) {
				System.out.println("########" + t + " name: " + t.getName()
						+ " id: " + t.getId());
				EntityManager entityManager = map.get(t);
				System.out.println("Manager isOpen::" + entityManager.isOpen());
				if (entityManager.isOpen()) {
					kill.add(entityManager);
				} else {
					remove.add(t);
				}
				if (entityManager.isOpen()) {
					EntityTransaction transaction = entityManager
							.getTransaction();
					System.out.println("Transaction isActive::"
							+ transaction.isActive());
				}
			}
			for (Thread t : remove) {
				System.out.println("REMOVING " + t);
				map.remove(t);
			}
			remove.clear();
			if (!map.isEmpty()) {
				System.out.println("********* END CHECKING THREADS ************");
			}
			return Status.OK_STATUS;
		}

		/**
		 * The Jobs framework consults this on each schedule call, so false after stop ends the
		 * cycle.
		 */
		public boolean shouldSchedule() {
			return running;
		}

		public void stop() {
			running = false;
		}

	}
}
