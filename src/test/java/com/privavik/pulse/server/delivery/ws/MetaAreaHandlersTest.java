package com.privavik.pulse.server.delivery.ws;

import static com.privavik.pulse.server.delivery.ws.ServletCalls.unzip;
import static com.privavik.pulse.server.delivery.ws.ServletCalls.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.metavc.DirectoryStructure;
import com.privavik.pulse.common.delivery.model.metavc.History;
import com.privavik.pulse.common.delivery.model.metavc.VCFile;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.event.SyncEvent;
import com.privavik.pulse.common.delivery.ws.event.TargetedMessageEvent;
import com.privavik.pulse.common.delivery.ws.metavc.BuildPackageRequest;
import com.privavik.pulse.common.delivery.ws.metavc.BuildPackageResponse;
import com.privavik.pulse.common.delivery.ws.snapshot.AddPackageSnapshotRequest;
import com.privavik.pulse.common.delivery.ws.snapshot.AddPackageSnapshotResponse;
import com.privavik.pulse.common.delivery.ws.snapshot.RemovePackageSnapshotRequest;
import com.privavik.pulse.common.delivery.ws.snapshot.RemovePackageSnapshotResponse;
import com.privavik.pulse.common.delivery.ws.metavc.CommitRequest;
import com.privavik.pulse.common.delivery.ws.metavc.CommitResponse;
import com.privavik.pulse.common.delivery.ws.metavc.RetrieveFileRequest;
import com.privavik.pulse.common.delivery.ws.metavc.RevertChangesRequest;
import com.privavik.pulse.common.delivery.ws.metavc.RevertChangesResponse;
import com.privavik.pulse.common.delivery.ws.metavc.SyncMetaAreaRequest;
import com.privavik.pulse.server.delivery.common.EventsService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two consoles share the versioned meta area through the servlet, as DataService and
 * DeliveryDataService call it: one commits a package and the other's sync receives it with its
 * history; a commit made on a copy older than the server's is refused; a revert brings the first
 * version back as the newest. Server-owned files reach the consoles and leave them the same way.
 * A promoted version keeps a snapshot, and its build ends with the reason it stopped.
 */
class MetaAreaHandlersTest {

	private static final String FOLDER = "metavc/packages/p1";
	private static final String FILE = FOLDER + "/package.xml";

	private final ServletCalls calls = new ServletCalls();
	private AuthenticationKey key;

	@BeforeEach
	void logIn(@TempDir File data) throws Exception {
		calls.configure(new File(data, "server.conf"), data);
		calls.servlet.init();
		key = calls.logIn();
	}

	@AfterEach
	void restore() {
		calls.restore();
	}

	@Test
	void consolesCommitSyncConflictAndRevert() throws Exception {
		DirectoryStructure empty = structure(sync(null));

		CommitResponse created = commit(null, "<delivery-package id=\"p1\"/>", "created", null, false);
		assertTrue(created.isSuccess());
		assertTrue(EventsService.getInstance().getActiveEvents().stream()
				.anyMatch(e -> e instanceof SyncEvent && "console-1".equals(((SyncEvent) e).getOriginatorID())), "the other consoles are told to sync");
		Map<String, byte[]> other = sync(empty);
		DirectoryStructure synced = structure(other);
		assertEquals("0.1", version(synced, FILE));
		assertEquals("<delivery-package id=\"p1\"/>", new String(other.get(FILE), StandardCharsets.UTF_8));
		History history = DeliveryMarshaller.getInstance().unmarshalFromByteArray(History.class, other.get(FOLDER + "/history.xml"), false);
		assertEquals("created", history.getLatestCommit().getComment());
		assertEquals("admin", history.getLatestCommit().getUserId());
		assertEquals(Set.of("structure.xml"), sync(synced).keySet(), "a console that holds every file gets none again");

		assertTrue(commit("0.1", "<delivery-package id=\"p1\" title=\"b\"/>", "renamed", synced.getVersion(), false).isSuccess());
		CommitResponse stale = commit("0.1", "<delivery-package id=\"p1\" title=\"c\"/>", "stale", synced.getVersion(), false);
		assertEquals(IStatus.ERROR, stale.getStatus().getSeverity());
		Map<String, byte[]> after = sync(synced);
		assertEquals("0.2", version(structure(after), FILE));
		assertTrue(new String(after.get(FILE), StandardCharsets.UTF_8).contains("title=\"b\""));
		assertEquals(Set.of("structure.xml", FILE, FOLDER + "/history.xml"), after.keySet());

		RevertChangesRequest revert = new RevertChangesRequest();
		revert.setVersionPath(FOLDER);
		revert.setVersion("0.1");
		revert.setFiles(new TreeSet<VCFile>(Set.of(new VCFile(FILE, "0.1"))));
		assertTrue(DeliveryMarshaller.getInstance().unmarshalFromByteArray(RevertChangesResponse.class, post(revert, "/metavc/revert", Map.of()), false).isSuccess());
		Map<String, byte[]> reverted = sync(structure(after));
		assertEquals("0.3", version(structure(reverted), FILE));
		assertEquals("<delivery-package id=\"p1\"/>", new String(reverted.get(FILE), StandardCharsets.UTF_8));
		RetrieveFileRequest retrieve = new RetrieveFileRequest();
		retrieve.setVersionedRootPath(FOLDER);
		retrieve.setFilePath("package.xml");
		retrieve.setVersion("0.2");
		assertTrue(new String(post(retrieve, "/metavc/version", Map.of()), StandardCharsets.UTF_8).contains("title=\"b\""), "every version stays on the server");

		MetaStore.getInstance().writeFile("packs/k/software-pack.xml", "<software-pack id=\"k\"/>".getBytes(StandardCharsets.UTF_8));
		DirectoryStructure withPack = structure(reverted);
		assertEquals(Set.of("structure.xml", "packs/k/software-pack.xml"), sync(withPack).keySet());
		withPack = structure(sync(withPack));
		MetaStore.getInstance().removeFile("packs/k/software-pack.xml");
		assertNull(version(structure(sync(withPack)), "packs/k/software-pack.xml"), "a removed server-owned file leaves the consoles");
	}

	@Test
	void promotedPackageKeepsASnapshotAndItsBuildReportsWhereItStopped() throws Exception {
		String content = "<delivery-package id=\"p1\"><primary-pack id=\"absent\"/></delivery-package>";
		assertTrue(commit(null, content, "created", null, false).isSuccess());
		BuildPackageRequest build = new BuildPackageRequest();
		build.setGuid("p1");
		assertEquals(IStatus.ERROR, response(build, "/packages/build", BuildPackageResponse.class).getStatus().getSeverity(), "never promoted");

		assertTrue(commit("0.1", content, "release", null, true).isSuccess());
		AddPackageSnapshotRequest add = new AddPackageSnapshotRequest();
		add.setGuid("p1");
		add.setVersion("1.0");
		add.setLabel("first");
		assertTrue(response(add, "/package/snapshot/add", AddPackageSnapshotResponse.class).isSuccess());
		assertEquals("first", promotion().getSnapshot().getLabel());
		assertEquals("admin", promotion().getSnapshot().getAdministrator());

		assertTrue(response(build, "/packages/build", BuildPackageResponse.class).isSuccess());
		for (int i = 0; i < 100 && promotion().getStatus().isOK(); i++)
			Thread.sleep(100);
		assertTrue(promotion().getStatus().getMessage().contains("its pack absent is not installed"), promotion().getStatus().getMessage());
		assertTrue(EventsService.getInstance().getActiveEvents().stream().anyMatch(
				e -> e instanceof TargetedMessageEvent && "package.build.end".equals(((TargetedMessageEvent) e).getTarget()) && "p1".equals(((TargetedMessageEvent) e).getExtraData())));

		RemovePackageSnapshotRequest remove = new RemovePackageSnapshotRequest();
		remove.setGuid("p1");
		remove.setVersion("1.0");
		assertTrue(response(remove, "/package/snapshot/delete", RemovePackageSnapshotResponse.class).isSuccess());
		assertNull(promotion().getSnapshot());
	}

	private static PackagePromotion promotion() throws Exception {
		return MetaStore.getInstance().readObject("promotions/p1-1.0/package-promotion.xml", PackagePromotion.class);
	}

	private <T> T response(DeliveryWebServiceRequest<?> request, String path, Class<T> type) throws Exception {
		return DeliveryMarshaller.getInstance().unmarshalFromByteArray(type, post(request, path, Map.of()), false);
	}

	private CommitResponse commit(String heldVersion, String content, String comment, String areaVersion, boolean promote) throws Exception {
		CommitRequest request = new CommitRequest();
		request.setSyncType("admin.console");
		request.setDirectoryPath(FOLDER);
		request.setCurrentVersion(areaVersion);
		request.setComment(comment);
		request.setOriginatorID("console-1");
		request.addFileToWrite(new VCFile(FILE, heldVersion));
		if (promote)
			request.setPromote(new FlagValue());
		byte[] body = post(request, "/metavc/commit", Map.of(FILE, content.getBytes(StandardCharsets.UTF_8)));
		return DeliveryMarshaller.getInstance().unmarshalFromByteArray(CommitResponse.class, body, false);
	}

	private Map<String, byte[]> sync(DirectoryStructure held) throws Exception {
		SyncMetaAreaRequest request = new SyncMetaAreaRequest();
		request.setStructure(held);
		return unzip(post(request, "/metavc/sync", Map.of()));
	}

	private static DirectoryStructure structure(Map<String, byte[]> sync) throws Exception {
		DirectoryStructure structure = DeliveryMarshaller.getInstance().unmarshalFromByteArray(DirectoryStructure.class, sync.get("structure.xml"), false);
		if (structure.getFiles() == null)
			structure.setFiles(new TreeSet<VCFile>());
		return structure;
	}

	private static String version(DirectoryStructure structure, String path) {
		return structure.getFiles().stream().filter(f -> f.getPath().equals(path)).findFirst().map(VCFile::getVersion).orElse(null);
	}

	/**
	 * Posts the request as the delivery client does: a zip of "__requestData" and the streams.
	 */
	private byte[] post(DeliveryWebServiceRequest<?> request, String path, Map<String, byte[]> streams) throws Exception {
		if (request instanceof AuthenticatedWebServiceRequest)
			((AuthenticatedWebServiceRequest<?>) request).setAuthentication(key);
		return calls.call("/ws/admin" + path, xml(request), streams, 200);
	}
}
