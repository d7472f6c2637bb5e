package com.privavik.pulse.server.delivery.ws;

import static com.privavik.pulse.server.delivery.ws.ServletCalls.openDatabase;
import static com.privavik.pulse.server.delivery.ws.ServletCalls.unzip;
import static com.privavik.pulse.server.delivery.ws.ServletCalls.xml;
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
import com.privavik.pulse.common.delivery.ws.alerts.GetAlertsResponse;
import com.privavik.pulse.common.delivery.ws.auth.AdminLoginRequest;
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

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Map;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console's start-up calls through the servlet: the mapping check, the version check that
 * hands out the key, and logins against the account of server.conf; then the calls that fill its
 * dashboard: sync, events and health; then its alerts and users views, which need the key of a
 * login.
 */
class AdminLoginHandlersTest {

	private final ServletCalls calls = new ServletCalls();
	private int status;
	private byte[] body;

	@Test
	void consoleConnectsAndLogsInWithTheConfiguredAccount(@TempDir File tmp) throws Exception {
		File conf = new File(tmp, "server.conf");
		Files.writeString(conf.toPath(), "pulse.admin.user=Admin\npulse.admin.password=s3cret\n");
		calls.set("sdc.configfile", conf.getPath());
		try {
			calls.servlet.init();
			// the server.conf account alone: without the database no stored user is looked up
			EventsService.getInstance().setDisableDatabaseAccess(true);
			call("/checkMapping", null);
			assertEquals(200, status);

			CheckClientVersionResponse validated = post(new CheckClientVersionRequest(), CheckClientVersionResponse.class, "/client/validate");
			assertEquals(CheckClientVersionResponse.PingResponseCode.NONE, validated.getResponseCode());
			ClientAuthenticationService.getInstance().setPublicKey(validated.getPublicKey());

			assertEquals(AdminLoginError.INVALID_USER, login("root", "s3cret").getResponseCode());
			assertEquals(AdminLoginError.INVALID_PASSWORD, login("admin", "secret").getResponseCode());
			AdminLoginResponse ok = login("ADMIN", "s3cret");
			assertTrue(ok.isSuccess());
			assertTrue(ok.isSystemAdmin());
			assertEquals("admin", ok.getAuthentication().getUser());
			assertNotNull(ok.getAuthentication().getKey());

			Files.writeString(conf.toPath(), "pulse.admin.user=admin\n");
			assertEquals(AdminLoginError.AUTHENTICATION_NOT_AVAILABLE, login("admin", "s3cret").getResponseCode());
		} finally {
			calls.restore();
		}
	}

	@Test
	void consoleSyncsServerDataAndPollsEventsAndHealth(@TempDir File data) throws Exception {
		new File(data, "system-config/private").mkdirs();
		Files.writeString(new File(data, "system-config/server-runtime.xml").toPath(), "<server-runtime/>");
		calls.set(SyncMetaAreaHandler.DATA_DIR, data.getPath());
		try {
			calls.servlet.init();
			call("/metavc/sync", xml(new SyncMetaAreaRequest()));
			assertEquals(200, status);
			Map<String, byte[]> entries = unzip(body);
			assertEquals(15, entries.size());
			DeliveryMarshaller marshaller = DeliveryMarshaller.getInstance();
			assertNotNull(marshaller.unmarshalFromByteArray(DirectoryStructure.class, entries.get("structure.xml"), false));
			assertNotNull(marshaller.unmarshalFromByteArray(ServerRuntime.class, entries.get("system-config/server-runtime.xml"), false));
			assertNotNull(marshaller.unmarshalFromByteArray(SystemWideSettings.class, entries.get("system-config/system-wide-settings.xml"), false));
			assertNotNull(marshaller.unmarshalFromByteArray(DeliveryGroupUsers.class, entries.get("group-users/delivery-group-users.xml"), false));

			EventsService.getInstance().setDisableDatabaseAccess(true);
			EventRequest poll = new EventRequest();
			poll.setNonBlocking(true);
			EventResponse polled = post(poll, EventResponse.class, "/events/receive");
			assertEquals(EventsService.getInstance().receive(-1, 0, true).latestSequenceID, polled.getLatestSequenceID());
			assertTrue(polled.isSuccess());
			SystemHealthResponse health = post(new SystemHealthRequest(), SystemHealthResponse.class, "/metrics/system");
			assertTrue(health.getUsedHeap() > 0 && health.getDiskFree() > 0);
			// the console shows the server's start as now less this uptime
			assertTrue(health.getServerUptime() <= ManagementFactory.getRuntimeMXBean().getUptime());
		} finally {
			calls.restore();
		}
	}

	@Test
	void consoleReadsAlertsAndUsersWithTheKeyOfItsLogin(@TempDir File tmp) throws Exception {
		File conf = new File(tmp, "server.conf");
		Files.writeString(conf.toPath(), "pulse.admin.user=Admin\npulse.admin.password=s3cret\n");
		calls.set("sdc.configfile", conf.getPath());
		try {
			calls.servlet.init();
			ClientAuthenticationService.getInstance().setPublicKey(
					post(new CheckClientVersionRequest(), CheckClientVersionResponse.class, "/client/validate").getPublicKey());
			EventsService.getInstance().setDisableDatabaseAccess(true);
			GetAlertsRequest alerts = new GetAlertsRequest();
			alerts.setSeverityMask(6);
			call("/alerts/retrieve", xml(alerts));
			assertEquals(403, status);
			AuthenticationKey forged = new AuthenticationKey();
			forged.setKey("guessed");
			alerts.setAuthentication(forged);
			call("/alerts/retrieve", xml(alerts));
			assertEquals(403, status);

			AuthenticationKey key = login("admin", "s3cret").getAuthentication();
			alerts.setAuthentication(key);
			assertTrue(post(alerts, GetAlertsResponse.class, "/alerts/retrieve").isSuccess());
			RetrieveAdminsRequest admins = new RetrieveAdminsRequest();
			admins.setAuthentication(key);
			assertEquals("admin", post(admins, RetrieveAdminsResponse.class, "/admins/retrieve").getAdmins().first().getUser().getId());
			SearchForUsersRequest search = new SearchForUsersRequest();
			search.setAuthentication(key);
			search.setQuery("DM");
			assertEquals(1, post(search, SearchForUsersResponse.class, "/users/search").getUsers().size());
			search.setQuery("bob");
			assertTrue(post(search, SearchForUsersResponse.class, "/users/search").getUsers().isEmpty());
			DeleteUserRequest delete = new DeleteUserRequest("admin");
			delete.setAuthentication(key);
			assertEquals(DeleteAdminError.LAST_ADMIN, post(delete, DeleteUserResponse.class, "/users/delete").getResponseCode());
		} finally {
			calls.restore();
		}
	}

	@Test
	void metricsGraphGetsTheEntitysCorrelationCountsPerSlot() throws Exception {
		openDatabase("metrics");
		long week = PersistentCorrelationResolution.WEEK.getMsBackInTime(), start = 1000 * week;
		EntityManager em = EntityManagerServices.getInstance().createEntityManager();
		em.getTransaction().begin();
		PersistentMetricEntity pack = new PersistentMetricEntity();
		pack.setEntity("pack-1");
		pack.setType(PersistentMetricEntityType.PACK);
		em.persist(pack);
		em.flush();
		count(em, pack.getId(), start + 1, PersistentCorrelationResolution.WEEK, PersistentMetricType.INSTALL, 3);
		count(em, pack.getId(), start + week + 5, PersistentCorrelationResolution.WEEK, PersistentMetricType.USAGE, 2);
		count(em, pack.getId(), start + week + 6, PersistentCorrelationResolution.WEEK, PersistentMetricType.COMMIT, 7);
		count(em, pack.getId(), start + 2, PersistentCorrelationResolution.DAY, PersistentMetricType.INSTALL, 9);
		count(em, pack.getId() + 1, start + 3, PersistentCorrelationResolution.WEEK, PersistentMetricType.INSTALL, 4);
		em.getTransaction().commit();
		em.close();

		try {
			calls.servlet.init();
			MetricsDataRequest request = new MetricsDataRequest();
			request.setEntityType(GlobalMetricsEntityType.PACK);
			request.setEntityID("pack-1");
			request.setResolution(CorrelationResolution.WEEK);
			request.setStart(start);
			request.setEnd(start + 2 * week);
			call("/metrics/data", xml(request));
			assertEquals(200, status);
			assertEquals("time,INSTALL,UNINSTALL,UPGRADE,USAGE\n" + start + ",3,0,0,0\n" + (start + week) + ",0,0,0,2\n" + (start + 2 * week) + ",0,0,0,0\n",
					new String(body, "UTF-8"));
		} finally {
			EventsService.getInstance().setDisableDatabaseAccess(true);
		}
	}

	private static void count(EntityManager em, int entity, long when, PersistentCorrelationResolution resolution, PersistentMetricType type, int count) {
		PersistentCorrelationCount correlation = new PersistentCorrelationCount();
		correlation.setMetricEntityID(entity);
		correlation.setWhen(when);
		correlation.setResolution(resolution);
		correlation.setType(type);
		correlation.setCount(count);
		em.persist(correlation);
	}

	private AdminLoginResponse login(String user, String password) throws Exception {
		AdminLoginRequest request = new AdminLoginRequest(user, ClientAuthenticationService.getInstance().encode(password));
		return post(request, AdminLoginResponse.class, "/login");
	}

	private <T> T post(Object request, Class<T> responseClass, String path) throws Exception {
		call(path, xml(request));
		assertEquals(200, status);
		return DeliveryMarshaller.getInstance().unmarshalFromInputStream(responseClass, new ByteArrayInputStream(body), false);
	}

	private void call(String pathInfo, byte[] content) throws Exception {
		body = calls.call("/ws/admin" + pathInfo, content, null);
		status = calls.status;
	}
}
