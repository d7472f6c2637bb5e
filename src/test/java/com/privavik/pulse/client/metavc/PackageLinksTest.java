/*
 * Writes a pack and a package file before the service reads the data area, then checks that the
 * link runs both ways. It then rewrites p1, adds p2 and calls filesReceived as a sync would, and
 * checks that the links still hold.
 */
package com.privavik.pulse.client.metavc;

import static com.privavik.pulse.client.metavc.LocalDataArea.root;
import static com.privavik.pulse.client.metavc.LocalDataArea.service;
import static com.privavik.pulse.client.metavc.LocalDataArea.write;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot.VersionedModelObjectFilter;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;

import java.io.File;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console's pack pages list the packages based on a pack and its package pages name that pack:
 * the data service joins them when it reads the local data area and again after a sync.
 */
class PackageLinksTest {

	@Test
	void packagesAreJoinedWithTheirPackAfterLoadAndSync(@TempDir File base) throws Exception {
		write(base, "packs/pk/software-pack.xml", "<software-pack id=\"pk\" kind=\"MY_SOFTWARE\"/>");
		write(base, "metavc/packages/p1/package.xml", "<delivery-package id=\"p1\"><branding title=\"One\"/><primary-pack id=\"pk\"/></delivery-package>");
		DeliveryDataService service = service(base);
		AdminConsoleRoot root = root(service);
		SoftwarePack pack = root.getPackByID("pk");
		DeliveryPackage one = root.getPackageByID("p1", VersionedModelObjectFilter.ALL);
		// The package's primary-pack reference resolves to the same object that the root returns
		// for "pk".
		assertSame(pack, one.getPrimaryPackReference());
		assertTrue(pack.getPackages().contains(one));

		// Only the title changes, so after the sync the existing p1 object must still point at the
		// pack.
		write(base, "metavc/packages/p1/package.xml", "<delivery-package id=\"p1\"><branding title=\"Renamed\"/><primary-pack id=\"pk\"/></delivery-package>");
		write(base, "metavc/packages/p2/package.xml", "<delivery-package id=\"p2\"><branding title=\"Two\"/><primary-pack id=\"pk\"/></delivery-package>");
		// filesReceived is told exactly which paths changed, and it must relink both the updated
		// package and the new one.
		service.filesReceived(Set.of("metavc/packages/p1/package.xml", "metavc/packages/p2/package.xml"), new NullProgressMonitor());
		assertSame(pack, one.getPrimaryPackReference());
		assertSame(pack, root.getPackageByID("p2", VersionedModelObjectFilter.ALL).getPrimaryPackReference());
		// Every package under the ALL filter, both p1 and p2, is listed among the pack's packages.
		assertTrue(pack.getPackages().containsAll(root.getPackages(VersionedModelObjectFilter.ALL)));
	}
}
