/*
 * Drives the server's versioned meta area through ServletCalls the way two console sessions would.
 * The commit helper builds a CommitRequest for FILE and sends its content as an attachment keyed
 * by the file's path. The sync helper posts the structure a console holds and unzips the answer
 * into a map of path to bytes. structure() and version() read that answer back. Each test gets a
 * fresh data folder from logIn and must end with restore. Events are checked on the EventsService
 * singleton, and promotion records are read straight from MetaStore.
 */
package com.privavik.pulse.server.delivery.ws;

import static com.privavik.pulse.server.delivery.ws.ServletCalls.unzip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.metavc.DirectoryStructure;
import com.privavik.pulse.common.delivery.model.metavc.History;
import com.privavik.pulse.common.delivery.model.metavc.VCFile;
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

	/**
	 * The versioned root. Commit and revert address it as a whole, and retrieve names files
	 * relative to it.
	 */
	private static final String FOLDER = "metavc/packages/p1";
	private static final String FILE = FOLDER + "/package.xml";

	/**
	 * Holds the servlet and the login that start sets up; restore undoes them after every test.
	 */
	private final ServletCalls calls = new ServletCalls();

	@BeforeEach
	void logIn(@TempDir File data) throws Exception {
		// Both the server.conf and the data area sit in the per-test temp folder, so no meta area
		// is shared between tests.
		calls.start(new File(data, "server.conf"), data);
	}

	@AfterEach
	void restore() {
		calls.restore();
	}

	@Test
	void consolesCommitSyncConflictAndRevert() throws Exception {
		// A null structure is a console holding nothing. Its answer serves as the empty starting
		// point for the second console's sync below.
		DirectoryStructure empty = structure(sync(null));

		// A null held version marks FILE as new, and a null area version sends no area version.
		// The first commit of a file becomes version 0.1.
		CommitResponse created = commit(null, "<delivery-package id=\"p1\"/>", "created", null, false);
		assertTrue(created.isSuccess());
		// The commit must leave a SyncEvent tagged with the originator id that the commit helper
		// always sends, "console-1".
		assertTrue(EventsService.getInstance().getActiveEvents().stream()
				.anyMatch(e -> e instanceof SyncEvent && "console-1".equals(((SyncEvent) e).getOriginatorID())), "the other consoles are told to sync");
		Map<String, byte[]> other = sync(empty);
		DirectoryStructure synced = structure(other);
		assertEquals("0.1", version(synced, FILE));
		assertEquals("<delivery-package id=\"p1\"/>", new String(other.get(FILE), StandardCharsets.UTF_8));
		History history = DeliveryMarshaller.getInstance().unmarshalFromByteArray(History.class, other.get(FOLDER + "/history.xml"), false);
		assertEquals("created", history.getLatestCommit().getComment());
		assertEquals("admin", history.getLatestCommit().getUserId());
		// Syncing with the structure just received returns only structure.xml, so a sync sends
		// just the files whose versions differ from the held ones.
		assertEquals(Set.of("structure.xml"), sync(synced).keySet(), "a console that holds every file gets none again");

		// Both commits claim the same held file version 0.1 and the same area version. The first
		// one moves the file to 0.2, so the second is out of date and must fail with ERROR
		// severity.
		assertTrue(commit("0.1", "<delivery-package id=\"p1\" title=\"b\"/>", "renamed", synced.getVersion(), false).isSuccess());
		CommitResponse stale = commit("0.1", "<delivery-package id=\"p1\" title=\"c\"/>", "stale", synced.getVersion(), false);
		assertEquals(IStatus.ERROR, stale.getStatus().getSeverity());
		// The stale content ("c") never reaches the server. The file is at 0.2 with title "b", and
		// its history comes along with it.
		Map<String, byte[]> after = sync(synced);
		assertEquals("0.2", version(structure(after), FILE));
		assertTrue(new String(after.get(FILE), StandardCharsets.UTF_8).contains("title=\"b\""));
		assertEquals(Set.of("structure.xml", FILE, FOLDER + "/history.xml"), after.keySet());

		// Reverting to 0.1 adds a new version, 0.3, that carries 0.1's content. It does not drop
		// 0.2, which the retrieve below still reads.
		RevertChangesRequest revert = new RevertChangesRequest();
		revert.setVersionPath(FOLDER);
		revert.setVersion("0.1");
		revert.setFiles(new TreeSet<VCFile>(Set.of(new VCFile(FILE, "0.1"))));
		assertTrue(calls.answer(RevertChangesResponse.class, "/ws/admin/metavc/revert", revert, Map.of()).isSuccess());
		Map<String, byte[]> reverted = sync(structure(after));
		assertEquals("0.3", version(structure(reverted), FILE));
		assertEquals("<delivery-package id=\"p1\"/>", new String(reverted.get(FILE), StandardCharsets.UTF_8));
		RetrieveFileRequest retrieve = new RetrieveFileRequest();
		retrieve.setVersionedRootPath(FOLDER);
		retrieve.setFilePath("package.xml");
		retrieve.setVersion("0.2");
		assertTrue(new String(calls.post("/ws/admin/metavc/version", retrieve, Map.of(), 200), StandardCharsets.UTF_8).contains("title=\"b\""),
				"every version stays on the server");

		// Written with MetaStore directly, outside any metavc commit. The next sync still carries
		// it, alone beside structure.xml, because nothing else changed.
		MetaStore.getInstance().writeFile("packs/k/software-pack.xml", "<software-pack id=\"k\"/>".getBytes(StandardCharsets.UTF_8));
		Map<String, byte[]> withPack = sync(structure(reverted));
		assertEquals(Set.of("structure.xml", "packs/k/software-pack.xml"), withPack.keySet());
		MetaStore.getInstance().removeFile("packs/k/software-pack.xml");
		// After the file is removed on the server, the next structure has no entry for it, so
		// version() finds nothing and returns null.
		assertNull(version(structure(sync(structure(withPack))), "packs/k/software-pack.xml"), "a removed server-owned file leaves the consoles");
	}

	@Test
	void promotedPackageKeepsASnapshotAndItsBuildReportsWhereItStopped() throws Exception {
		// The primary pack "absent" is not installed, which is the reason the later build must
		// report.
		String content = "<delivery-package id=\"p1\"><primary-pack id=\"absent\"/></delivery-package>";
		assertTrue(commit(null, content, "created", null, false).isSuccess());
		BuildPackageRequest build = new BuildPackageRequest();
		build.setGuid("p1");
		// Building a package that was never promoted is refused with ERROR severity.
		assertEquals(IStatus.ERROR, calls.answer(BuildPackageResponse.class, "/ws/admin/packages/build", build, Map.of()).getStatus().getSeverity(), "never promoted");

		// The promote flag turns this commit into a promotion. Its record is stored as p1-1.0,
		// which is the version that the snapshot calls and promotion() use.
		assertTrue(commit("0.1", content, "release", null, true).isSuccess());
		AddPackageSnapshotRequest add = new AddPackageSnapshotRequest();
		add.setGuid("p1");
		add.setVersion("1.0");
		add.setLabel("first");
		assertTrue(calls.answer(AddPackageSnapshotResponse.class, "/ws/admin/package/snapshot/add", add, Map.of()).isSuccess());
		assertEquals("first", promotion().getSnapshot().getLabel());
		// The snapshot records the user logged in by start ("admin"), not a name taken from the
		// request.
		assertEquals("admin", promotion().getSnapshot().getAdministrator());

		// The build call only starts the build. The loop then polls for its end event up to 100
		// times, sleeping 100 ms each time, so it waits about 10 seconds at most.
		assertTrue(calls.answer(BuildPackageResponse.class, "/ws/admin/packages/build", build, Map.of()).isSuccess());
		for (int i = 0; i < 100 && !buildEnded(); i++)
			Thread.sleep(100);
		assertTrue(buildEnded());
		// The reason the build stopped is kept in the promotion record's status message.
		String stopped = promotion().getStatus().getMessage();
		assertTrue(stopped.contains("its pack absent is not installed"), stopped);

		RemovePackageSnapshotRequest remove = new RemovePackageSnapshotRequest();
		remove.setGuid("p1");
		remove.setVersion("1.0");
		assertTrue(calls.answer(RemovePackageSnapshotResponse.class, "/ws/admin/package/snapshot/delete", remove, Map.of()).isSuccess());
		assertNull(promotion().getSnapshot());
	}

	/**
	 * The end of a build shows up as a TargetedMessageEvent with target "package.build.end" and
	 * the package id "p1" as its extra data.
	 */
	private static boolean buildEnded() {
		return EventsService.getInstance().getActiveEvents().stream().anyMatch(
				e -> e instanceof TargetedMessageEvent && "package.build.end".equals(((TargetedMessageEvent) e).getTarget()) && "p1".equals(((TargetedMessageEvent) e).getExtraData()));
	}

	private static PackagePromotion promotion() throws Exception {
		return MetaStore.getInstance().readObject("promotions/p1-1.0/package-promotion.xml", PackagePromotion.class);
	}

	/**
	 * heldVersion is the file version the console holds, with null for a new file. areaVersion is
	 * the structure version it last synced. Every commit uses sync type "admin.console" and
	 * originator "console-1".
	 */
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
		return calls.answer(CommitResponse.class, "/ws/admin/metavc/commit", request, Map.of(FILE, content.getBytes(StandardCharsets.UTF_8)));
	}

	private Map<String, byte[]> sync(DirectoryStructure held) throws Exception {
		SyncMetaAreaRequest request = new SyncMetaAreaRequest();
		request.setStructure(held);
		// The sync answer is a zip archive; an HTTP status other than 200 fails the call.
		return unzip(calls.post("/ws/admin/metavc/sync", request, Map.of(), 200));
	}

	private static DirectoryStructure structure(Map<String, byte[]> sync) throws Exception {
		DirectoryStructure structure = DeliveryMarshaller.getInstance().unmarshalFromByteArray(DirectoryStructure.class, sync.get("structure.xml"), false);
		// A structure with no files unmarshals with a null set. Replacing it with an empty set
		// lets version() stream it safely.
		if (structure.getFiles() == null)
			structure.setFiles(new TreeSet<VCFile>());
		return structure;
	}

	private static String version(DirectoryStructure structure, String path) {
		// Returns null when no file in the structure has that path.
		return structure.getFiles().stream().filter(f -> f.getPath().equals(path)).findFirst().map(VCFile::getVersion).orElse(null);
	}
}
