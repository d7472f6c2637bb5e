package com.privavik.pulse.server.delivery.ws;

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
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.persistence.EntityManager;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console's start-up calls through the servlet: the mapping check, the version check that
 * hands out the key, and logins against the account of server.conf; then the calls that fill its
 * dashboard: sync, events and health; then its alerts and users views, which need the key of a
 * login.
 */
class AdminLoginHandlersTest {

	private final DeliveryWebServiceServlet servlet = new DeliveryWebServiceServlet();
	private int status;
	private byte[] body;

	@Test
	void consoleConnectsAndLogsInWithTheConfiguredAccount(@TempDir File tmp) throws Exception {
		File conf = new File(tmp, "server.conf");
		Files.writeString(conf.toPath(), "pulse.admin.user=Admin\npulse.admin.password=s3cret\n");
		String previous = System.setProperty("sdc.configfile", conf.getPath());
		try {
			servlet.init();
			call("GET", "/checkMapping", null);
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
			if (previous == null)
				System.clearProperty("sdc.configfile");
			else
				System.setProperty("sdc.configfile", previous);
		}
	}

	@Test
	void consoleSyncsServerDataAndPollsEventsAndHealth(@TempDir File data) throws Exception {
		new File(data, "system-config/private").mkdirs();
		Files.writeString(new File(data, "system-config/server-runtime.xml").toPath(), "<server-runtime/>");
		String previous = System.setProperty(SyncMetaAreaHandler.DATA_DIR, data.getPath());
		try {
			servlet.init();
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			DeliveryMarshaller.getInstance().marshalToOutputStream(new SyncMetaAreaRequest(), xml);
			call("POST", "/metavc/sync", xml.toByteArray());
			assertEquals(200, status);
			Map<String, byte[]> entries = new HashMap<String, byte[]>();
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body));
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
				entries.put(entry.getName(), zip.readAllBytes());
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
		} finally {
			if (previous == null)
				System.clearProperty(SyncMetaAreaHandler.DATA_DIR);
			else
				System.setProperty(SyncMetaAreaHandler.DATA_DIR, previous);
		}
	}

	@Test
	void consoleReadsAlertsAndUsersWithTheKeyOfItsLogin(@TempDir File tmp) throws Exception {
		File conf = new File(tmp, "server.conf");
		Files.writeString(conf.toPath(), "pulse.admin.user=Admin\npulse.admin.password=s3cret\n");
		String previous = System.setProperty("sdc.configfile", conf.getPath());
		try {
			servlet.init();
			ClientAuthenticationService.getInstance().setPublicKey(
					post(new CheckClientVersionRequest(), CheckClientVersionResponse.class, "/client/validate").getPublicKey());
			EventsService.getInstance().setDisableDatabaseAccess(true);
			GetAlertsRequest alerts = new GetAlertsRequest();
			alerts.setSeverityMask(6);
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			DeliveryMarshaller.getInstance().marshalToOutputStream(alerts, xml);
			call("POST", "/alerts/retrieve", xml.toByteArray());
			assertEquals(403, status);
			AuthenticationKey forged = new AuthenticationKey();
			forged.setKey("guessed");
			alerts.setAuthentication(forged);
			xml.reset();
			DeliveryMarshaller.getInstance().marshalToOutputStream(alerts, xml);
			call("POST", "/alerts/retrieve", xml.toByteArray());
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
			if (previous == null)
				System.clearProperty("sdc.configfile");
			else
				System.setProperty("sdc.configfile", previous);
		}
	}

	@Test
	void metricsGraphGetsTheEntitysCorrelationCountsPerSlot() throws Exception {
		Properties db = new Properties();
		db.put("javax.persistence.jdbc.driver", "org.apache.derby.jdbc.EmbeddedDriver");
		db.put("javax.persistence.jdbc.url", "jdbc:derby:memory:metrics;create=true");
		db.put("eclipselink.ddl-generation", "create-tables");
		ByteArrayOutputStream props = new ByteArrayOutputStream();
		db.store(props, null);
		EntityManagerServices.initializeFromStream(new ByteArrayInputStream(props.toByteArray()), "SDC", getClass().getClassLoader());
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

		EventsService.getInstance().setDisableDatabaseAccess(false);
		try {
			servlet.init();
			MetricsDataRequest request = new MetricsDataRequest();
			request.setEntityType(GlobalMetricsEntityType.PACK);
			request.setEntityID("pack-1");
			request.setResolution(CorrelationResolution.WEEK);
			request.setStart(start);
			request.setEnd(start + 2 * week);
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			DeliveryMarshaller.getInstance().marshalToOutputStream(request, xml);
			call("POST", "/metrics/data", xml.toByteArray());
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
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		DeliveryMarshaller.getInstance().marshalToOutputStream(request, xml);
		call("POST", path, xml.toByteArray());
		assertEquals(200, status);
		return DeliveryMarshaller.getInstance().unmarshalFromInputStream(responseClass, new ByteArrayInputStream(body), false);
	}

	private void call(String method, String pathInfo, byte[] content) throws Exception {
		status = 200;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream in = new ByteArrayInputStream(content == null ? new byte[0] : content);
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, m, args) -> switch (m.getName()) {
					case "getServletPath" -> "/ws/admin";
					case "getPathInfo" -> pathInfo;
					case "getContentType" -> "text/xml";
					case "getInputStream" -> new ServletInputStream() {
						public int read() {
							return in.read();
						}
						public boolean isFinished() {
							return in.available() == 0;
						}
						public boolean isReady() {
							return true;
						}
						public void setReadListener(ReadListener listener) {
						}
					};
					default -> null;
				});
		HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletResponse.class },
				(proxy, m, args) -> switch (m.getName()) {
					case "sendError" -> status = (Integer) args[0];
					case "getWriter" -> new PrintWriter(out, true);
					case "getOutputStream" -> new ServletOutputStream() {
						public void write(int b) {
							out.write(b);
						}
						public boolean isReady() {
							return true;
						}
						public void setWriteListener(WriteListener listener) {
						}
					};
					default -> null;
				});
		if ("GET".equals(method))
			servlet.doGet(req, resp);
		else
			servlet.doPost(req, resp);
		body = out.toByteArray();
	}
}
