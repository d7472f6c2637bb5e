package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.deliverypack.system.DeliveryUser;
import com.privavik.pulse.common.delivery.ws.event.AdminChangedEvent;
import com.privavik.pulse.common.delivery.ws.user.ResolvedUser;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.model.EntityManagerServices;
import com.privavik.pulse.server.delivery.model.PersistentUser;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.persistence.EntityManager;

/**
 * The users of the admin console, kept in the server's database (DELIVERY_USER). The
 * administrator of server.conf (AdminLoginHandler) is always one of them, a system admin whose
 * password stays in server.conf; its row, made the first time the users are listed, keeps its
 * name and when the server first had it. Passwords are kept as the console sends them: the hex MD5
 * of the password and the console's salt. Changes are told to the consoles by an AdminChangedEvent.
 * Without the database (EventsService's switch) only the administrator of server.conf is known.
 */
class UserStore {

	/** What the console appends to a password before it hashes it. */
	private static final String SALT = "one1nst4ll"; //$NON-NLS-1$

	static boolean isAvailable() {
		return !EventsService.getInstance().isDisableDatabaseAccess();
	}

	/**
	 * @return the hash under which the console sends that password
	 */
	static String hash(String password) {
		return BinarySignatureService.calculateHexedMD5((password + SALT).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @return the stored user of that id, or null
	 */
	static PersistentUser find(String id) {
		if (!isAvailable() || id == null)
			return null;
		EntityManager em = EntityManagerServices.getInstance().createEntityManager();
		try {
			return em.find(PersistentUser.class, id);
		} finally {
			em.close();
		}
	}

	/**
	 * @return every user: the administrator of server.conf, when one is set, and the stored ones
	 */
	static SortedSet<ResolvedUser> getUsers() throws IOException {
		SortedSet<ResolvedUser> users = new TreeSet<ResolvedUser>();
		String admin = AdminLoginHandler.getAdminUser(AdminLoginHandler.readConfig());
		if (!isAvailable()) {
			if (admin.length() > 0)
				users.add(toResolved(newUser(admin, true)));
			return users;
		}
		EntityManager em = EntityManagerServices.getInstance().createEntityManager();
		try {
			if (admin.length() > 0 && em.find(PersistentUser.class, admin) == null) {
				em.getTransaction().begin();
				em.persist(newUser(admin, true));
				em.getTransaction().commit();
			}
			List<PersistentUser> stored = em.createQuery("SELECT u FROM DELIVERY_USER u", PersistentUser.class).getResultList(); //$NON-NLS-1$
			for (PersistentUser user : stored) {
				if (user.getId().equals(admin))
					user.setSystemAdmin(true);
				users.add(toResolved(user));
			}
		} finally {
			em.close();
		}
		return users;
	}

	/**
	 * Stores a new user; the caller has made sure that the id is free.
	 */
	static void create(String id, String name, String password, boolean systemAdmin) {
		PersistentUser user = newUser(id, systemAdmin);
		user.setName(name);
		user.setPassword(password);
		EntityManager em = EntityManagerServices.getInstance().createEntityManager();
		try {
			em.getTransaction().begin();
			em.persist(user);
			em.getTransaction().commit();
		} finally {
			em.close();
		}
		changed();
	}

	/**
	 * Changes the stored user of that id.
	 * 
	 * @return false when there is no such user
	 */
	static boolean update(String id, Consumer<PersistentUser> change) {
		return change(id, (em, user) -> change.accept(user));
	}

	/**
	 * @return false when there is no such user
	 */
	static boolean delete(String id) {
		return change(id, (em, user) -> em.remove(user));
	}

	private static boolean change(String id, BiConsumer<EntityManager, PersistentUser> change) {
		EntityManager em = EntityManagerServices.getInstance().createEntityManager();
		try {
			em.getTransaction().begin();
			PersistentUser user = em.find(PersistentUser.class, id);
			if (user == null) {
				em.getTransaction().rollback();
				return false;
			}
			change.accept(em, user);
			em.getTransaction().commit();
		} finally {
			em.close();
		}
		changed();
		return true;
	}

	private static void changed() {
		EventsService.getInstance().publish(new AdminChangedEvent());
	}

	private static PersistentUser newUser(String id, boolean systemAdmin) {
		PersistentUser user = new PersistentUser();
		user.setId(id);
		user.setName(id);
		user.setSystemAdmin(systemAdmin);
		user.setCreatedOn(System.currentTimeMillis());
		return user;
	}

	private static ResolvedUser toResolved(PersistentUser stored) {
		DeliveryUser user = new DeliveryUser();
		user.setId(stored.getId());
		user.setName(stored.getName());
		user.setEmail(stored.getEmail());
		user.setCreatedOn(stored.getCreatedOn());
		return new ResolvedUser(user, stored.isSystemAdmin(), new TreeSet<String>(), new TreeSet<String>());
	}
}
