/*
 * Checks that syncing a server-owned settings file again updates the model object the console
 * already holds, instead of swapping in a new one. The test writes a first version of the file
 * into a temporary data area and builds the service and the console root over it. It takes the
 * object a page would show and adds a listener to it. It then writes a second version and reports
 * that path as received. The listener has to be added before the sync, or the notification would
 * be missed.
 */
package com.privavik.pulse.client.metavc;

import static com.privavik.pulse.client.metavc.LocalDataArea.root;
import static com.privavik.pulse.client.metavc.LocalDataArea.service;
import static com.privavik.pulse.client.metavc.LocalDataArea.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A server-owned object that a sync brings again changes in place: the console's pages hold the
 * object they show and listen to it, so they are told and see the new state.
 */
class ServerDataRefreshTest {

	@Test
	void syncedServerSettingsReachThePageThatHoldsThem(@TempDir File base) throws Exception {
		// A settings file with no children gives the first loaded state, which has no signing
		// settings.
		write(base, "system-config/server-runtime.xml", "<server-runtime/>");
		DeliveryDataService service = service(base);
		AdminConsoleRoot root = root(service);
		ServerRuntime shown = root.getServerRuntime();
		List<ImmutableModelObject> told = new ArrayList<ImmutableModelObject>();
		// Records every object the listener is told about, so the test can check both how many
		// notifications came and which object each one named.
		shown.addImmutableModelObjectListener(told::add);

		write(base, "system-config/server-runtime.xml", "<server-runtime><windows-signing signer-subject=\"CN=Example\"/></server-runtime>");
		// Only the changed path is reported, so the service must reload that one file and bring
		// its content into the object already loaded.
		service.filesReceived(Collections.singleton("system-config/server-runtime.xml"), new NullProgressMonitor());

		// Must be the same instance and not an equal copy, because a page keeping the old
		// reference would otherwise show stale settings.
		assertSame(shown, root.getServerRuntime());
		// Exactly one notification, and it names the shown object itself.
		assertEquals(Collections.singletonList(shown), told);
		assertEquals("CN=Example", shown.getWindowsSigning().getSignerSubject());
	}
}
