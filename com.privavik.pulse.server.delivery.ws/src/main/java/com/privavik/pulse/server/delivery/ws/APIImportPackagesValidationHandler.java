/*
 * Checks an uploaded export against what this server holds. handle resolves the upload, reads the
 * packages and the exporting server's version through APIExportPackagesHandler.read, and passes
 * them to validate, which fills the response. For each package, validate unmarshals its PACKAGE
 * entry and sends every referenced pack version and every included unit to checkPack or
 * checkLibrary. Those two add a requirement to the package's sorted sets only when nothing here
 * satisfies it. Included software falls back to checkLibrary only when its reference is neither
 * one of the package's own packs nor an installed pack, which isInstalledPack decides by running
 * checkPack on a scratch set.
 */
package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU.IncludeFrom;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.api.APIImportPackagesValidationPackage;
import com.privavik.pulse.common.delivery.ws.api.APIImportPackagesValidationRequest;
import com.privavik.pulse.common.delivery.ws.api.APIImportPackagesValidationRequirement;
import com.privavik.pulse.common.delivery.ws.api.APIImportPackagesValidationResponse;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeSet;

import org.osgi.framework.Version;

/**
 * Answers api/import/packages/validation for an uploaded export zip (APIExportPackagesHandler):
 * whether it was made by a server of another version, and for each package in it the pack
 * versions it uses that are not installed here (primary and secondary packs, units included from
 * packs) and the library versions it includes software of that this server does not hold. The
 * upload stays for the import.
 */
class APIImportPackagesValidationHandler implements IWebServiceHandler<APIImportPackagesValidationRequest> {

	public IDeliveryWebServiceResponse handle(APIImportPackagesValidationRequest request, Map<String, byte[]> streams) throws Exception {
		APIImportPackagesValidationResponse response = new APIImportPackagesValidationResponse();
		// When no upload holds the identifier, the answer is the no-upload error and nothing is
		// read.
		File export = UploadStore.getInstance().getFile(request.getExportZipFileIdentifier());
		if (export == null)
			return MetaAreaObjects.noUpload(response, request.getExportZipFileIdentifier());
		// read fills this builder as an out-parameter while it returns the packages keyed by id,
		// each a map of entry name to bytes.
		StringBuilder serverVersion = new StringBuilder();
		SortedMap<String, SortedMap<String, byte[]>> packages;
		try {
			packages = APIExportPackagesHandler.read(export, serverVersion);
			validate(packages, serverVersion.toString(), response);
		} catch (IOException | DeliverySerializationException e) {
			return MetaAreaObjects.error(response, 0, e.getMessage());
		}
		return MetaAreaObjects.ok(response);
	}

	/**
	 * Fills the response for the packages of an export.
	 *
	 * @return whether every package has what it needs on this server
	 */
	static boolean validate(SortedMap<String, SortedMap<String, byte[]>> packages, String serverVersion, APIImportPackagesValidationResponse response)
			throws IOException, DeliverySerializationException {
		// The versions are compared by their exact string forms.
		response.setVersionMismatch(!AdminLoginHandler.getServerVersion().toString().equals(serverVersion));
		response.setPackagesValidation(new TreeSet<APIImportPackagesValidationPackage>());
		// complete is the AND over all packages, so it stays true when the export holds no
		// packages.
		boolean complete = true;
		for (Map.Entry<String, SortedMap<String, byte[]>> exported : packages.entrySet()) {
			DeliveryPackage deliveryPackage = DeliveryMarshaller.getInstance().unmarshalFromByteArray(DeliveryPackage.class,
					exported.getValue().get(MetaAreaObjects.PACKAGE), false);
			APIImportPackagesValidationPackage validation = new APIImportPackagesValidationPackage();
			validation.setPackageId(exported.getKey());
			validation.setMissingPacks(new TreeSet<APIImportPackagesValidationRequirement>());
			validation.setRequiredLibraries(new TreeSet<APIImportPackagesValidationRequirement>());
			// Collects the ids of the package's own packs so that included software of those packs
			// is never looked up as a library.
			Set<String> packIds = new HashSet<String>();
			for (DeliveryPackageReferencedPack pack : MetaAreaObjects.getPacks(deliveryPackage)) {
				packIds.add(pack.getId());
				// A pack without versions is satisfied by any installed version, so checkPack gets
				// null. A pack "p" listing 1.0 and 2.0 gets two checks, and only the versions not
				// found are recorded.
				if (pack.getVersions() == null || pack.getVersions().getVersions() == null || pack.getVersions().getVersions().isEmpty())
					checkPack(pack.getId(), null, validation.getMissingPacks());
				else
					for (IDValue version : pack.getVersions().getVersions())
						checkPack(pack.getId(), version.getId(), validation.getMissingPacks());
			}
			if (deliveryPackage.getIncludedIUs() != null) {
				for (DeliveryPackageIncludeExposedIU iu : deliveryPackage.getIncludedIUs()) {
					// Units from a library are checked as library versions; units from any other
					// source are checked as pack versions.
					if (iu.getFrom() == IncludeFrom.LIBRARY)
						checkLibrary(iu.getReference(), iu.getReferenceVersion(), validation.getRequiredLibraries());
					else
						checkPack(iu.getReference(), iu.getReferenceVersion(), validation.getMissingPacks());
				}
			}
			if (deliveryPackage.getIncludedSoftware() != null) {
				for (DeliveryPackageIncludeExposedSoftware software : deliveryPackage.getIncludedSoftware()) {
					// software of a pack installed here (the console's extra software) needs no library
					if (!packIds.contains(software.getReference()) && !isInstalledPack(software.getReference()))
						checkLibrary(software.getReference(), software.getReferenceVersion(), validation.getRequiredLibraries());
				}
			}
			// One package with a missing pack or library makes the result false, but every later
			// package still gets its own validation entry.
			complete &= validation.getMissingPacks().isEmpty() && validation.getRequiredLibraries().isEmpty();
			response.getPackagesValidation().add(validation);
		}
		return complete;
	}

	/**
	 * Adds the pack version (any version when null) when it is not installed.
	 */
	private static void checkPack(String id, String version, SortedSet<APIImportPackagesValidationRequirement> missing) throws IOException {
		// A null reference adds nothing, so an entry without a reference never counts as missing.
		if (id == null)
			return;
		boolean installed;
		if (version == null) {
			// Without a version, the pack counts as installed when its stored object has at least
			// one version. An id that isId rejects is not read and counts as missing.
			SoftwarePack pack = MetaAreaObjects.isId(id) ? MetaStore.getInstance().readObject(SoftwarePackStore.packPath(id), SoftwarePack.class) : null;
			installed = pack != null && pack.getVersions() != null && !pack.getVersions().isEmpty();
		} else {
			// With a version, getPackVersion must find that exact version of the pack.
			installed = MetaAreaObjects.getPackVersion(id, version) != null;
		}
		if (!installed)
			missing.add(requirement(id, version));
	}

	private static boolean isInstalledPack(String id) throws IOException {
		// A scratch set lets checkPack decide whether the pack is installed without touching any
		// package's missing packs.
		SortedSet<APIImportPackagesValidationRequirement> missing = new TreeSet<APIImportPackagesValidationRequirement>();
		checkPack(id, null, missing);
		return missing.isEmpty();
	}

	/**
	 * Adds the library version (any version when null) when this server does not hold it.
	 */
	private static void checkLibrary(String id, String version, SortedSet<APIImportPackagesValidationRequirement> required) throws IOException {
		if (id == null)
			return;
		// The library is read only for ids that pass isId; any other id counts as not held.
		ThirdPartyLibrary library = MetaAreaObjects.isId(id) ? MetaAreaObjects.read(MetaAreaObjects.LIBRARIES + "/" + id, MetaAreaObjects.LIBRARY, //$NON-NLS-1$
				ThirdPartyLibrary.class) : null;
		// When parseVersion yields null, any version the library holds satisfies the requirement.
		Version wanted = MetaAreaObjects.parseVersion(version);
		boolean held = library != null && library.getVersions() != null
				&& (wanted == null ? !library.getVersions().isEmpty() : MetaAreaObjects.hasVersion(library, wanted));
		if (!held)
			required.add(requirement(id, version));
	}

	/**
	 * The requirement keeps the version as the package named it, or null when any version was
	 * asked for.
	 */
	private static APIImportPackagesValidationRequirement requirement(String id, String version) {
		APIImportPackagesValidationRequirement requirement = new APIImportPackagesValidationRequirement();
		requirement.setId(id);
		requirement.setVersion(version);
		return requirement;
	}
}
