/*
 * Writes package, pack and policy XML files into a temporary data folder and reads a package back
 * through data services built on their private constructors, as the console does. It then checks
 * what the workspace tasks list and the revert check make of references to objects that no file
 * defines. readPackage registers the root it reads as the shared instance, and the root is cleared
 * after each test.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot.VersionedModelObjectFilter;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTask;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A package's pages read what it refers to from the console's local data area, where a pack or a
 * principal package may be gone since the package was saved.
 */
class PackageReferencesTest {

	@TempDir
	Path data;

	@AfterEach
	void clearRoot() {
		AdminConsoleRoot.setInstance(null);
	}

	private void write(String path, String content) throws Exception {
		// Creates the nested folders of the path first; writeString replaces any file already
		// there.
		Files.createDirectories(data.resolve(path).getParent());
		Files.writeString(data.resolve(path), content);
	}

	/** The package as the console reads it from the data area written before. */
	private DeliveryPackage readPackage(String id) throws Exception {
		// Each test writes all its files before calling this, and a new pair of services is built
		// on every call.
		Constructor<DataService> dataService = DataService.class.getDeclaredConstructor(File.class);
		dataService.setAccessible(true);
		Constructor<DeliveryDataService> deliveryDataService = DeliveryDataService.class.getDeclaredConstructor(DataService.class);
		deliveryDataService.setAccessible(true);
		AdminConsoleRoot root = deliveryDataService.newInstance(dataService.newInstance(data.toFile()))
				.get(AdminConsoleRoot.class, new NullProgressMonitor()).iterator().next();
		AdminConsoleRoot.setInstance(root);
		// ALL is the filter passed to getPackageByID here.
		return root.getPackageByID(id, VersionedModelObjectFilter.ALL);
	}

	@Test
	void secondaryPackageWhosePrincipalIsGoneListsItsOwnTasks() throws Exception {
		// Package "s" names a principal package "removed" that no file defines, and lists one
		// preferences task of its own.
		write("metavc/packages/s/package.xml", "<delivery-package id=\"s\"><branding title=\"Team\"/><principal-package id=\"removed\"/>"
				+ "<workspace-tasks><task type=\"PREFERENCES\" path=\"workspace/team.epf\"/></workspace-tasks></delivery-package>");
		// null goes to the constructor, and the expected single row is the package's own task.
		Object[] rows = new WorkspaceTasksContentProvider(null).getElements(readPackage("s"));
		assertEquals(1, rows.length);
		assertEquals("workspace/team.epf", ((DeliveryPackageWorkspaceTask) rows[0]).getPath());
	}

	@Test
	void revertIsRefusedWhenASecondaryPackIsGone() throws Exception {
		// The policies and the primary pack exist, so among the package's references only the
		// secondary pack "removed" is missing.
		write("metavc/policies/access/a/access-policy.xml", "<access-policy id=\"a\" title=\"A\"/>");
		write("metavc/policies/security/s/security-policy.xml", "<security-policy id=\"s\" title=\"S\"/>");
		write("metavc/policies/environmental/e/environmental-policy.xml", "<environmental-policy id=\"e\" title=\"E\"/>");
		write("packs/pk/software-pack.xml", "<software-pack id=\"pk\" kind=\"MY_SOFTWARE\"/>");
		write("metavc/packages/p/package.xml", "<delivery-package id=\"p\"><branding title=\"One\"/><primary-pack id=\"pk\"/>"
				+ "<secondary-packs><pack id=\"removed\"/></secondary-packs>"
				+ "<policies><access-policy id=\"a\"/><security-policy id=\"s\"/><environmental-policy id=\"e\"/></policies></delivery-package>");
		// The exact message that validateReferences returns for this package.
		assertEquals("The required Software Pack version is no longer available", RevertValidationTool.validateReferences(readPackage("p")));
	}
}
