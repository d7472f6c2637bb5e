/*
 * Drives the console's system, licence, user and support handlers through the servlet held by a
 * ServletCalls, then checks their effects in the data folder, the database and MetaStore. Each
 * test calls start first: it configures ServletCalls on a temporary folder, optionally opens a
 * database named after that folder, initialises the servlet and logs in as the admin of
 * server.conf; restore runs after each test. Requests go through calls.answer when a typed
 * response is wanted, and through calls.post or calls.call when raw bytes are. poll reads the
 * admin event stream without blocking, so a test notes the latest sequence id before acting and
 * later checks that the expected event came after it.
 */
package com.privavik.pulse.server.delivery.ws;

import static com.privavik.pulse.server.delivery.ws.ServletCalls.openDatabase;
import static com.privavik.pulse.server.delivery.ws.ServletCalls.tick;
import static com.privavik.pulse.server.delivery.ws.ServletCalls.unzip;
import static com.privavik.pulse.server.delivery.ws.ServletCalls.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.config.GroupAdminPermissions;
import com.privavik.pulse.common.delivery.model.config.SystemWideSettings;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliverySupportBundleMetadata;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliverySupportBundleStatus;
import com.privavik.pulse.common.delivery.model.license.RevokedLicenses;
import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.common.delivery.model.metrics.CorrelationResolution;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValueType;
import com.privavik.pulse.common.delivery.model.metrics.success.SDCSuccessData;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeOSXSigning;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeWebMapping;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeWebMappings;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeWindowsSigning;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.auth.AdminLoginResponse;
import com.privavik.pulse.common.delivery.ws.auth.AdminLoginResponse.AdminLoginError;
import com.privavik.pulse.common.delivery.ws.event.AdminChangedEvent;
import com.privavik.pulse.common.delivery.ws.event.EventRequest;
import com.privavik.pulse.common.delivery.ws.event.EventResponse;
import com.privavik.pulse.common.delivery.ws.event.SyncEvent;
import com.privavik.pulse.common.delivery.ws.license.AddLicenseRequest;
import com.privavik.pulse.common.delivery.ws.license.AddLicenseResponse;
import com.privavik.pulse.common.delivery.ws.license.RevokeLicenseRequest;
import com.privavik.pulse.common.delivery.ws.license.RevokeLicenseResponse;
import com.privavik.pulse.common.delivery.ws.logs.ServerLogsDownloadRequest;
import com.privavik.pulse.common.delivery.ws.mappings.SetWebMappingsRequest;
import com.privavik.pulse.common.delivery.ws.mappings.SetWebMappingsResponse;
import com.privavik.pulse.common.delivery.ws.metrics.MachinesDataRequest;
import com.privavik.pulse.common.delivery.ws.settings.SystemWideSettingsRequest;
import com.privavik.pulse.common.delivery.ws.settings.SystemWideSettingsResponse;
import com.privavik.pulse.common.delivery.ws.signing.SigningSettingRequest;
import com.privavik.pulse.common.delivery.ws.signing.SigningSettingRequest.Action;
import com.privavik.pulse.common.delivery.ws.signing.SigningSettingResponse;
import com.privavik.pulse.common.delivery.ws.success.SDCSuccessRequest;
import com.privavik.pulse.common.delivery.ws.success.SDCSuccessResponse;
import com.privavik.pulse.common.delivery.ws.success.SDCSuccessStatsRequest;
import com.privavik.pulse.common.delivery.ws.support.DeleteSupportRequest;
import com.privavik.pulse.common.delivery.ws.support.DeleteSupportResponse;
import com.privavik.pulse.common.delivery.ws.support.DownloadSupportBundleRequest;
import com.privavik.pulse.common.delivery.ws.support.DownloadSupportBundleResponse;
import com.privavik.pulse.common.delivery.ws.support.SupportBundleAdminCommentRequest;
import com.privavik.pulse.common.delivery.ws.support.SupportBundleAdminCommentResponse;
import com.privavik.pulse.common.delivery.ws.support.SupportChangeStatusRequest;
import com.privavik.pulse.common.delivery.ws.support.SupportChangeStatusResponse;
import com.privavik.pulse.common.delivery.ws.user.AdminChangePasswordRequest;
import com.privavik.pulse.common.delivery.ws.user.AdminChangePasswordResponse;
import com.privavik.pulse.common.delivery.ws.user.CreateUserRequest;
import com.privavik.pulse.common.delivery.ws.user.CreateUserResponse;
import com.privavik.pulse.common.delivery.ws.user.CreateUserResponse.CreateAdminError;
import com.privavik.pulse.common.delivery.ws.user.DeleteUserRequest;
import com.privavik.pulse.common.delivery.ws.user.DeleteUserResponse;
import com.privavik.pulse.common.delivery.ws.user.DeleteUserResponse.DeleteAdminError;
import com.privavik.pulse.common.delivery.ws.user.EditUserRequest;
import com.privavik.pulse.common.delivery.ws.user.EditUserResponse;
import com.privavik.pulse.common.delivery.ws.user.EditUserResponse.EditUserError;
import com.privavik.pulse.common.delivery.ws.user.ResolvedUser;
import com.privavik.pulse.common.delivery.ws.user.RetrieveAdminsRequest;
import com.privavik.pulse.common.delivery.ws.user.RetrieveAdminsResponse;
import com.privavik.pulse.common.delivery.ws.user.SearchForUsersRequest;
import com.privavik.pulse.common.delivery.ws.user.SearchForUsersResponse;
import com.privavik.pulse.common.delivery.ws.user.UploadKeystoreRequest;
import com.privavik.pulse.common.delivery.ws.user.UploadKeystoreResponse;
import com.privavik.pulse.server.delivery.license.LicensesServices;
import com.privavik.pulse.server.delivery.license.XOROutputStream;
import com.privavik.pulse.server.delivery.model.EntityManagerServices;
import com.privavik.pulse.server.delivery.model.PersistentMachine;
import com.privavik.pulse.server.delivery.model.PersistentMetricEntity;
import com.privavik.pulse.server.delivery.model.PersistentMetricEntityType;
import com.privavik.pulse.server.delivery.model.PersistentMetricType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console's system, licence, users and support pages through the servlet, as the logged-in
 * admin of server.conf: settings that go into server-runtime.xml and system-wide-settings.xml and
 * reach the consoles by a sync event; licence uploads that the signature check refuses, revocations
 * and the machines list; users kept in the database across a restart of its persistence unit;
 * assistance requests changed as new versions of the meta area.
 */
class SystemPagesHandlersTest {

	/**
	 * Shared by all the calls of one test: start sets up its configuration, servlet and admin key,
	 * and restore undoes them after the test.
	 */
	private final ServletCalls calls = new ServletCalls();
	/**
	 * The data subfolder of the test's temporary folder; the assertions look here for the files
	 * the handlers write.
	 */
	private File data;
	/**
	 * Name of the database that start opened, kept so a test can open it again as the server would
	 * after a restart.
	 */
	private String database;

	/**
	 * Changes the web mappings, installer signing, the success flag, the Java signing keystore and
	 * the system-wide settings, then reads server-runtime.xml and system-wide-settings.xml to
	 * check what was stored. It also expects a SyncEvent, checks the statistics download against
	 * the stored deployment GUID, and checks both forms of the log download.
	 */
	@Test
	void systemSettingsGoIntoTheServerDataAndReachTheConsoles(@TempDir File tmp) throws Exception {
		start(tmp, false);
		// poll(-1) returns the latest sequence id, and Math.max keeps it at 0 or above. With a
		// latest id of -1, the later poll(seen) asks for every event after 0.
		long seen = Math.max(0, poll(-1).getLatestSequenceID()); // as a console that got events before

		SetWebMappingsRequest mappings = new SetWebMappingsRequest();
		mappings.setWebMappings(new ServerRuntimeWebMappings());
		// An empty FlagValue marks bindLocalhost as set, which hasBindLocalHost on the stored
		// runtime confirms below.
		mappings.getWebMappings().setBindLocalhost(new FlagValue());
		mappings.getWebMappings().setWebMappings(new TreeSet<ServerRuntimeWebMapping>(
				Collections.singleton(new ServerRuntimeWebMapping(WSType.WSADMIN, "https://proxy.example/ws/admin"))));
		// the console's dialog confirms a mapping by the type that its checkMapping names
		assertEquals("WSADMIN", new String(calls.call("/ws/admin/checkMapping", null, null, 200), StandardCharsets.UTF_8).trim());
		// The mappings request replaces the set with one WSADMIN mapping; server-runtime.xml then
		// holds its URI and an updatedAt above 0.
		assertTrue(calls.answer(SetWebMappingsResponse.class, "/ws/admin/mappings/set", mappings, null).getStatus().isOK());
		SigningSettingRequest signing = new SigningSettingRequest();
		signing.setWindowsAction(Action.set);
		signing.setWindowsSigning(new ServerRuntimeWindowsSigning());
		// Windows and macOS signing are both set first. The second request carries only a Windows
		// clear, and the stored runtime then has no Windows signing but keeps the macOS signing,
		// so a platform whose action is left unset stays as it was.
		signing.setOSXAction(Action.set);
		signing.setOSXSigning(new ServerRuntimeOSXSigning());
		assertTrue(calls.answer(SigningSettingResponse.class, "/ws/admin/signing/installer/settings", signing, null).getStatus().isOK());
		signing = new SigningSettingRequest();
		signing.setWindowsAction(Action.clear);
		assertTrue(calls.answer(SigningSettingResponse.class, "/ws/admin/signing/installer/settings", signing, null).getStatus().isOK());
		SDCSuccessRequest success = new SDCSuccessRequest();
		success.setSdcSuccess(new FlagValue());
		assertTrue(calls.answer(SDCSuccessResponse.class, "/ws/admin/sdcsuccess/status", success, null).getStatus().isOK());

		// The keystore travels as an attachment named keystore.jks. With the wrong password the
		// upload is refused and the message names signing.jks, the filename given here. With the
		// right password the file is stored as system-config/private/keystore.jks, and the runtime
		// records the alias signer and the expiry of 42.
		UploadKeystoreRequest keystore = new UploadKeystoreRequest();
		keystore.setKeystoreFilename("signing.jks");
		keystore.setKeystorePassword("wrong");
		keystore.setSigningKeyAlias("signer");
		keystore.setSigningKeyExpiresOn(42);
		byte[] jks = getClass().getResourceAsStream("/system/signing.jks").readAllBytes();
		UploadKeystoreResponse refused = calls.answer(UploadKeystoreResponse.class, "/ws/admin/signing/java/settings", keystore, Map.of("keystore.jks", jks));
		assertFalse(refused.getStatus().isOK());
		assertTrue(refused.getStatus().getMessage().contains("signing.jks"), refused.getStatus().getMessage());
		keystore.setKeystorePassword("storepw");
		assertTrue(calls.answer(UploadKeystoreResponse.class, "/ws/admin/signing/java/settings", keystore, Map.of("keystore.jks", jks)).getStatus().isOK());
		assertTrue(new File(data, "system-config/private/keystore.jks").isFile());

		ServerRuntime runtime = DeliveryMarshaller.getInstance().unmarshalFromFile(ServerRuntime.class, new File(data, "system-config/server-runtime.xml"), true);
		assertTrue(runtime.getWebMappings().hasBindLocalHost());
		assertEquals("https://proxy.example/ws/admin", runtime.getWebMappingFor(WSType.WSADMIN).getURI());
		assertTrue(runtime.getWebMappings().getUpdatedAt() > 0);
		assertNull(runtime.getWindowsSigning());
		assertTrue(runtime.getOSXSigning() != null && runtime.hasSdcSuccess());
		assertEquals("signer", runtime.getSigningKeystore().getKeyAlias());
		assertEquals(42, runtime.getSigningKeystore().getExpiresOn());

		// the group admins' permissions replace those of the file; the console's settings stay
		Files.writeString(new File(data, "system-config/system-wide-settings.xml").toPath(),
				"<system-wide-settings><group-admin-permissions><import-third-party-library/></group-admin-permissions>"
						+ "<admin-console-settings><nodes-to-filter><node>support</node></nodes-to-filter></admin-console-settings></system-wide-settings>");
		SystemWideSettingsRequest put = new SystemWideSettingsRequest();
		put.setSystemSettings(new SystemWideSettings());
		put.getSystemSettings().setGroupAdminPermisssions(new GroupAdminPermissions());
		put.getSystemSettings().getGroupAdminPermisssions().setCreateStandalonePackage(new FlagValue());
		assertTrue(calls.answer(SystemWideSettingsResponse.class, "/ws/admin/system/settings/put", put, null).getStatus().isOK());
		// The settings are read back from the file on disk rather than from a response, so the
		// checks cover what the server actually wrote.
		SystemWideSettings settings = DeliveryMarshaller.getInstance().unmarshalFromFile(SystemWideSettings.class,
				new File(data, "system-config/system-wide-settings.xml"), true);
		assertTrue(settings.getGroupAdminPermisssions().hasCreateStandalonePackage());
		assertFalse(settings.getGroupAdminPermisssions().hasImportThirdPartyLibrary());
		assertEquals("support", settings.getAdminConsoleSettings().getNodesToFilter().first());

		// The changes above are followed by at least one SyncEvent after the id noted at the
		// start.
		assertTrue(poll(seen).getEvents().stream().anyMatch(event -> event instanceof SyncEvent));

		// the success program's statistics: the server's data, under an id that stays
		SDCSuccessData stats = DeliveryMarshaller.getInstance().unmarshalFromByteArray(SDCSuccessData.class,
				unzip(calls.post("/ws/admin/sdcsuccess/stats", new SDCSuccessStatsRequest(), null, 200)).get("sdc-success-data.xml"), true);
		// The statistics answer is a zip whose sdc-success-data.xml entry carries the same
		// deployment GUID that the server keeps in system-config/private/deployment-guid.
		assertEquals(Files.readString(new File(data, "system-config/private/deployment-guid").toPath()), stats.getServerData().getDeploymentGuid());

		// the server's logs: all of them zipped, or the current detailed log
		File logs = new File(tmp, "logs");
		logs.mkdirs();
		Files.writeString(new File(logs, "server-details-0.log").toPath(), "details");
		Files.writeString(new File(logs, "server-summary-0.log").toPath(), "summary");
		// A .lck file beside the logs must not reach the zip; the expected map with exactly two
		// entries checks this.
		Files.writeString(new File(logs, "server-details-0.log.lck").toPath(), "");
		// Points the server at this log folder through the sdc.logdir property.
		calls.set("sdc.logdir", logs.getPath());
		// With false, the answer is the raw text of server-details-0.log rather than a zip of all
		// the logs.
		assertEquals("details", new String(calls.post("/ws/admin/download/server/logs", new ServerLogsDownloadRequest(false), null, 200), StandardCharsets.UTF_8));
		assertEquals(Map.of("server-details-0.log", "details", "server-summary-0.log", "summary"),
				toStrings(unzip(calls.post("/ws/admin/download/server/logs", new ServerLogsDownloadRequest(true), null, 200))));
	}

	/**
	 * Sends a file that is not a licence and then an unsigned one. It then stores machine usage in
	 * the database and revokes the machine for its licence group, checking the machines CSV and
	 * revoked-licenses.xml.
	 */
	@Test
	void licencesAreCheckedAsTheServerReadsThemAndMachinesRevoked(@TempDir File tmp) throws Exception {
		start(tmp, true);
		AddLicenseResponse added = calls.answer(AddLicenseResponse.class, "/ws/admin/licenses/add", new AddLicenseRequest(),
				Map.of("notes.txt", "no licence".getBytes(StandardCharsets.UTF_8)));
		// An attachment named notes.txt that holds plain text is answered INVALID_LICENSE_PACK.
		assertEquals(AddLicenseResponse.INVALID_LICENSE_PACK, added.getStatus().getCode());
		// a licence file in the server's format, but signed by no one
		ByteArrayOutputStream unsigned = new ByteArrayOutputStream();
		// The jar is written through XOROutputStream into memory, so it has the encoding the
		// server reads but no signature. The server answers CORRUPT_LICENSES and creates neither
		// licence folder.
		JarOutputStream jar = new JarOutputStream(new XOROutputStream(unsigned));
		jar.putNextEntry(new JarEntry("license.xml"));
		jar.write("<license title='t' expires-on='9999999999999'/>".getBytes(StandardCharsets.UTF_8));
		jar.close();
		added = calls.answer(AddLicenseResponse.class, "/ws/admin/licenses/add", new AddLicenseRequest(), Map.of("server.lic", unsigned.toByteArray()));
		assertEquals(AddLicenseResponse.CORRUPT_LICENSES, added.getStatus().getCode());
		assertFalse(new File(data, "system-config/private/licenses").exists());
		assertFalse(new File(data, "licenses").exists());

		// One transaction stores a machine and a LICENSE_GROUP entity, and flush writes them
		// before tick uses their ids. The two USAGE ticks are 5000 ms apart, and the later one
		// falls a second before now.
		EntityManager em = EntityManagerServices.getInstance().createEntityManager();
		em.getTransaction().begin();
		PersistentMachine machine = new PersistentMachine();
		machine.setSystemID("sys-1");
		machine.setClientIPAddress("10.0.0.2");
		machine.setExternalIPAddress("192.0.2.7");
		machine.setHost("devbox");
		machine.setClientUser("dev");
		em.persist(machine);
		PersistentMetricEntity group = new PersistentMetricEntity();
		group.setEntity("Group A");
		group.setType(PersistentMetricEntityType.LICENSE_GROUP);
		em.persist(group);
		em.flush();
		long when = System.currentTimeMillis() - 1000;
		tick(em, PersistentMetricType.USAGE, machine.getId(), group.getId(), when - 5000);
		tick(em, PersistentMetricType.USAGE, machine.getId(), group.getId(), when);
		em.getTransaction().commit();
		em.close();

		MachinesDataRequest machines = new MachinesDataRequest();
		machines.setEntityType(GlobalMetricsEntityType.LICENSE_GROUP);
		machines.setEntityID("Group A");
		machines.setType(GlobalMetricsEntityValueType.USAGE);
		machines.setResolution(CorrelationResolution.MONTH);
		// The expected CSV row lists the client IP, external IP, host and user, then the later
		// tick time (not when - 5000), then the revoked flag, then the machine id. %s stands for
		// the flag, which is false before the revocation and true after it.
		String row = "10.0.0.2,192.0.2.7,devbox,dev," + when + ",%s," + machine.getId();
		assertEquals(MachinesDataHandler.HEADER + "\n" + String.format(row, false) + "\n",
				new String(calls.post("/ws/admin/metrics/machines", machines, null, 200), StandardCharsets.UTF_8));

		RevokeLicenseRequest revoke = new RevokeLicenseRequest();
		revoke.setLicenseGroup("Group A");
		revoke.setMachineId(machine.getId());
		assertTrue(calls.answer(RevokeLicenseResponse.class, "/ws/admin/licenses/revoke", revoke, null).getStatus().isOK());
		assertTrue(LicensesServices.getInstance().isLicenseRevoked(machine.getId(), "Group A"));
		assertEquals(MachinesDataHandler.HEADER + "\n" + String.format(row, true) + "\n",
				new String(calls.post("/ws/admin/metrics/machines", machines, null, 200), StandardCharsets.UTF_8));
		// revoked again after the machine reappeared
		LicensesServices.getInstance().unrevokeMachine("Group A", machine.getId(), when);
		// unrevokeMachine records the machine as reappeared at when. Revoking again leaves a
		// single revoked-machine entry with no reappeared time, so the revocation is renewed
		// rather than added a second time.
		assertTrue(calls.answer(RevokeLicenseResponse.class, "/ws/admin/licenses/revoke", revoke, null).getStatus().isOK());
		RevokedLicenses revoked = DeliveryMarshaller.getInstance().unmarshalFromFile(RevokedLicenses.class, new File(data, "metrics/revoked-licenses.xml"), true);
		assertEquals(1, revoked.getRevokedLicenses().get(0).getRevokedMachines().size());
		assertNull(revoked.getRevokedLicenses().get(0).getRevokedMachines().get(0).getReappeared());
	}

	/**
	 * Covers the admin lookup, the rules for creating users, login for system admins only,
	 * password edits, the limits on the server.conf admin, users kept after the database is
	 * reopened, search, and deletion.
	 */
	@Test
	void usersAreKeptInTheDatabaseAndLogIn(@TempDir File tmp) throws Exception {
		start(tmp, true);
		long seen = Math.max(0, poll(-1).getLatestSequenceID()); // as a console that got events before
		// At first the only admin is the one from server.conf, and it already has a creation time
		// above 0.
		ResolvedUser admin = calls.answer(RetrieveAdminsResponse.class, "/ws/admin/admins/retrieve", new RetrieveAdminsRequest(), null).getAdmins().first();
		assertEquals("admin", admin.getUser().getId());
		assertTrue(admin.isSystemAdmin() && admin.getUser().getCreatedOn() > 0);

		assertTrue(calls.answer(CreateUserResponse.class, "/ws/admin/users/create", new CreateUserRequest("Bob", "Bob B", UserStore.hash("pw1"), false), null).isSuccess());
		// "bob" clashes with the existing "Bob", and "admin" with the server.conf admin, so ids
		// are compared without regard to case and the configured admin's id counts as taken.
		assertEquals(CreateAdminError.IN_USE,
				calls.answer(CreateUserResponse.class, "/ws/admin/users/create", new CreateUserRequest("bob", "x", "y", false), null).getResponseCode());
		assertEquals(CreateAdminError.IN_USE,
				calls.answer(CreateUserResponse.class, "/ws/admin/users/create", new CreateUserRequest("admin", "x", "y", true), null).getResponseCode());
		// To send a request with no username, the key from calls is set on it, it is marshalled,
		// and the username attribute is cut from the XML text. The raw bytes go through
		// calls.call, and the answer is UNKNOWN.
		CreateUserRequest noId = new CreateUserRequest("x", "x", "y", false);
		noId.setAuthentication(calls.key);
		byte[] noIdXml = new String(xml(noId), StandardCharsets.UTF_8).replace("username=\"x\"", "").getBytes(StandardCharsets.UTF_8);
		assertEquals(CreateAdminError.UNKNOWN, DeliveryMarshaller.getInstance().unmarshalFromByteArray(CreateUserResponse.class,
				calls.call("/ws/admin/users/create", noIdXml, null, 200), false).getResponseCode());
		// Only one admin is listed because Bob was created with the last argument false; an
		// AdminChangedEvent still follows the successful creation.
		assertEquals(1, calls.answer(RetrieveAdminsResponse.class, "/ws/admin/admins/retrieve", new RetrieveAdminsRequest(), null).getAdmins().size());
		assertTrue(poll(seen).getEvents().stream().anyMatch(event -> event instanceof AdminChangedEvent));

		// a user who is no system admin gets no key
		assertEquals(AdminLoginError.INVALID_USER, calls.login("bob", "pw1").getResponseCode());
		// a blank password keeps the user's password
		assertTrue(calls.answer(EditUserResponse.class, "/ws/admin/users/edit", new EditUserRequest("bob", "Bobby", " ", true), null).isSuccess());
		// Editing with the last argument true made Bob a system admin, so two admins are listed
		// and his unchanged password pw1 logs in. pw2 is refused until the password request sets
		// its hash.
		assertEquals(2, calls.answer(RetrieveAdminsResponse.class, "/ws/admin/admins/retrieve", new RetrieveAdminsRequest(), null).getAdmins().size());
		AdminLoginResponse bob = calls.login("bob", "pw1");
		assertTrue(bob.isSuccess() && bob.isSystemAdmin());
		assertEquals(AdminLoginError.INVALID_PASSWORD, calls.login("bob", "pw2").getResponseCode());
		assertTrue(calls.answer(AdminChangePasswordResponse.class, "/ws/admin/users/password", new AdminChangePasswordRequest("bob", UserStore.hash("pw2")), null).isSuccess());
		assertTrue(calls.login("bob", "pw2").isSuccess());

		// the administrator of server.conf keeps its password there and stays a system admin
		assertFalse(calls.answer(AdminChangePasswordResponse.class, "/ws/admin/users/password", new AdminChangePasswordRequest("admin", UserStore.hash("x")), null).isSuccess());
		// Editing the server.conf admin to false is refused as LAST_ADMIN, while changing only its
		// name to The Admin succeeds.
		assertEquals(EditUserError.LAST_ADMIN.code(),
				calls.answer(EditUserResponse.class, "/ws/admin/users/edit", new EditUserRequest("admin", "Admin", "", false), null).getStatus().getCode());
		assertTrue(calls.answer(EditUserResponse.class, "/ws/admin/users/edit", new EditUserRequest("admin", "The Admin", "", true), null).isSuccess());

		openDatabase(database); // as after a restart
		SearchForUsersRequest search = new SearchForUsersRequest();
		search.setQuery("");
		// The empty query returns both users. The TreeSet puts The Admin first and Bobby last, and
		// the admin's creation time still equals the one read before the database was reopened.
		TreeSet<ResolvedUser> users = new TreeSet<ResolvedUser>(calls.answer(SearchForUsersResponse.class, "/ws/admin/users/search", search, null).getUsers());
		assertEquals("The Admin", users.first().getUser().getName());
		assertEquals(admin.getUser().getCreatedOn(), users.first().getUser().getCreatedOn());
		assertEquals("Bobby", users.last().getUser().getName());
		// The upper-case BOBBY still finds the one user named Bobby, so the match ignores case.
		search.setQuery("BOBBY");
		assertEquals(1, calls.answer(SearchForUsersResponse.class, "/ws/admin/users/search", search, null).getUsers().size());

		// After the delete, a second delete of bob answers UNKNOWN and bob's login gives
		// INVALID_USER.
		assertTrue(calls.answer(DeleteUserResponse.class, "/ws/admin/users/delete", new DeleteUserRequest("bob"), null).isSuccess());
		assertEquals(DeleteAdminError.UNKNOWN, calls.answer(DeleteUserResponse.class, "/ws/admin/users/delete", new DeleteUserRequest("bob"), null).getResponseCode());
		assertEquals(AdminLoginError.INVALID_USER, calls.login("bob", "pw2").getResponseCode());
	}

	/**
	 * Commits a support bundle's metadata into MetaStore and writes its zip. It then changes the
	 * status and comment, downloads the zip, and deletes the bundle, after which download and
	 * status changes fail.
	 */
	@Test
	void assistanceRequestsChangeAsNewVersionsOfTheMetaArea(@TempDir File tmp) throws Exception {
		start(tmp, false);
		long seen = Math.max(0, poll(-1).getLatestSequenceID());
		DeliverySupportBundleMetadata sent = new DeliverySupportBundleMetadata();
		sent.setId("7");
		sent.setPackageName("IDE");
		sent.setStatus(DeliverySupportBundleStatus.UNREAD);
		// The metadata is committed at metavc/support/7 with status UNREAD, and the zip written at
		// support-bundles/7.zip is what the download for id 7 returns.
		MetaStore.getInstance().commitObject("metavc/support/7", "support-bundle.xml", sent, "dev", "Sent");
		MetaStore.getInstance().writeFile("support-bundles/7.zip", "zip".getBytes(StandardCharsets.UTF_8));

		SupportChangeStatusRequest status = new SupportChangeStatusRequest();
		status.setStatus(DeliverySupportBundleStatus.OPEN);
		status.setSupportIds(Collections.singleton("7"));
		assertTrue(calls.answer(SupportChangeStatusResponse.class, "/ws/admin/support/bundle/status", status, null).isSuccess());
		SupportBundleAdminCommentRequest note = new SupportBundleAdminCommentRequest();
		note.setId("7");
		note.setComment("called back");
		assertTrue(calls.answer(SupportBundleAdminCommentResponse.class, "/ws/admin/support/bundle/comment", note, null).isSuccess());
		DeliverySupportBundleMetadata bundle = MetaStore.getInstance().readObject("metavc/support/7/support-bundle.xml", DeliverySupportBundleMetadata.class);
		assertEquals(DeliverySupportBundleStatus.OPEN, bundle.getStatus());
		assertEquals("called back", bundle.getComment());
		// whole versions, which the console lists as the request's history and does not offer to promote
		Commit latest = MetaStore.getInstance().getHistory("metavc/support/7").getLatestCommit();
		// After the initial commit and the status and comment changes, the latest commit is
		// version 2.0 and is marked promoted.
		assertEquals("2.0", latest.getVersion());
		assertTrue(latest.isPromotedVersion());
		assertTrue(poll(seen).getEvents().stream().anyMatch(event -> event instanceof SyncEvent));

		DownloadSupportBundleRequest download = new DownloadSupportBundleRequest();
		download.setSupportBundleId("7");
		assertEquals("zip", new String(calls.post("/ws/admin/support/bundle/download", download, null, 200), StandardCharsets.UTF_8));

		DeleteSupportRequest delete = new DeleteSupportRequest();
		delete.setBundlesToDelete(Collections.singleton("7"));
		assertTrue(calls.answer(DeleteSupportResponse.class, "/ws/admin/support/bundle/delete", delete, null).isSuccess());
		// Deleting marks the metadata as deleted but leaves it readable; afterwards both the
		// download and the status change for id 7 fail.
		assertTrue(MetaStore.getInstance().readObject("metavc/support/7/support-bundle.xml", DeliverySupportBundleMetadata.class).isDeleted());
		assertFalse(calls.answer(DownloadSupportBundleResponse.class, "/ws/admin/support/bundle/download", download, null).isSuccess());
		assertFalse(calls.answer(SupportChangeStatusResponse.class, "/ws/admin/support/bundle/status", status, null).isSuccess());
	}

	/**
	 * Runs after every test, whichever start options the test used.
	 */
	@AfterEach
	void restore() {
		calls.restore();
	}

	/**
	 * The servlet of a server on that data folder whose server.conf sets the admin, logged in as
	 * it; with a database of its own when asked.
	 */
	private void start(File tmp, boolean database) throws Exception {
		// server.conf sits beside the data folder. The database, when asked for, is named after
		// the temporary folder and opened before the servlet is initialised, and the admin logs in
		// only after init.
		data = new File(tmp, "data");
		data.mkdirs();
		calls.configure(new File(tmp, "server.conf"), data);
		if (database)
			openDatabase(this.database = tmp.getName());
		calls.servlet.init();
		calls.logIn();
	}

	/**
	 * Non-blocking, so the call returns at once. It asks for the events after the given sequence
	 * id; -1 is used only to learn the latest id.
	 */
	private EventResponse poll(long after) throws Exception {
		EventRequest request = new EventRequest();
		request.setNonBlocking(true);
		request.setPreviousSequenceID(after);
		return DeliveryMarshaller.getInstance().unmarshalFromByteArray(EventResponse.class, calls.call("/ws/admin/events/receive", xml(request), null, 200), false);
	}

	/**
	 * Map.equals compares byte arrays by identity, so the zip entries are turned into UTF-8
	 * strings to compare their contents by value.
	 */
	private static Map<String, String> toStrings(Map<String, byte[]> entries) {
		Map<String, String> strings = new HashMap<String, String>();
		entries.forEach((name, bytes) -> strings.put(name, new String(bytes, StandardCharsets.UTF_8)));
		return strings;
	}
}
