package com.privavik.pulse.server.delivery.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.ws.api.APIImportPackagesValidationPackage;
import com.privavik.pulse.common.delivery.ws.api.APIImportPackagesValidationResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Version;

/**
 * The validation of an export (api/import/packages/validation and the import's own check): software
 * that a package includes from a pack installed here, as the console's extra software and
 * create/package's extra-software include it (reference = the pack, which is not the package's own
 * pack), needs no library; software of a reference that names neither a pack nor a library here
 * is still required.
 */
class ImportValidationExtraSoftwareTest {

	private final ServletCalls calls = new ServletCalls();

	@AfterEach
	void restore() {
		calls.restore();
	}

	@Test
	void softwareOfAnInstalledPackNeedsNoLibrary(@TempDir File data) throws Exception {
		calls.set(SyncMetaAreaHandler.DATA_DIR, data.getPath());
		SoftwarePackVersion version = new SoftwarePackVersion();
		version.setVersion(new Version("1.0.0"));
		SoftwarePack pack = new SoftwarePack();
		pack.setId("tools");
		pack.setVersions(new TreeSet<SoftwarePackVersion>(List.of(version)));
		MetaStore.getInstance().writeObject(MetaAreaObjects.PACKS + "/tools/" + MetaAreaObjects.PACK, pack);

		SortedMap<String, SortedMap<String, byte[]>> export = new TreeMap<String, SortedMap<String, byte[]>>();
		export.put("alpha", new TreeMap<String, byte[]>(Map.of(MetaAreaObjects.PACKAGE, ("<delivery-package id='alpha'><included-software>"
				+ "<software id='tools.editor' reference='tools' version='1.0.0'/></included-software></delivery-package>").getBytes(StandardCharsets.UTF_8))));
		export.put("beta", new TreeMap<String, byte[]>(Map.of(MetaAreaObjects.PACKAGE, ("<delivery-package id='beta'><included-software>"
				+ "<software id='lib.core' reference='lib-x' reference-version='2.0.0'/></included-software></delivery-package>").getBytes(StandardCharsets.UTF_8))));
		APIImportPackagesValidationResponse response = new APIImportPackagesValidationResponse();
		APIImportPackagesValidationHandler.validate(export, AdminLoginHandler.getServerVersion().toString(), response);

		APIImportPackagesValidationPackage alpha = response.getPackagesValidation().first();
		assertEquals("alpha", alpha.getPackageId());
		assertTrue(alpha.getRequiredLibraries().isEmpty() && alpha.getMissingPacks().isEmpty(), "the pack's software needs no library");
		assertEquals("lib-x", response.getPackagesValidation().last().getRequiredLibraries().first().getId());
	}
}
