/*
 * Exercises the calls that outside callers make, driving the server through ServletCalls on a temp
 * data folder. start commits the packages alpha and beta, installs the pack eclipse and logs in
 * the admin. Each test then posts requests and reads typed answers, or raw bytes with an expected
 * HTTP status. API calls under /ws/build use calls.key, which the token login fills in. The
 * promoted helper stands in for a licensed console promotion, so states that need a promotion can
 * be reached without a licence. restore runs after each test.
 */
package com.privavik.pulse.server.delivery.ws;

import static com.privavik.pulse.server.delivery.ws.ServletCalls.openDatabase;
import static com.privavik.pulse.server.delivery.ws.ServletCalls.tick;
import static com.privavik.pulse.server.delivery.ws.ServletCalls.unzip;
import static com.privavik.pulse.server.delivery.ws.ServletCalls.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageBranding;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValueType;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.InstallableRoot;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionBranding;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponents;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionExposedSoftware;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.api.APIExportPackagesRequest;
import com.privavik.pulse.common.delivery.ws.api.APIFindPackagesRequest;
import com.privavik.pulse.common.delivery.ws.api.APIFindPackagesResponse;
import com.privavik.pulse.common.delivery.ws.api.APIImportPackageRequest;
import com.privavik.pulse.common.delivery.ws.api.APIImportPackageResponse;
import com.privavik.pulse.common.delivery.ws.api.APIImportPackagesValidationRequest;
import com.privavik.pulse.common.delivery.ws.api.APIImportPackagesValidationResponse;
import com.privavik.pulse.common.delivery.ws.api.APIPackagesFilter;
import com.privavik.pulse.common.delivery.ws.api.APIPackagesFilter.PackageState;
import com.privavik.pulse.common.delivery.ws.api.APIPromotePackageRequest;
import com.privavik.pulse.common.delivery.ws.api.APIPromotePackageResponse;
import com.privavik.pulse.common.delivery.ws.cloud.ConnectPackageConvertMonitorRequest;
import com.privavik.pulse.common.delivery.ws.cloud.ConnectPackageConvertMonitorResponse;
import com.privavik.pulse.common.delivery.ws.cloud.ConnectPackageMonitorRequest;
import com.privavik.pulse.common.delivery.ws.cloud.ConnectPackageMonitorResponse;
import com.privavik.pulse.common.delivery.ws.cloud.CreateDeliveryPackageRequest;
import com.privavik.pulse.common.delivery.ws.cloud.CreateDeliveryPackageResponse;
import com.privavik.pulse.common.delivery.ws.cloud.ProfileInspectionRequest;
import com.privavik.pulse.common.delivery.ws.cloud.ProfileInspectionResponse;
import com.privavik.pulse.common.delivery.ws.cloud.catalog.CloudConnectCatalogRequest;
import com.privavik.pulse.common.delivery.ws.cloud.catalog.CloudConnectCatalogResponse;
import com.privavik.pulse.common.delivery.ws.license.DeleteLicenseRequest;
import com.privavik.pulse.common.delivery.ws.license.DeleteLicenseResponse;
import com.privavik.pulse.common.delivery.ws.metavc.RetrieveMetaAreaRequest;
import com.privavik.pulse.common.delivery.ws.metavc.RetrieveMetaAreaResponse;
import com.privavik.pulse.common.delivery.ws.metavc.RetrieveMetaAreaResponse.RetrieveMetaError;
import com.privavik.pulse.common.delivery.ws.metrics.GetGlobalMetricsRequest;
import com.privavik.pulse.common.delivery.ws.metrics.GetGlobalMetricsResponse;
import com.privavik.pulse.common.delivery.ws.notifications.PushPackageNotificationsLiveRequest;
import com.privavik.pulse.common.delivery.ws.notifications.PushPackageNotificationsLiveResponse;
import com.privavik.pulse.common.delivery.ws.upload.FileUploadRequest;
import com.privavik.pulse.common.delivery.ws.upload.FileUploadResponse;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackDependency;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionRequirements;
import com.privavik.pulse.common.delivery.ws.api.APIFinalizeLibraryVersionImportRequest;
import com.privavik.pulse.common.delivery.ws.api.APIFinalizeLibraryVersionImportResponse;
import com.privavik.pulse.common.delivery.ws.api.APIPrepareLibraryVersionImportRequest;
import com.privavik.pulse.common.delivery.ws.api.APIPrepareLibraryVersionImportResponse;
import com.privavik.pulse.common.delivery.ws.api.APIRemoveLibraryVersionsRequest;
import com.privavik.pulse.common.delivery.ws.api.APIRemoveLibraryVersionsResponse;
import com.privavik.pulse.common.delivery.ws.api.APITokenLoginRequest;
import com.privavik.pulse.common.delivery.ws.api.APITokenLoginResponse;
import com.privavik.pulse.common.delivery.ws.api.APITokenRequest;
import com.privavik.pulse.common.delivery.ws.api.APITokenResponse;
import com.privavik.pulse.common.delivery.ws.pack.FinalizeSoftwarePackAdditionRequest;
import com.privavik.pulse.common.delivery.ws.pack.FinalizeSoftwarePackAdditionResponse;
import com.privavik.pulse.common.delivery.ws.pack.ValidateSoftwarePackAdditionRequest;
import com.privavik.pulse.common.delivery.ws.pack.ValidateSoftwarePackAdditionResponse;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;
import com.privavik.pulse.server.delivery.model.EntityManagerServices;
import com.privavik.pulse.server.delivery.model.PersistentMetricEntity;
import com.privavik.pulse.server.delivery.model.PersistentMetricEntityType;
import com.privavik.pulse.server.delivery.model.PersistentMetricType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Version;

/**
 * The requests that outside callers send, through the servlet, on a meta area with two packages
 * ("alpha", on the installed pack "eclipse", and "beta"): the automation API with the key of a
 * console-made token (find, promote with a match-id and refused without a licence, export and
 * import, library versions, global metrics), the connect and agent calls (catalog, profile inspection, create/package, monitors) and
 * the admin ones (retrieve, notifications push, pack addition, licence deletion); an unknown
 * package id is answered with the PackageNotFoundException's error, a wrong key is refused.
 */
class OutsideCallersHandlersTest {

	/**
	 * Carries the servlet, the login and the key sent with calls. The first test replaces key with
	 * the token login's authentication and later with a wrong one.
	 */
	private final ServletCalls calls = new ServletCalls();

	@Test
	void apiFindsPromotesExportsImportsAndCountsMetrics(@TempDir File tmp) throws Exception {
		start(tmp);
		// Metrics need a database, opened here under the temp folder's name. Only this test opens
		// one.
		openDatabase(tmp.getName());
		EntityManager em = EntityManagerServices.getInstance().createEntityManager();
		em.getTransaction().begin();
		PersistentMetricEntity entity = new PersistentMetricEntity();
		entity.setEntity("alpha");
		entity.setType(PersistentMetricEntityType.PACKAGE);
		em.persist(entity);
		// A timestamp 40 days back, 40 × 24 × 3600 × 1000 = 3,456,000,000 ms. The long factor
		// 1000L makes the product long. One INSTALL tick at that time and one now give the counts
		// checked at the end: 1 recent install and 2 all-time.
		long old = System.currentTimeMillis() - 40 * 24 * 3600 * 1000L;
		for (long when : new long[] { old, System.currentTimeMillis() })
			tick(em, PersistentMetricType.INSTALL, 0, entity.getId(), when);
		em.getTransaction().commit();
		em.close();
		// the caller logs in with the token that the console's API token section made
		APITokenRequest tokenRequest = new APITokenRequest();
		tokenRequest.setPassphraseHash(APITokenStore.hash("sesame42"));
		String token = calls.answer(APITokenResponse.class, "/ws/admin/api/token/request", tokenRequest, null).getToken();
		APITokenLoginRequest login = new APITokenLoginRequest();
		// Login sends hashes of both the token and the passphrase. A wrong passphrase is answered
		// with TOKEN_INVALID rather than an authentication.
		login.setTokenHash(APITokenStore.hash(token));
		login.setPassphraseHash(APITokenStore.hash("wrong"));
		assertEquals(SigningLoginHandler.TOKEN_INVALID, calls.answer(APITokenLoginResponse.class, "/ws/build/api/token/login", login, null).getStatus().getCode());
		login.setPassphraseHash(APITokenStore.hash("sesame42"));
		// From here on, every /ws/build call carries this authentication.
		calls.key = calls.answer(APITokenLoginResponse.class, "/ws/build/api/token/login", login, null).getAuthentication();

		// Only alpha has eclipse as its primary pack, so it is the single PROMOTABLE match. Its
		// match id is kept for the promote attempt below.
		APIFindPackagesRequest find = new APIFindPackagesRequest();
		find.setPackagesFilter(new APIPackagesFilter());
		find.getPackagesFilter().setState(PackageState.PROMOTABLE);
		find.getPackagesFilter().setPacks(new TreeSet<String>(List.of("eclipse")));
		APIFindPackagesResponse found = calls.answer(APIFindPackagesResponse.class, "/ws/build/api/packages/find", find, null);
		assertEquals(List.of("alpha"), found.getPackages().stream().map(p -> p.getGuid()).collect(Collectors.toList()));
		String matchId = found.getPackages().first().getMatchId();
		// The pack version's title is "Eclipse IDE", and the test expects this lowercase title to
		// find the package as well.
		find.getPackagesFilter().setPacks(new TreeSet<String>(List.of("eclipse ide")));
		assertEquals(1, calls.answer(APIFindPackagesResponse.class, "/ws/build/api/packages/find", find, null).getPackages().size());

		// An unknown id is answered with an exception whose message names that id.
		assertTrue(promote("nope", null).getStatus().getException().getMessage().contains("nope"));
		Thread.sleep(5);
		// Committing alpha again after the find changes the package, so the match id taken earlier
		// must no longer be accepted.
		MetaStore.getInstance().commitObject(MetaAreaObjects.PACKAGES + "/alpha", "package.xml", deliveryPackage("alpha", "Alpha Tools", "eclipse"), "admin",
				"changed after the find");
		assertFalse(promote("alpha", matchId).isSuccess(), "a package changed since it was found");
		// Without a match id, the promotion is refused because the server has no licence.
		assertEquals("The server has no valid license, so packages cannot be promoted", promote("alpha", null).getStatus().getMessage());
		// promoted makes alpha live without the licence check. The LIVE search, now with no pack
		// filter, finds it.
		promoted("alpha");
		find.getPackagesFilter().setPacks(null);
		find.getPackagesFilter().setState(PackageState.LIVE);
		assertEquals("alpha", calls.answer(APIFindPackagesResponse.class, "/ws/build/api/packages/find", find, null).getPackages().first().getGuid());

		APIExportPackagesRequest export = new APIExportPackagesRequest();
		// The export names alpha by its title and beta by its id. The zip it returns is uploaded
		// again so the validation and import calls can refer to it.
		export.setDeliveryPackages(new TreeSet<String>(List.of("Alpha Tools", "beta")));
		UploadedFileIdentifier uploaded = upload(calls.post("/ws/build/api/export/packages", export, null, 200));
		APIImportPackagesValidationRequest validate = new APIImportPackagesValidationRequest();
		validate.setExportZipFileIdentifier(uploaded);
		APIImportPackagesValidationResponse validation = calls.answer(APIImportPackagesValidationResponse.class, "/ws/build/api/import/packages/validation", validate, null);
		assertEquals(2, validation.getPackagesValidation().size());
		assertTrue(validation.getPackagesValidation().first().getMissingPacks().isEmpty());
		// With the eclipse pack file removed, validation reports eclipse missing for alpha, and
		// the import is refused until writePack puts it back.
		MetaStore.getInstance().removeFile(MetaAreaObjects.PACKS + "/eclipse/" + MetaAreaObjects.PACK);
		validation = calls.answer(APIImportPackagesValidationResponse.class, "/ws/build/api/import/packages/validation", validate, null);
		assertEquals("eclipse", validation.getPackagesValidation().first().getMissingPacks().first().getId());
		APIImportPackageRequest importing = new APIImportPackageRequest();
		importing.setFileIdentifier(uploaded);
		assertFalse(calls.answer(APIImportPackageResponse.class, "/ws/build/api/import/packages", importing, null).isSuccess(), "alpha needs its pack");
		writePack();
		assertTrue(calls.answer(APIImportPackageResponse.class, "/ws/build/api/import/packages", importing, null).isSuccess());
		// Beta was committed once at start (0.1), and importing it adds a second commit, so its
		// latest version is 0.2.
		assertEquals("0.2", MetaAreaObjects.getLatestCommit("beta").getVersion());

		APIPrepareLibraryVersionImportRequest prepare = new APIPrepareLibraryVersionImportRequest();
		prepare.setGuidOrName("Commons");
		prepare.setVersion(new Version("1.0.0"));
		APIFinalizeLibraryVersionImportRequest finalize = new APIFinalizeLibraryVersionImportRequest();
		// Prepare, by name and version, answers with the library version to import. Finalize takes
		// that version and an upload of a zip holding third-party.xml.
		finalize.setVersionToImport(calls.answer(APIPrepareLibraryVersionImportResponse.class, "/ws/build/api/library/version/prepare", prepare, null).getLibraryVersion());
		finalize.setUploadIdentifier(upload(zip(Map.of("third-party.xml", "<third-party/>".getBytes(StandardCharsets.UTF_8)))));
		assertTrue(calls.answer(APIFinalizeLibraryVersionImportResponse.class, "/ws/build/api/library/version/finalize", finalize, null).isSuccess());
		// Preparing the same version a second time is answered with CODE_ALREADY_EXISTS.
		assertEquals(APIPrepareLibraryVersionImportResponse.CODE_ALREADY_EXISTS,
				calls.answer(APIPrepareLibraryVersionImportResponse.class, "/ws/build/api/library/version/prepare", prepare, null).getStatus().getCode());
		APIRemoveLibraryVersionsRequest remove = new APIRemoveLibraryVersionsRequest();
		// The lowercase name still finds "Commons". Keeping 0 unused versions removes 1.0.0, its
		// only version, and afterwards the library itself can no longer be found.
		remove.setGuidOrName("commons");
		remove.setNumberOfUnusedVersionsToKeep(0);
		assertEquals(List.of(new Version("1.0.0")),
				List.copyOf(calls.answer(APIRemoveLibraryVersionsResponse.class, "/ws/build/api/library/version/remove", remove, null).getVersionsRemoved()));
		assertTrue(MetaAreaObjects.findLibrary("Commons") == null);

		GetGlobalMetricsResponse metrics = calls.answer(GetGlobalMetricsResponse.class, "/ws/build/get/global/metrics", new GetGlobalMetricsRequest(), null);
		// Only the tick from now counts as a recent INSTALL, while both ticks count for all-time.
		// The system-wide all-time total is also 2, since alpha holds the only ticks.
		assertEquals(1, metrics.getMetrics().getMetrics(GlobalMetricsEntityType.PACKAGE, "alpha").getValueOf(GlobalMetricsEntityValueType.INSTALL));
		assertEquals(2, metrics.getMetrics().getMetrics(GlobalMetricsEntityType.PACKAGE, "alpha").getValueOf(GlobalMetricsEntityValueType.INSTALL_ALLTIME));
		assertEquals(2, metrics.getMetrics().getMetrics(GlobalMetricsEntityType.SYSTEM_WIDE, "system").getValueOf(GlobalMetricsEntityValueType.INSTALL_ALLTIME));

		// A key the server never issued makes the find fail with HTTP 403.
		calls.key = new AuthenticationKey();
		calls.key.setKey("wrong");
		calls.post("/ws/build/api/packages/find", find, null, 403);
	}

	@Test
	void connectCallsInspectAProfileAndCreateAPackageFromItsTemplate(@TempDir File tmp) throws Exception {
		start(tmp);
		CloudConnectCatalogResponse catalog = calls.answer(CloudConnectCatalogResponse.class, "/ws/build/connect/software/catalog", new CloudConnectCatalogRequest(), null);
		// The catalog lists just jdt, the only software that the eclipse pack written by writePack
		// exposes.
		assertEquals(List.of(new IDValue("jdt")), List.copyOf(catalog.getCatalog().getSoftware()));

		ProfileInspectionRequest inspection = new ProfileInspectionRequest();
		inspection.setConvertId("c1");
		inspection.setNewConvert(true);
		// The platform unit matches eclipse's component and the jdt unit matches jdt's installable
		// root. From these the inspection answers with base eclipse, template alpha and software
		// jdt.
		String profile = "<profile><units><unit id='org.eclipse.platform.ide' version='4.2.0'/><unit id='org.eclipse.jdt' version='3.8.0'/></units></profile>";
		ProfileInspectionResponse inspected = calls.answer(ProfileInspectionResponse.class, "/ws/build/connect/profile/inspector", inspection,
				Map.of("profile.xml", profile.getBytes(StandardCharsets.UTF_8)));
		assertTrue(inspected.isSuccess());
		assertEquals("eclipse", inspected.getBase());
		assertEquals("alpha", inspected.getTemplateGuid());
		assertEquals("jdt", inspected.getSoftware().get(0).getId());
		ConnectPackageConvertMonitorRequest convert = new ConnectPackageConvertMonitorRequest();
		convert.setConvertId("c1");
		// The conversion started by the inspection with id "c1" is reported at 100 progress.
		assertEquals(100, calls.answer(ConnectPackageConvertMonitorResponse.class, "/ws/build/connect/package/convert/monitor", convert, null).getProgress());

		CreateDeliveryPackageRequest create = new CreateDeliveryPackageRequest();
		create.setTemplatePackage(inspected.getTemplateGuid());
		create.setUserPackage("gamma");
		create.setPackageName("Gamma Kit");
		create.setExtraSoftware(new TreeSet<String>(List.of("jdt")));
		create.setPromote(new FlagValue());
		// With no licence, a request to promote is refused. The same request without promote
		// succeeds, and repeating it fails because the id "gamma" is then taken.
		assertFalse(calls.answer(CreateDeliveryPackageResponse.class, "/ws/build/create/package", create, null).isSuccess(), "no licence lets it be promoted");
		create.setPromote(null);
		assertTrue(calls.answer(CreateDeliveryPackageResponse.class, "/ws/build/create/package", create, null).isSuccess());
		assertFalse(calls.answer(CreateDeliveryPackageResponse.class, "/ws/build/create/package", create, null).isSuccess(), "the id is taken");
		DeliveryPackage gamma = MetaAreaObjects.getPackage("gamma");
		assertEquals("Gamma Kit", gamma.getBranding().getTitle());
		// The new package takes the template's primary pack. Its extra software jdt is included
		// with the pack eclipse as its reference.
		assertEquals("eclipse", gamma.getPrimaryPack().getId());
		assertEquals("eclipse", gamma.getIncludedSoftware().first().getReference());
		ConnectPackageMonitorRequest monitor = new ConnectPackageMonitorRequest();
		monitor.setPackageGuid("gamma");
		promoted("gamma");
		// Once gamma is promoted, its monitor reports 50. An unknown package id makes the monitor
		// call fail with HTTP 500.
		assertEquals(50, calls.answer(ConnectPackageMonitorResponse.class, "/ws/build/connect/package/monitor", monitor, null).getProgress());
		monitor.setPackageGuid("nope");
		calls.post("/ws/build/connect/package/monitor", monitor, null, 500);
	}

	@Test
	void adminRetrievesTheMetaAreaAndPushesNotifications(@TempDir File tmp) throws Exception {
		start(tmp);
		RetrieveMetaAreaRequest retrieve = new RetrieveMetaAreaRequest();
		Set<String> names = unzip(calls.post("/ws/admin/metavc/retrieve", retrieve, null, 200)).keySet();
		// The retrieve answer is a zip of the whole meta area, with structure.xml and each
		// package's files under metavc/packages. A sync type of "other" is answered with
		// INVALID_SYNCTYPE.
		assertTrue(names.containsAll(List.of("structure.xml", "metavc/packages/alpha/package.xml", "metavc/packages/beta/history.xml")), names.toString());
		retrieve.setSyncType("other");
		assertEquals(RetrieveMetaError.INVALID_SYNCTYPE, calls.answer(RetrieveMetaAreaResponse.class, "/ws/admin/metavc/retrieve", retrieve, null).getResponseCode());

		// Beta is promoted as 1.0 and then changed by a new commit. Pushing its notifications must
		// move the promotion's notifications sync version to 1.1.
		promoted("beta");
		MetaStore.getInstance().commitObject(MetaAreaObjects.PACKAGES + "/beta", "package.xml", deliveryPackage("beta", "Beta Suite", null), "admin",
				"new notification");
		PushPackageNotificationsLiveRequest push = new PushPackageNotificationsLiveRequest();
		push.setPackageGUID("beta");
		push.setPackageVersion("1.0");
		assertTrue(calls.answer(PushPackageNotificationsLiveResponse.class, "/ws/admin/package/notifications/push", push, null).isSuccess());
		assertEquals("1.1", MetaStore.getInstance().readObject(PromotionService.path("beta", "1.0"), PackagePromotion.class).getNotificationsSyncVersion());
		// A push for version 0.1 of beta is refused.
		push.setPackageVersion("0.1");
		assertFalse(calls.answer(PushPackageNotificationsLiveResponse.class, "/ws/admin/package/notifications/push", push, null).isSuccess());

		ValidateSoftwarePackAdditionRequest validate = new ValidateSoftwarePackAdditionRequest();
		validate.setPackID("tools");
		validate.setPackVersion("1.0.0");
		validate.setRequirements(new SoftwarePackVersionRequirements());
		// The pack tools requires the pack cdt, which is not installed, so validation answers
		// ERROR_MISSING_REQUIREMENTS and names cdt.
		validate.getRequirements().setPacks(new TreeSet<SoftwarePackDependency>(List.of(new SoftwarePackDependency("cdt"))));
		ValidateSoftwarePackAdditionResponse validated = calls.answer(ValidateSoftwarePackAdditionResponse.class, "/delivery/action/pack/add/validate", validate, null);
		assertEquals(ValidateSoftwarePackAdditionResponse.ERROR_MISSING_REQUIREMENTS, validated.getStatus().getCode());
		assertEquals("cdt", validated.getErrorMissingRequirements().first().getId());
		validate.setRequirements(null);
		// Without requirements, validation hands out a target directory. The test writes the pack
		// descriptor there, as an upload of the pack's files would.
		File target = calls.answer(ValidateSoftwarePackAdditionResponse.class, "/delivery/action/pack/add/validate", validate, null).getTargetDirectory();
		Files.writeString(new File(target, "software-pack.xml").toPath(), "<software-pack id='tools'><version version='1.0.0'/></software-pack>");
		FinalizeSoftwarePackAdditionRequest finalize = new FinalizeSoftwarePackAdditionRequest();
		finalize.setPackID("tools");
		finalize.setPackVersion("1.0.0");
		assertTrue(calls.answer(FinalizeSoftwarePackAdditionResponse.class, "/delivery/action/pack/add/finalize", finalize, null).isSuccess());
		assertTrue(MetaAreaObjects.getPackVersion("tools", "1.0.0") != null);
		// A second finalize of the same pack finds no temp directory, so the first finalize used
		// it up.
		assertEquals(FinalizeSoftwarePackAdditionResponse.MISSING_TEMP_DIRECTORY,
				calls.answer(FinalizeSoftwarePackAdditionResponse.class, "/delivery/action/pack/add/finalize", finalize, null).getStatus().getCode());

		DeleteLicenseRequest delete = new DeleteLicenseRequest();
		delete.setLicenseId("licence-1");
		// A licence id the server does not know is answered with INVALID_LICENSE_ID.
		assertEquals(DeleteLicenseResponse.INVALID_LICENSE_ID,
				calls.answer(DeleteLicenseResponse.class, "/ws/admin/licenses/delete", delete, null).getStatus().getCode());
	}

	@AfterEach
	void restore() {
		calls.restore();
	}

	/**
	 * A server on a data folder with the packages alpha (on the pack eclipse) and beta and the pack
	 * eclipse installed, and the admin of its server.conf logged in.
	 */
	private void start(File tmp) throws Exception {
		// The order matters: the servlet is initialised on the configured folders before MetaStore
		// is used, and login comes last, once the content is in place.
		calls.configure(new File(tmp, "server.conf"), new File(tmp, "data"));
		calls.servlet.init();
		MetaStore.getInstance().commitObject(MetaAreaObjects.PACKAGES + "/alpha", "package.xml", deliveryPackage("alpha", "Alpha Tools", "eclipse"), "admin", "");
		MetaStore.getInstance().commitObject(MetaAreaObjects.PACKAGES + "/beta", "package.xml", deliveryPackage("beta", "Beta Suite", null), "admin", "");
		writePack();
		calls.logIn();
	}

	/**
	 * A null pack leaves the package without a primary pack, as beta is made.
	 */
	private static DeliveryPackage deliveryPackage(String id, String title, String pack) {
		DeliveryPackage deliveryPackage = new DeliveryPackage();
		deliveryPackage.setId(id);
		deliveryPackage.setBranding(new DeliveryPackageBranding());
		deliveryPackage.getBranding().setTitle(title);
		if (pack != null) {
			deliveryPackage.setPrimaryPack(new DeliveryPackageReferencedPack());
			deliveryPackage.getPrimaryPack().setId(pack);
		}
		return deliveryPackage;
	}

	/**
	 * The pack eclipse 4.2: its component is the platform's product unit, it exposes the software
	 * jdt.
	 */
	private static void writePack() throws Exception {
		SoftwarePackVersion version = new SoftwarePackVersion();
		version.setVersion(new Version("4.2.0"));
		version.setBranding(new SoftwarePackVersionBranding());
		version.getBranding().setTitle("Eclipse IDE");
		version.setComponents(new SoftwarePackVersionComponents());
		version.getComponents().setComponents(new TreeSet<SoftwarePackVersionComponent>());
		SoftwarePackVersionComponent component = new SoftwarePackVersionComponent();
		// The profile in the connect test carries this unit id, and its jdt unit matches the
		// installable root below.
		component.setId("org.eclipse.platform.ide");
		version.getComponents().getComponents().add(component);
		ExposedSoftware jdt = new ExposedSoftware();
		jdt.setSoftwareId("jdt");
		InstallableRoot root = new InstallableRoot();
		root.setId("org.eclipse.jdt");
		jdt.setInstallableRoots(new TreeSet<InstallableRoot>(List.of(root)));
		version.setExposedSoftware(new SoftwarePackVersionExposedSoftware());
		version.getExposedSoftware().setSoftware(new TreeSet<ExposedSoftware>(List.of(jdt)));
		SoftwarePack pack = new SoftwarePack();
		pack.setId("eclipse");
		pack.setVersions(new TreeSet<SoftwarePackVersion>(List.of(version)));
		// This is the same path that the first test removes to make the pack missing.
		MetaStore.getInstance().writeObject(MetaAreaObjects.PACKS + "/eclipse/" + MetaAreaObjects.PACK, pack);
	}

	/**
	 * The content is sent as one finalizing chunk with its length and CRC32 checksum, attached
	 * under PAYLOAD_NAME. The answer's identifier names the uploaded file.
	 */
	private UploadedFileIdentifier upload(byte[] content) throws Exception {
		FileUploadRequest upload = new FileUploadRequest();
		CRC32 crc = new CRC32();
		crc.update(content);
		upload.setPayloadLength(content.length);
		upload.setPayloadChecksum(crc.getValue());
		upload.setFinalize(true);
		return calls.answer(FileUploadResponse.class, "/ws/admin/file/upload", upload, Map.of(FileUploadRequest.PAYLOAD_NAME, content)).getFileIdentifier();
	}

	/**
	 * Promotes the package's current content as a console's commit with promote does (its check of
	 * the licences is the console's).
	 */
	private static void promoted(String id) throws Exception {
		String folder = MetaAreaObjects.PACKAGES + "/" + id;
		// The commit carries no file changes and has its promote flag set. The resulting commit is
		// handed to PromotionService as the promoted version.
		PromotionService.getInstance().promoted(folder, MetaStore.getInstance().commit(folder, Map.of(), Set.of(), "admin", "release", true), false);
	}

	private APIPromotePackageResponse promote(String guid, String matchId) throws Exception {
		// A null guid or match id is sent unchanged. The request carries the fixed promote message
		// "release".
		APIPromotePackageRequest promote = new APIPromotePackageRequest();
		promote.setGuid(guid);
		promote.setMatchId(matchId);
		promote.setPromoteMessage("release");
		return calls.answer(APIPromotePackageResponse.class, "/ws/build/api/packages/promote", promote, null);
	}
}
