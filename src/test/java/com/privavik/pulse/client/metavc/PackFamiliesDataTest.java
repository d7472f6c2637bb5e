package com.privavik.pulse.client.metavc;

import static com.privavik.pulse.client.metavc.LocalDataArea.root;
import static com.privavik.pulse.client.metavc.LocalDataArea.service;
import static com.privavik.pulse.client.metavc.LocalDataArea.write;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackFamily;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the console's family pages read of the synced packs: a family's packs are the console's own
 * pack objects (one navigation node each, and the packages based on them).
 */
class PackFamiliesDataTest {

	@TempDir
	File base;

	@Test
	void familiesHoldTheConsolesPacks() throws Exception {
		String pack = "<software-pack id=\"myeclipse\" kind=\"MY_SOFTWARE\"><version id=\"myeclipse\" version=\"2024.1.0\" family=\"myeclipse\">"
				+ "<branding title=\"MyEclipse\"/></version></software-pack>";
		write(base, "packs/myeclipse/software-pack.xml", pack);
		// the server's family file holds copies of its packs
		write(base, "families/myeclipse/software-pack-family.xml", "<software-pack-family id=\"myeclipse\">"
				+ pack.replace("software-pack ", "pack ").replace("</software-pack>", "</pack>") + "</software-pack-family>");
		DeliveryDataService service = service(base);
		AdminConsoleRoot root = root(service);
		SoftwarePack myeclipse = root.getPackByID("myeclipse");
		SoftwarePackFamily family = root.getPackFamilyByID("myeclipse");
		assertSame(myeclipse, family.getPacks().first());

		// so the family page lists the packages based on its packs
		DeliveryPackage dp = new DeliveryPackage();
		dp.setId("p1");
		dp.setPrimaryPack(new DeliveryPackageReferencedPack());
		dp.getPrimaryPack().setId("myeclipse");
		service.create(dp);
		assertTrue(family.getPackages().contains(dp));
	}
}
