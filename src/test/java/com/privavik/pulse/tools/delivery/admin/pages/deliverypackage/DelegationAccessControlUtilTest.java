/*
 * Builds a console root over an empty temporary data folder through the private constructors of
 * the two data services, marks its administrator as not a system admin and registers it as the
 * shared root. It then checks that a package naming a principal package, with no delegation policy
 * set, may not be relinked. The shared root is cleared after each test.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;

import java.io.File;
import java.lang.reflect.Constructor;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Who may relink a secondary package, as the console's secondary packages list asks.
 */
class DelegationAccessControlUtilTest {

	@AfterEach
	void forgetRoot() {
		// Keeps this test's root from being seen by any later test.
		AdminConsoleRoot.setInstance(null);
	}

	@Test
	void aSecondaryPackageWithoutDelegationPolicyCannotBeRelinkedByADelegatedAdmin(@TempDir File data) throws Exception {
		// the console's data of a server without principal packages, for an administrator who is not a system admin
		Constructor<DataService> dataService = DataService.class.getDeclaredConstructor(File.class);
		// Both constructors are not public, so they are opened by reflection.
		dataService.setAccessible(true);
		Constructor<DeliveryDataService> deliveryDataService = DeliveryDataService.class.getDeclaredConstructor(DataService.class);
		deliveryDataService.setAccessible(true);
		// The first root the service reads from the empty folder is used.
		AdminConsoleRoot root = deliveryDataService.newInstance(dataService.newInstance(data))
				.get(AdminConsoleRoot.class, new NullProgressMonitor()).iterator().next();
		root.setSystemAdmin(false);
		AdminConsoleRoot.setInstance(root);

		DeliveryPackage secondary = new DeliveryPackage();
		// Naming a principal package makes this a secondary package; no delegation policy is set
		// on it.
		secondary.setPrincipalPackageId(new IDValue("main"));
		assertFalse(DelegationAccessControlUtil.isSecondaryRelinkAllowed(secondary));
	}
}
