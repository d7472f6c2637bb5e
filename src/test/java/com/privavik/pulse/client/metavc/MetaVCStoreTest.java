/*
 * Runs both tests on one data area created in a temporary folder by @BeforeAll, with the service
 * and root shared as static fields. Each test therefore uses its own package id, p1 or p2, so that
 * neither test depends on what the other left behind.
 */
package com.privavik.pulse.client.metavc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot.VersionedModelObjectFilter;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageBranding;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MetaVCStoreTest {

	private static DataService data;
	private static DeliveryDataService service;
	private static AdminConsoleRoot root;

	@BeforeAll
	static void localDataArea() throws Exception {
		File base = Files.createTempDirectory("metavc").toFile();
		data = new DataService(base);
		service = new DeliveryDataService(data);
		// The root is read once; the tests then see packages that service.create adds to it.
		root = LocalDataArea.root(service);
	}

	private static DeliveryPackage newPackage(String id, String title) throws Exception {
		DeliveryPackage dp = new DeliveryPackage();
		dp.setId(id);
		dp.setBranding(new DeliveryPackageBranding());
		dp.getBranding().setTitle(title);
		service.create(dp);
		return dp;
	}

	@Test
	void localChangeOfACommittedPackageIsRevertedToTheServerState() throws Exception {
		DeliveryPackage dp = newPackage("p1", "Original");
		// the server accepted the package as it is now
		data.committed(data.getLocallyChangedFiles("metavc/packages/p1"));
		assertFalse(((IVersionedContentProvider) dp.getContentProvider()).isLocalOnly());
		assertFalse(root.getOutgoingChanges().contains(dp));

		dp.getBranding().setTitle("Changed");
		// Persisting the changed branding rewrites package.xml, which becomes the only locally
		// changed file and puts the package back among the outgoing changes.
		dp.persist(dp.getBranding());
		assertTrue(root.getOutgoingChanges().contains(dp));
		assertEquals(Collections.singleton("metavc/packages/p1/package.xml"), data.getLocallyChangedFiles("metavc/packages/p1"));
		assertFalse(root.isPackageTitleUnique("Changed", null));

		// Reverting keeps the same object in the root, restores the committed title and clears the
		// outgoing change.
		service.revertLocallyChangedFiles(dp, new NullProgressMonitor());
		assertSame(dp, root.getPackageByID("p1", VersionedModelObjectFilter.ACTIVE));
		assertEquals("Original", dp.getBranding().getTitle());
		assertFalse(root.getOutgoingChanges().contains(dp));
	}

	@Test
	void revertingAPackageNeverCommittedRemovesIt() throws Exception {
		DeliveryPackage dp = newPackage("p2", "Local");
		assertTrue(((IVersionedContentProvider) dp.getContentProvider()).isLocalOnly());
		assertTrue(root.getOutgoingChanges().contains(dp));

		// With no committed state to go back to, reverting removes the package from the root under
		// every filter and deletes its package.xml.
		service.revertLocallyChangedFiles(dp, new NullProgressMonitor());
		assertNull(root.getPackageByID("p2", VersionedModelObjectFilter.ALL));
		assertFalse(new File(data.getBasePath(), "metavc/packages/p2/package.xml").exists());
		assertFalse(root.getOutgoingChanges().contains(dp));
	}
}
