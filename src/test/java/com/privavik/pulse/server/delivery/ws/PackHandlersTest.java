/*
 * Drives the delivery web-service servlet through ServletCalls the way the admin console would,
 * against a temporary data folder, and checks the results in the MetaStore and on disk. Each test
 * gets its own ServletCalls, so it starts a new servlet logged in as the admin of server.conf and
 * afterwards restores the system properties it changed. Pack installs run in two steps: the file
 * goes to the UploadStore, then api/pack/install is called. The install's result is not in the
 * HTTP answer; it is read from the EventsService, where the ended alert of the request's task
 * carries the final status.
 */
package com.privavik.pulse.server.delivery.ws;

import static com.privavik.pulse.server.delivery.ws.ServletCalls.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.alert.BackgroundTaskIdentifier;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackVersions;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackFamily;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.api.APIInstallPackRequest;
import com.privavik.pulse.common.delivery.ws.api.APIInstallPackResponse;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.common.delivery.ws.event.DeliveryEvent;
import com.privavik.pulse.common.delivery.ws.library.DeleteLibraryVersionRequest;
import com.privavik.pulse.common.delivery.ws.library.DeleteLibraryVersionResponse;
import com.privavik.pulse.common.delivery.ws.library.ImportLibraryVersionRequest;
import com.privavik.pulse.common.delivery.ws.library.ImportLibraryVersionResponse;
import com.privavik.pulse.common.delivery.ws.pack.DeleteSoftwarePackVersionRequest;
import com.privavik.pulse.common.delivery.ws.pack.DeleteSoftwarePackVersionResponse;
import com.privavik.pulse.common.delivery.ws.rcp.DiscoverRcpIDsRequest;
import com.privavik.pulse.common.delivery.ws.rcp.DiscoverRcpIDsResponse;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;
import com.privavik.pulse.server.delivery.common.EventsService;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Version;

/**
 * The console's pack and library jobs through the servlet: Get Packs installs uploaded pack files
 * (a file that is no pack is refused), a pack version is uninstalled unless a package is based on
 * it, a third-party library version is imported and deleted, and RCP ids are found in a pack's
 * bundles.
 */
class PackHandlersTest {

	/**
	 * JUnit creates a new folder for each test. It serves as the server's data folder and also
	 * holds server.conf and the pack zips the test writes.
	 */
	@TempDir
	File data;

	/**
	 * Holds per-test state: the HTTP status of the last call and the authentication key that later
	 * requests must carry.
	 */
	private final ServletCalls calls = new ServletCalls();

	@BeforeEach
	void login() throws Exception {
		// server.conf sits inside the data folder. start() writes the admin credentials, points
		// the system properties at both files, inits the servlet and logs in, so every later
		// authenticated request is accepted.
		calls.start(new File(data, "server.conf"), data);
	}

	@AfterEach
	void restore() {
		// Puts the system properties back and turns database access off, so the next test
		// configures from the same starting point.
		calls.restore();
	}

	@Test
	void getPacksInstallsPackFilesAndUninstallsUnusedVersions() throws Exception {
		// The message is passed to assertTrue so that a failed install reports its own reason.
		IStatus installed = install("eclipse", pack("eclipse", "1.0.0", "eclipse-ide"));
		assertTrue(installed.isOK(), installed.getMessage());
		assertTrue(install("eclipse", pack("eclipse", "2.0.0", "eclipse-ide")).isOK());
		// Both versions are recorded once, at pack level. The version folder gets the pack's
		// extensions but no copy of software-pack.xml.
		SoftwarePack pack = MetaStore.getInstance().readObject("packs/eclipse/software-pack.xml", SoftwarePack.class);
		assertEquals(2, pack.getVersions().size());
		assertTrue(new File(data, "packs/eclipse/2.0.0/extensions/admin-console/installer.xml").isFile());
		assertFalse(new File(data, "packs/eclipse/2.0.0/software-pack.xml").exists());
		SoftwarePackFamily family = MetaStore.getInstance().readObject("families/eclipse-ide/software-pack-family.xml", SoftwarePackFamily.class);
		// The family named by the versions lists the pack by its id.
		assertEquals("eclipse", family.getPacks().first().getId());

		// The install request itself is still answered OK, because install() asserts that. The
		// refusal only shows in the task's final alert.
		IStatus again = install("eclipse", pack("eclipse", "2.0.0", "eclipse-ide"));
		assertTrue(again.matches(IStatus.ERROR) && again.getMessage().contains("already installed"), again.getMessage());
		// A shell script is not a zip holding software-pack.xml, so the server must reject it.
		File notAPack = new File(data, "notes.run");
		Files.writeString(notAPack.toPath(), "#!/bin/sh\necho hello\n");
		IStatus refused = install("eclipse", notAPack);
		assertTrue(refused.matches(IStatus.ERROR) && refused.getMessage().contains("is not a software pack"), refused.getMessage());

		// a package based on 1.0.0 keeps it installed
		DeliveryPackage deliveryPackage = new DeliveryPackage();
		deliveryPackage.setId("p1");
		DeliveryPackageReferencedPack primary = new DeliveryPackageReferencedPack();
		primary.setId("eclipse");
		primary.setVersions(new DeliveryPackagePackVersions());
		// Naming 1.0.0 in the primary pack's versions is what makes the package depend on that
		// version.
		primary.getVersions().setVersions(new TreeSet<IDValue>(java.util.Set.of(new IDValue("1.0.0"))));
		deliveryPackage.setPrimaryPack(primary);
		MetaStore.getInstance().commitObject("metavc/packages/p1", "package.xml", deliveryPackage, "admin", "");
		// The refusal comes back as a status code inside a normal 200 answer, since answer()
		// requires HTTP 200.
		DeleteSoftwarePackVersionResponse inUse = calls.answer(DeleteSoftwarePackVersionResponse.class, "/ws/admin/pack/version/delete",
				new DeleteSoftwarePackVersionRequest("eclipse", new Version("1.0.0")), null);
		assertEquals(DeleteSoftwarePackVersionResponse.PACK_VERSION_STILL_IN_USE, inUse.getStatus().getCode());

		// No package names 2.0.0, so it is removed. Its metadata entry and its folder both go,
		// leaving 1.0.0 as the only version.
		assertTrue(calls.answer(DeleteSoftwarePackVersionResponse.class, "/ws/admin/pack/version/delete",
				new DeleteSoftwarePackVersionRequest("eclipse", new Version("2.0.0")), null).getStatus().isOK());
		pack = MetaStore.getInstance().readObject("packs/eclipse/software-pack.xml", SoftwarePack.class);
		assertEquals(new Version("1.0.0"), pack.getVersions().first().getVersion());
		assertEquals(1, pack.getVersions().size());
		assertFalse(new File(data, "packs/eclipse/2.0.0").exists());

		// removing the newest version of another family lists the pack in the family of the newest left
		assertTrue(install("eclipse", pack("eclipse", "3.0.0", "eclipse-next")).isOK());
		assertTrue(calls.answer(DeleteSoftwarePackVersionResponse.class, "/ws/admin/pack/version/delete",
				new DeleteSoftwarePackVersionRequest("eclipse", new Version("3.0.0")), null).getStatus().isOK());
		// After 3.0.0 is deleted the newest version left is 1.0.0, whose family is eclipse-ide. So
		// that family's file has to exist.
		assertTrue(new File(data, "families/eclipse-ide/software-pack-family.xml").isFile());
	}

	@Test
	void thirdPartyLibraryVersionIsImportedAndDeleted() throws Exception {
		ThirdPartyLibraryVersion version = new ThirdPartyLibraryVersion();
		version.setId("lib1");
		version.setTitle("Tools");
		version.setVersion(new Version("1.2.0"));
		ImportLibraryVersionRequest request = new ImportLibraryVersionRequest();
		request.setVersionToImport(version);
		// The upload is a zip holding the update site content, the library descriptor and the
		// gzipped unit list. The import spreads these into separate folders.
		request.setFileIdentifier(upload(zip(Map.of("site/content.xml", "<repository/>".getBytes(StandardCharsets.UTF_8),
				"third-party.xml", "<x/>".getBytes(StandardCharsets.UTF_8), "imported-ius.xml.gz", "units".getBytes(StandardCharsets.UTF_8)))));
		assertTrue(calls.answer(ImportLibraryVersionResponse.class, "/ws/admin/libraries/import", request, null).getStatus().isOK());
		ThirdPartyLibrary library = MetaStore.getInstance().readObject("metavc/libraries/lib1/third-party-library.xml", ThirdPartyLibrary.class);
		assertEquals("Tools", library.getTitle());
		assertEquals(new Version("1.2.0"), library.getVersions().first().getVersion());
		// The site is unpacked under libraries/<id>/<version> in the data folder, apart from the
		// versioned metadata under metavc.
		assertTrue(new File(data, "libraries/lib1/1.2.0/site/content.xml").isFile());
		// the console reads the version's units beside the library
		assertTrue(new File(data, "metavc/libraries/lib1/1.2.0/imported-ius.xml.gz").isFile());
		// The import makes exactly one commit in the library's history.
		assertEquals(1, MetaStore.getInstance().getHistory("metavc/libraries/lib1").getVersions().size());

		// a package that adds a unit of the library keeps it
		DeliveryPackage deliveryPackage = new DeliveryPackage();
		deliveryPackage.setId("p1");
		DeliveryPackageIncludeExposedIU unit = new DeliveryPackageIncludeExposedIU();
		unit.setId("org.example.tool");
		// A unit included from LIBRARY whose reference is lib1 ties the package to the library.
		// That is enough to block the library's deletion.
		unit.setFrom(DeliveryPackageIncludeExposedIU.IncludeFrom.LIBRARY);
		unit.setReference("lib1");
		deliveryPackage.setIncludedIUs(new TreeSet<DeliveryPackageIncludeExposedIU>(java.util.Set.of(unit)));
		MetaStore.getInstance().commitObject("metavc/packages/p1", "package.xml", deliveryPackage, "admin", "");
		DeleteLibraryVersionResponse inUse = calls.answer(DeleteLibraryVersionResponse.class, "/ws/admin/libraries/delete",
				new DeleteLibraryVersionRequest("lib1", new Version("1.2.0")), null);
		assertEquals(DeleteLibraryVersionResponse.LIBRARY_VERSION_STILL_IN_USE, inUse.getStatus().getCode());

		// The package is still stored, only marked deleted. The next delete going through shows
		// that deleted packages no longer count as users.
		deliveryPackage.setDeleted(true);
		MetaStore.getInstance().commitObject("metavc/packages/p1", "package.xml", deliveryPackage, "admin", "");
		assertTrue(calls.answer(DeleteLibraryVersionResponse.class, "/ws/admin/libraries/delete", new DeleteLibraryVersionRequest("lib1", new Version("1.2.0")),
				null).getStatus().isOK());
		library = MetaStore.getInstance().readObject("metavc/libraries/lib1/third-party-library.xml", ThirdPartyLibrary.class);
		// The library's metadata stays, marked deleted. The version's site folder and its unit
		// list are removed.
		assertTrue(library.isDeleted());
		assertFalse(new File(data, "libraries/lib1/1.2.0").exists());
		assertFalse(new File(data, "metavc/libraries/lib1/1.2.0/imported-ius.xml.gz").exists());
	}

	@Test
	void rcpIdsAreFoundInTheBundlesOfThePackagesSites() throws Exception {
		File plugins = new File(data, "packs/rcp/1.0.0/plugins");
		plugins.mkdirs();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// The singleton directive follows the name. The expected ids below begin with
		// org.example.app, so the directive must be cut off.
		manifest.getMainAttributes().putValue("Bundle-SymbolicName", "org.example.app;singleton:=true");
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(new File(plugins, "org.example.app_1.0.0.jar").toPath()), manifest)) {
			jar.putNextEntry(new ZipEntry("plugin.xml"));
			// The extension ids are qualified by the bundle's symbolic name: "main" becomes
			// org.example.app.main and "product" becomes org.example.app.product. The product's
			// application attribute is reported as its app.
			jar.write(("<plugin><extension id=\"main\" point=\"org.eclipse.core.runtime.applications\"><application/></extension>"
					+ "<extension id=\"product\" point=\"org.eclipse.core.runtime.products\"><product application=\"org.example.app.main\"/></extension>"
					+ "</plugin>").getBytes(StandardCharsets.UTF_8));
			// A splash.bmp entry in the bundle is what the response reports as a splash bundle, by
			// the bundle's symbolic name.
			jar.putNextEntry(new ZipEntry("splash.bmp"));
			// The entry holds only the two leading bytes of a bitmap file.
			jar.write(new byte[] { 'B', 'M' });
		}
		DiscoverRcpIDsRequest request = new DiscoverRcpIDsRequest("p1-1", "Product",
				new TreeSet<URI>(java.util.Set.of(new URI("http://127.0.0.1:8080/dl/site/rcp/1.0.0"), new URI("http://127.0.0.1:8080/dl/site/runtime"))));
		DiscoverRcpIDsResponse response = calls.answer(DiscoverRcpIDsResponse.class, "/ws/admin/packages/rcpids", request, null);
		// Discovery is expected to finish within the call, so the answer already holds the
		// results.
		assertFalse(response.isDiscovering());
		assertEquals("org.example.app.main", response.getDiscoveredApplications().first().getId());
		assertEquals("org.example.app.product", response.getDiscoveredProducts().first().getId());
		assertEquals("org.example.app.main", response.getDiscoveredProducts().first().getApp());
		assertEquals("org.example.app", response.getDiscoveredSplashBundle().first().getId());
	}

	/**
	 * Installs the file as Get Packs does: uploaded, then api/pack/install, whose end is the
	 * inactive alert of the request's task.
	 */
	private IStatus install(String packId, File file) throws Exception {
		APIInstallPackRequest request = new APIInstallPackRequest();
		request.setPackID(packId);
		// The nanoTime suffix gives every call its own request id. Alerts left over from earlier
		// installs of the same pack then never match.
		request.setRequestID(packId + "-" + System.nanoTime());
		request.setUploadedAt(upload(Files.readAllBytes(file.toPath())));
		// Reads the latest event sequence before the install starts, so the loop below only scans
		// events that come after it.
		long since = EventsService.getInstance().receive(-1, 0, true).latestSequenceID;
		assertTrue(calls.answer(APIInstallPackResponse.class, "/ws/build/api/pack/install", request, null).getStatus().isOK());
		// Polls for up to ten seconds. since is never advanced, so each pass rescans from the same
		// point; that is harmless because the first match returns.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			for (DeliveryEvent event : EventsService.getInstance().receive(since, 1000, false).events) {
				Alert alert = event instanceof AlertEvent ? ((AlertEvent) event).getAlert() : null;
				// An alert whose background task id equals the request id and that is no longer
				// active marks the end of the install. Its status is the install's result.
				if (alert != null && alert.getIdentifier() instanceof BackgroundTaskIdentifier
						&& request.getRequestID().equals(((BackgroundTaskIdentifier) alert.getIdentifier()).getTaskId()) && !alert.isActive())
					return alert.getStatus();
			}
		}
		// Reached only when no ended alert appears within the time limit.
		throw new AssertionError("No end of the install of " + packId);
	}

	private File pack(String id, String version, String family) throws Exception {
		// The values are joined into the XML unescaped, so ids and versions must not contain
		// quotes.
		String xml = "<software-pack id=\"" + id + "\" kind=\"MY_SOFTWARE\"><version id=\"" + id + "\" version=\"" + version + "\" family=\"" + family
				+ "\"><branding title=\"Eclipse\"/></version></software-pack>";
		// The zip is named after the id and version, for example eclipse-2.0.0.zip. Building the
		// same pack twice overwrites the earlier file.
		File file = new File(data, id + "-" + version + ".zip");
		Files.write(file.toPath(), zip(Map.of("software-pack.xml", xml.getBytes(StandardCharsets.UTF_8), "extensions/admin-console/installer.xml",
				"<installer-definition/>".getBytes(StandardCharsets.UTF_8))));
		return file;
	}

	private static UploadedFileIdentifier upload(byte[] content) throws Exception {
		// The returned identifier is what install and import requests use to refer to the uploaded
		// content.
		return UploadStore.getInstance().write(null, 0, content, true);
	}
}
