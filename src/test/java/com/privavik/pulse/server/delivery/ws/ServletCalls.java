package com.privavik.pulse.server.delivery.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.auth.AdminLoginRequest;
import com.privavik.pulse.common.delivery.ws.auth.AdminLoginResponse;
import com.privavik.pulse.common.delivery.ws.ping.CheckClientVersionRequest;
import com.privavik.pulse.common.delivery.ws.ping.CheckClientVersionResponse;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.common.IDeliveryServerConstants;
import com.privavik.pulse.server.delivery.model.EntityManagerServices;
import com.privavik.pulse.server.delivery.model.PersistentMetricTick;
import com.privavik.pulse.server.delivery.model.PersistentMetricTickResolution;
import com.privavik.pulse.server.delivery.model.PersistentMetricType;
import com.privavik.pulse.server.delivery.model.PersistentMetricTypeScope;
import com.privavik.pulse.server.delivery.model.PersistentTickEntity;
import com.privavik.pulse.tools.delivery.admin.internal.ClientAuthenticationService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.persistence.EntityManager;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet of the handlers' tests, called as the web server calls it, through stand-ins for its
 * request and response; and the server.conf, data folder and database that the server of a test
 * runs on, given back afterwards.
 */
class ServletCalls {

	final DeliveryWebServiceServlet servlet = new DeliveryWebServiceServlet();
	/** The HTTP status of the last call: the one sendError sent, else 200. */
	int status;
	/** The key that post() puts on authenticated requests: logIn()'s, unless a test sets another. */
	AuthenticationKey key;
	private final Map<String, String> previous = new HashMap<String, String>();

	/**
	 * Sets the system property until restore().
	 */
	void set(String name, String value) {
		String before = System.setProperty(name, value);
		if (!previous.containsKey(name))
			previous.put(name, before);
	}

	/**
	 * Gives the system properties set their values of before and turns the database off.
	 */
	void restore() {
		EventsService.getInstance().setDisableDatabaseAccess(true);
		previous.forEach((name, value) -> {
			if (value == null)
				System.clearProperty(name);
			else
				System.setProperty(name, value);
		});
		previous.clear();
	}

	/**
	 * A server on the data folder whose server.conf, at conf, sets the admin "admin" with the
	 * password "s3cret"; without a database.
	 */
	void configure(File conf, File data) throws Exception {
		Files.writeString(conf.toPath(), "pulse.admin.user=admin\npulse.admin.password=s3cret\n");
		set("sdc.configfile", conf.getPath());
		set(IDeliveryServerConstants.DELIVERY_DATA_DIR, data.getPath());
		EventsService.getInstance().setDisableDatabaseAccess(true);
	}

	/**
	 * A server as configure() makes it, its servlet started and the admin of its server.conf logged
	 * in.
	 */
	void start(File conf, File data) throws Exception {
		configure(conf, data);
		servlet.init();
		logIn();
	}

	/**
	 * The admin of server.conf logged in as the console does: the version check hands out the
	 * public key that the password goes encoded with; its key is then the one that post() puts on
	 * authenticated requests.
	 */
	void logIn() throws Exception {
		ClientAuthenticationService.getInstance().setPublicKey(
				answer(CheckClientVersionResponse.class, "/ws/admin/client/validate", new CheckClientVersionRequest(), null).getPublicKey());
		key = login("admin", "s3cret").getAuthentication();
	}

	/**
	 * The answer to the console's login of the user, its password encoded with the public key that
	 * the version check handed out.
	 */
	AdminLoginResponse login(String user, String password) throws Exception {
		return answer(AdminLoginResponse.class, "/ws/admin/login", new AdminLoginRequest(user, ClientAuthenticationService.getInstance().encode(password)), null);
	}

	/**
	 * The answer to post(), which must be 200, read as the type.
	 */
	<T> T answer(Class<T> type, String path, Object request, Map<String, byte[]> streams) throws Exception {
		return DeliveryMarshaller.getInstance().unmarshalFromByteArray(type, post(path, request, streams, 200), false);
	}

	/**
	 * Calls the full path with the request's XML, carrying the key when it is an authenticated
	 * request; the answer must have the expected HTTP status.
	 */
	byte[] post(String path, Object request, Map<String, byte[]> streams, int expected) throws Exception {
		if (request instanceof AuthenticatedWebServiceRequest)
			((AuthenticatedWebServiceRequest<?>) request).setAuthentication(key);
		return call(path, xml(request), streams, expected);
	}

	/**
	 * The call, whose answer must have the expected HTTP status.
	 */
	byte[] call(String path, byte[] xml, Map<String, byte[]> streams, int expected) throws Exception {
		byte[] body = call(path, xml, streams);
		assertEquals(expected, status, path);
		return body;
	}

	/**
	 * Posts the request's XML to the full path (servlet path and path info), as a zip of
	 * "__requestData" and the streams when there are streams, as the delivery client does, or
	 * without XML gets the path; the answer's body.
	 */
	byte[] call(String path, byte[] xml, Map<String, byte[]> streams) throws Exception {
		byte[] content = xml;
		if (streams != null) {
			Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
			entries.put("__requestData", xml);
			entries.putAll(streams);
			content = zip(entries);
		}
		ByteArrayInputStream in = new ByteArrayInputStream(content == null ? new byte[0] : content);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int split = path.indexOf('/', path.indexOf('/', 1) + 1);
		String type = streams == null ? "text/xml" : "application/zip";
		status = 200;
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, m, args) -> switch (m.getName()) {
					case "getServletPath" -> path.substring(0, split);
					case "getPathInfo" -> path.substring(split);
					case "getContentType" -> type;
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
		if (xml == null)
			servlet.doGet(req, resp);
		else
			servlet.doPost(req, resp);
		return out.toByteArray();
	}

	static byte[] xml(Object request) throws Exception {
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		DeliveryMarshaller.getInstance().marshalToOutputStream(request, xml);
		return xml.toByteArray();
	}

	static byte[] zip(Map<String, byte[]> entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				zip.write(entry.getValue());
			}
		}
		return bytes.toByteArray();
	}

	static Map<String, byte[]> unzip(byte[] zip) throws Exception {
		Map<String, byte[]> entries = new TreeMap<String, byte[]>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry())
			entries.put(entry.getName(), in.readAllBytes());
		return entries;
	}

	/**
	 * An in-memory Derby database of that name as the server's persistence unit, turned on.
	 */
	static void openDatabase(String name) throws Exception {
		Properties db = new Properties();
		db.put("javax.persistence.jdbc.driver", "org.apache.derby.jdbc.EmbeddedDriver");
		db.put("javax.persistence.jdbc.url", "jdbc:derby:memory:" + name + ";create=true");
		db.put("eclipselink.ddl-generation", "create-tables");
		ByteArrayOutputStream props = new ByteArrayOutputStream();
		db.store(props, null);
		EntityManagerServices.initializeFromStream(new ByteArrayInputStream(props.toByteArray()), "SDC", ServletCalls.class.getClassLoader());
		EventsService.getInstance().setDisableDatabaseAccess(false);
	}

	/**
	 * Persists a real-time tick of one, counted from a package runtime, of the type at that time,
	 * on the machine (0 for none), and links it to the metric entity.
	 */
	static void tick(EntityManager em, PersistentMetricType type, int machine, int entity, long when) {
		PersistentMetricTick tick = new PersistentMetricTick();
		tick.setMachine(machine);
		tick.setWhen(when);
		tick.setType(type);
		tick.setScope(PersistentMetricTypeScope.FROM_PACKAGE_RUNTIME);
		tick.setResolution(PersistentMetricTickResolution.REAL_TIME);
		tick.setCount(1);
		em.persist(tick);
		em.flush();
		PersistentTickEntity link = new PersistentTickEntity();
		link.setTickID(tick.getId());
		link.setEntityID(entity);
		em.persist(link);
	}
}
