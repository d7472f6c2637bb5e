/*
 * Drives the admin servlet in the test's JVM through the ServletCalls helper. The helper posts
 * request objects to /ws/ paths, checks the HTTP status and sends the AuthenticationKey held in
 * its key field. Tests point the server at a server.conf and a data folder before servlet.init,
 * and where the server.conf account alone should answer they turn off EventsService's database
 * access. The restart test clears AdminLoginHandler's static issuedKeys map and builds a second
 * helper, while the metrics test fills a database opened through openDatabase before init.
 */
package com.privavik.pulse.server.delivery.ws;

import static com.privavik.pulse.server.delivery.ws.ServletCalls.openDatabase;
import static com.privavik.pulse.server.delivery.ws.ServletCalls.unzip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.config.SystemWideSettings;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUsers;
import com.privavik.pulse.common.delivery.model.metrics.CorrelationResolution;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metavc.DirectoryStructure;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.alerts.GetAlertsRequest;
import com.privavik.pulse.common.delivery.ws.api.APIFindPackagesRequest;
import com.privavik.pulse.common.delivery.ws.api.APIFindPackagesResponse;
import com.privavik.pulse.common.delivery.ws.api.APITokenLoginRequest;
import com.privavik.pulse.common.delivery.ws.api.APITokenLoginResponse;
import com.privavik.pulse.common.delivery.ws.api.APITokenRequest;
import com.privavik.pulse.common.delivery.ws.api.APITokenResponse;
import com.privavik.pulse.common.delivery.ws.alerts.GetAlertsResponse;
import com.privavik.pulse.common.delivery.ws.auth.AdminLoginResponse;
import com.privavik.pulse.common.delivery.ws.auth.AdminLoginResponse.AdminLoginError;
import com.privavik.pulse.common.delivery.ws.event.EventRequest;
import com.privavik.pulse.common.delivery.ws.event.EventResponse;
import com.privavik.pulse.common.delivery.ws.health.SystemHealthRequest;
import com.privavik.pulse.common.delivery.ws.health.SystemHealthResponse;
import com.privavik.pulse.common.delivery.ws.metavc.SyncMetaAreaRequest;
import com.privavik.pulse.common.delivery.ws.metrics.MetricsDataRequest;
import com.privavik.pulse.common.delivery.ws.ping.CheckClientVersionRequest;
import com.privavik.pulse.common.delivery.ws.ping.CheckClientVersionResponse;
import com.privavik.pulse.common.delivery.ws.user.DeleteUserRequest;
import com.privavik.pulse.common.delivery.ws.user.DeleteUserResponse;
import com.privavik.pulse.common.delivery.ws.user.DeleteUserResponse.DeleteAdminError;
import com.privavik.pulse.common.delivery.ws.user.RetrieveAdminsRequest;
import com.privavik.pulse.common.delivery.ws.user.RetrieveAdminsResponse;
import com.privavik.pulse.common.delivery.ws.user.SearchForUsersRequest;
import com.privavik.pulse.common.delivery.ws.user.SearchForUsersResponse;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.model.EntityManagerServices;
import com.privavik.pulse.server.delivery.model.PersistentCorrelationCount;
import com.privavik.pulse.server.delivery.model.PersistentCorrelationResolution;
import com.privavik.pulse.server.delivery.model.PersistentMetricEntity;
import com.privavik.pulse.server.delivery.model.PersistentMetricEntityType;
import com.privavik.pulse.server.delivery.model.PersistentMetricType;
import com.privavik.pulse.tools.delivery.admin.internal.ClientAuthenticationService;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console's start-up calls through the servlet: the mapping check, the version check that
 * hands out the key, and logins against the account of server.conf; then the calls that fill its
 * dashboard: sync, events and health; then its alerts and users views, which need the key of a
 * login, also after a restart.
 */
class AdminLoginHandlersTest {

	/**
	 * JUnit creates a test instance per method, so every test gets its own helper and no key
	 * carries over.
	 */
	private final ServletCalls calls = new ServletCalls();

	@AfterEach
	void restore() {
		calls.restore();
	}

	@Test
	void consoleConnectsAndLogsInWithTheConfiguredAccount(@TempDir File tmp) throws Exception {
		File conf = new File(tmp, "server.conf");
		Files.writeString(conf.toPath(), "pulse.admin.user=Admin\npulse.admin.password=s3cret\n");
		// Both settings are made before servlet.init.
		calls.set("sdc.configfile", conf.getPath());
		calls.set(SyncMetaAreaHandler.DATA_DIR, tmp.getPath());
		calls.servlet.init();
		// the server.conf account alone: without the database no stored user is looked up
		EventsService.getInstance().setDisableDatabaseAccess(true);
		// checkMapping is sent without a body or key; only the 200 status is checked.
		calls.call("/ws/admin/checkMapping", null, null, 200);

		CheckClientVersionResponse validated = calls.answer(CheckClientVersionResponse.class, "/ws/admin/client/validate", new CheckClientVersionRequest(), null);
		assertEquals(CheckClientVersionResponse.PingResponseCode.NONE, validated.getResponseCode());
		// The public key from the version check goes into the client authentication service before
		// any login below.
		ClientAuthenticationService.getInstance().setPublicKey(validated.getPublicKey());

		// User names match regardless of case: "Admin" in the file accepts "ADMIN" and "admin",
		// and the user comes back as "admin". Passwords match exactly, so "secret" fails against
		// "s3cret", and an unknown name gives INVALID_USER even with the right password.
		assertEquals(AdminLoginError.INVALID_USER, calls.login("root", "s3cret").getResponseCode());
		assertEquals(AdminLoginError.INVALID_PASSWORD, calls.login("admin", "secret").getResponseCode());
		AdminLoginResponse ok = calls.login("ADMIN", "s3cret");
		assertTrue(ok.isSuccess());
		assertTrue(ok.isSystemAdmin());
		assertEquals("admin", ok.getAuthentication().getUser());
		assertNotNull(ok.getAuthentication().getKey());

		// The file is rewritten without a password, and the next login, with no restart, reports
		// AUTHENTICATION_NOT_AVAILABLE.
		Files.writeString(conf.toPath(), "pulse.admin.user=admin\n");
		assertEquals(AdminLoginError.AUTHENTICATION_NOT_AVAILABLE, calls.login("admin", "s3cret").getResponseCode());
	}

	@Test
	void consoleSyncsServerDataAndPollsEventsAndHealth(@TempDir File data) throws Exception {
		// Only the private folder and a minimal server-runtime.xml are made by the test; the sync
		// zip still holds 15 entries, among them structure.xml and system-wide-settings.xml.
		new File(data, "system-config/private").mkdirs();
		Files.writeString(new File(data, "system-config/server-runtime.xml").toPath(), "<server-runtime/>");
		calls.set(SyncMetaAreaHandler.DATA_DIR, data.getPath());
		calls.servlet.init();
		Map<String, byte[]> entries = unzip(calls.post("/ws/admin/metavc/sync", new SyncMetaAreaRequest(), null, 200));
		assertEquals(15, entries.size());
		DeliveryMarshaller marshaller = DeliveryMarshaller.getInstance();
		assertNotNull(marshaller.unmarshalFromByteArray(DirectoryStructure.class, entries.get("structure.xml"), false));
		assertNotNull(marshaller.unmarshalFromByteArray(ServerRuntime.class, entries.get("system-config/server-runtime.xml"), false));
		assertNotNull(marshaller.unmarshalFromByteArray(SystemWideSettings.class, entries.get("system-config/system-wide-settings.xml"), false));
		assertNotNull(marshaller.unmarshalFromByteArray(DeliveryGroupUsers.class, entries.get("group-users/delivery-group-users.xml"), false));

		EventsService.getInstance().setDisableDatabaseAccess(true);
		EventRequest poll = new EventRequest();
		poll.setNonBlocking(true);
		EventResponse polled = calls.answer(EventResponse.class, "/ws/admin/events/receive", poll, null);
		// With database access off, a non-blocking poll answers at once, and its latest sequence
		// id must equal the one the service itself reports.
		assertEquals(EventsService.getInstance().receive(-1, 0, true).latestSequenceID, polled.getLatestSequenceID());
		assertTrue(polled.isSuccess());
		SystemHealthResponse health = calls.answer(SystemHealthResponse.class, "/ws/admin/metrics/system", new SystemHealthRequest(), null);
		// The servlet runs in this JVM, so the server's uptime cannot exceed the JVM's own uptime.
		assertTrue(health.getUsedHeap() > 0 && health.getDiskFree() > 0);
		// the console shows the server's start as now less this uptime
		assertTrue(health.getServerUptime() <= ManagementFactory.getRuntimeMXBean().getUptime());
	}

	@Test
	void consoleReadsAlertsAndUsersWithTheKeyOfItsLogin(@TempDir File tmp) throws Exception {
		File conf = new File(tmp, "server.conf");
		Files.writeString(conf.toPath(), "pulse.admin.user=Admin\npulse.admin.password=s3cret\n");
		calls.set("sdc.configfile", conf.getPath());
		calls.set(SyncMetaAreaHandler.DATA_DIR, tmp.getPath());
		calls.servlet.init();
		ClientAuthenticationService.getInstance().setPublicKey(
				calls.answer(CheckClientVersionResponse.class, "/ws/admin/client/validate", new CheckClientVersionRequest(), null).getPublicKey());
		EventsService.getInstance().setDisableDatabaseAccess(true);
		GetAlertsRequest alerts = new GetAlertsRequest();
		alerts.setSeverityMask(6);
		// Without a key, and then with a made-up one, the alerts call is refused with 403.
		calls.post("/ws/admin/alerts/retrieve", alerts, null, 403);
		AuthenticationKey forged = new AuthenticationKey();
		forged.setKey("guessed");
		calls.key = forged;
		calls.post("/ws/admin/alerts/retrieve", alerts, null, 403);

		// The key of a real login opens the alerts call and also the admin, user search and delete
		// calls.
		calls.key = calls.login("admin", "s3cret").getAuthentication();
		assertTrue(calls.answer(GetAlertsResponse.class, "/ws/admin/alerts/retrieve", alerts, null).isSuccess());
		assertEquals("admin", calls.answer(RetrieveAdminsResponse.class, "/ws/admin/admins/retrieve", new RetrieveAdminsRequest(), null).getAdmins().first().getUser().getId());
		SearchForUsersRequest search = new SearchForUsersRequest();
		// "DM" finds the one user "admin", so search matches part of a name regardless of case;
		// "bob" finds nobody.
		search.setQuery("DM");
		assertEquals(1, calls.answer(SearchForUsersResponse.class, "/ws/admin/users/search", search, null).getUsers().size());
		search.setQuery("bob");
		assertTrue(calls.answer(SearchForUsersResponse.class, "/ws/admin/users/search", search, null).getUsers().isEmpty());
		// Deleting the only admin is refused with LAST_ADMIN.
		assertEquals(DeleteAdminError.LAST_ADMIN,
				calls.answer(DeleteUserResponse.class, "/ws/admin/users/delete", new DeleteUserRequest("admin"), null).getResponseCode());
	}

	@Test
	void keysOfTheConsolesAndTheTokensLoginsPassAfterARestart(@TempDir File tmp) throws Exception {
		// start leaves the console's login key in calls.key, which is kept here before anything
		// else uses the helper.
		calls.start(new File(tmp, "server.conf"), tmp);
		AuthenticationKey console = calls.key;
		APITokenRequest tokenRequest = new APITokenRequest();
		// Token requests and logins carry hashes made by APITokenStore.hash, and the token from
		// the response is hashed before login as well.
		tokenRequest.setPassphraseHash(APITokenStore.hash("sesame42"));
		APITokenLoginRequest login = new APITokenLoginRequest();
		login.setTokenHash(APITokenStore.hash(calls.answer(APITokenResponse.class, "/ws/admin/api/token/request", tokenRequest, null).getToken()));
		login.setPassphraseHash(APITokenStore.hash("sesame42"));
		AuthenticationKey api = calls.answer(APITokenLoginResponse.class, "/ws/build/api/token/login", login, null).getAuthentication();

		// the restart: a new servlet, and the keys that the server held in memory are gone
		Field issued = AdminLoginHandler.class.getDeclaredField("issuedKeys");
		issued.setAccessible(true);
		((Map<?, ?>) issued.get(null)).clear();
		// A second helper with a newly initialised servlet stands for the restarted server.
		ServletCalls restarted = new ServletCalls();
		restarted.servlet.init();
		restarted.key = console;
		assertEquals("admin", restarted.answer(RetrieveAdminsResponse.class, "/ws/admin/admins/retrieve", new RetrieveAdminsRequest(), null).getAdmins().first().getUser().getId());
		restarted.key = api;
		assertTrue(restarted.answer(APIFindPackagesResponse.class, "/ws/build/api/packages/find", new APIFindPackagesRequest(), null).isSuccess());
		// The token login's key opens the build API but not the admin calls: retrieving admins
		// with it gets 403.
		restarted.post("/ws/admin/admins/retrieve", new RetrieveAdminsRequest(), null, 403);
	}

	@Test
	void metricsGraphGetsTheEntitysCorrelationCountsPerSlot() throws Exception {
		openDatabase("metrics");
		// week is the length of a WEEK slot in ms, and start, 1000 weeks after 0, lies on a slot
		// boundary.
		long week = PersistentCorrelationResolution.WEEK.getMsBackInTime(), start = 1000 * week;
		EntityManager em = EntityManagerServices.getInstance().createEntityManager();
		em.getTransaction().begin();
		PersistentMetricEntity pack = new PersistentMetricEntity();
		pack.setEntity("pack-1");
		pack.setType(PersistentMetricEntityType.PACK);
		em.persist(pack);
		em.flush();
		// For pack-1 at WEEK resolution: INSTALL 3 in the first slot, then USAGE 2 and COMMIT 7 in
		// the second. The DAY row and the row of the next entity id must not be counted.
		count(em, pack.getId(), start + 1, PersistentCorrelationResolution.WEEK, PersistentMetricType.INSTALL, 3);
		count(em, pack.getId(), start + week + 5, PersistentCorrelationResolution.WEEK, PersistentMetricType.USAGE, 2);
		count(em, pack.getId(), start + week + 6, PersistentCorrelationResolution.WEEK, PersistentMetricType.COMMIT, 7);
		count(em, pack.getId(), start + 2, PersistentCorrelationResolution.DAY, PersistentMetricType.INSTALL, 9);
		count(em, pack.getId() + 1, start + 3, PersistentCorrelationResolution.WEEK, PersistentMetricType.INSTALL, 4);
		em.getTransaction().commit();
		em.close();

		calls.servlet.init();
		MetricsDataRequest request = new MetricsDataRequest();
		request.setEntityType(GlobalMetricsEntityType.PACK);
		request.setEntityID("pack-1");
		request.setResolution(CorrelationResolution.WEEK);
		request.setStart(start);
		request.setEnd(start + 2 * week);
		// One CSV row per slot from start to end inclusive, so three rows for two weeks. The
		// columns are INSTALL, UNINSTALL, UPGRADE and USAGE, so COMMIT's 7 does not appear, and
		// the empty third slot shows zeros.
		assertEquals("time,INSTALL,UNINSTALL,UPGRADE,USAGE\n" + start + ",3,0,0,0\n" + (start + week) + ",0,0,0,2\n" + (start + 2 * week) + ",0,0,0,0\n",
				new String(calls.post("/ws/admin/metrics/data", request, null, 200), "UTF-8"));
	}

	/**
	 * Persists one count row; the caller runs it inside its open transaction.
	 */
	private static void count(EntityManager em, int entity, long when, PersistentCorrelationResolution resolution, PersistentMetricType type, int count) {
		PersistentCorrelationCount correlation = new PersistentCorrelationCount();
		correlation.setMetricEntityID(entity);
		correlation.setWhen(when);
		correlation.setResolution(resolution);
		correlation.setType(type);
		correlation.setCount(count);
		em.persist(correlation);
	}
}
