package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.common.delivery.model.metavc.History;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.exceptions.PackageNotFoundException;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

/**
 * Reads the objects that the API, connect and admin handlers answer from, out of the MetaStore:
 * the delivery packages, libraries, groups and marketplaces of the meta area
 * ({@code metavc/<kind>/<id>/<file>}) and the installed packs ({@code packs/<id>/software-pack.xml}).
 * An object marked deleted counts as absent.
 */
class MetaAreaObjects {

	static final String PACKAGES = "metavc/packages"; //$NON-NLS-1$
	static final String PACKAGE = "package.xml"; //$NON-NLS-1$
	static final String LIBRARIES = "metavc/libraries"; //$NON-NLS-1$
	static final String LIBRARY = "third-party-library.xml"; //$NON-NLS-1$
	static final String GROUPS = "metavc/groups"; //$NON-NLS-1$
	static final String MARKETPLACES = "metavc/marketplaces"; //$NON-NLS-1$
	static final String PACKS = "packs"; //$NON-NLS-1$
	static final String PACK = SoftwarePackStore.PACK_FILE;

	private MetaAreaObjects() {
	}

	/**
	 * The objects of a kind, by id: each {@code folder/<id>/file} read as the type.
	 */
	static <T extends ModelObject> SortedMap<String, T> list(String folder, String file, Class<T> type) throws IOException {
		SortedMap<String, T> result = new TreeMap<String, T>();
		MetaStore store = MetaStore.getInstance();
		File[] children = store.getFile(folder).listFiles();
		if (children == null)
			return result;
		for (File child : children) {
			T object = child.isDirectory() ? read(folder + "/" + child.getName(), file, type) : null; //$NON-NLS-1$
			if (object != null)
				result.put(child.getName(), object);
		}
		return result;
	}

	/**
	 * One object, {@code folder/<id>/file}; null when there is none.
	 */
	static <T extends ModelObject> T read(String folder, String file, Class<T> type) throws IOException {
		T object = MetaStore.getInstance().readObject(folder + "/" + file, type); //$NON-NLS-1$
		if (object == null || object instanceof VersionedModelObject && ((VersionedModelObject) object).isDeleted())
			return null;
		if (object.getId() == null)
			object.setId(folder.substring(folder.lastIndexOf('/') + 1));
		return object;
	}

	static SortedMap<String, DeliveryPackage> getPackages() throws IOException {
		return list(PACKAGES, PACKAGE, DeliveryPackage.class);
	}

	/**
	 * The package of the id, or null when the id names no package.
	 */
	static DeliveryPackage getPackage(String id) throws IOException {
		return isId(id) ? read(PACKAGES + "/" + id, PACKAGE, DeliveryPackage.class) : null; //$NON-NLS-1$
	}

	static String getTitle(DeliveryPackage deliveryPackage) {
		String title = deliveryPackage.getBranding() == null ? null : deliveryPackage.getBranding().getTitle();
		return title == null ? deliveryPackage.getId() : title;
	}

	/**
	 * The latest commit of the package; null before its first.
	 */
	static Commit getLatestCommit(String packageId) throws IOException {
		History history = MetaStore.getInstance().getHistory(PACKAGES + "/" + packageId); //$NON-NLS-1$
		return history == null ? null : history.getLatestCommit();
	}

	/**
	 * The latest promoted commit of the package; null when it was never promoted.
	 */
	static Commit getLatestPromotion(String packageId) throws IOException {
		History history = MetaStore.getInstance().getHistory(PACKAGES + "/" + packageId); //$NON-NLS-1$
		Commit promoted = null;
		if (history != null && history.getVersions() != null) {
			for (Commit commit : history.getVersions()) {
				if (commit.isPromotedVersion())
					promoted = commit;
			}
		}
		return promoted;
	}

	/**
	 * The library whose id or title (ignoring case) is the text; null when there is none.
	 */
	static ThirdPartyLibrary findLibrary(String guidOrName) throws IOException {
		if (guidOrName == null)
			return null;
		ThirdPartyLibrary byId = isId(guidOrName) ? read(LIBRARIES + "/" + guidOrName, LIBRARY, ThirdPartyLibrary.class) : null; //$NON-NLS-1$
		if (byId != null)
			return byId;
		for (ThirdPartyLibrary library : list(LIBRARIES, LIBRARY, ThirdPartyLibrary.class).values()) {
			if (guidOrName.equalsIgnoreCase(library.getTitle()))
				return library;
		}
		return null;
	}

	/**
	 * The installed version of a pack; null when the pack or that version is not installed.
	 */
	static SoftwarePackVersion getPackVersion(String packId, String version) throws IOException {
		SoftwarePack pack = isId(packId) ? MetaStore.getInstance().readObject(SoftwarePackStore.packPath(packId), SoftwarePack.class) : null;
		Version wanted = parseVersion(version);
		return pack == null || pack.getVersions() == null || wanted == null ? null : SoftwarePackStore.find(pack, wanted);
	}

	/**
	 * The packs that the package refers to: its primary pack, then its secondary packs.
	 */
	static List<DeliveryPackageReferencedPack> getPacks(DeliveryPackage deliveryPackage) {
		List<DeliveryPackageReferencedPack> packs = new ArrayList<DeliveryPackageReferencedPack>();
		if (deliveryPackage.getPrimaryPack() != null)
			packs.add(deliveryPackage.getPrimaryPack());
		if (deliveryPackage.getSecondaryPacks() != null)
			packs.addAll(deliveryPackage.getSecondaryPacks());
		return packs;
	}

	/**
	 * Whether the library has the version; false for none (null).
	 */
	static boolean hasVersion(ThirdPartyLibrary library, Version version) {
		if (version != null && library.getVersions() != null) {
			for (ThirdPartyLibraryVersion libraryVersion : library.getVersions()) {
				if (version.equals(libraryVersion.getVersion()))
					return true;
			}
		}
		return false;
	}

	/**
	 * The version of the text; null when it is none.
	 */
	static Version parseVersion(String text) {
		try {
			return text == null ? null : Version.parseVersion(text);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * The key that a request carries, with the user it was issued to, for the requests that a
	 * handler passes on to another handler.
	 */
	static AuthenticationKey issuedKey(AuthenticatedWebServiceRequest<?> request) {
		AuthenticationKey key = new AuthenticationKey();
		key.setKey(request.getAuthentication().getKey());
		key.setUser(AdminLoginHandler.getUser(request));
		return key;
	}

	/**
	 * An id names one folder: no separators, no "." or "..".
	 */
	static boolean isId(String id) {
		return id != null && !id.isEmpty() && !id.contains("/") && !id.contains("\\") && !id.equals(".") && !id.equals(".."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	static <R extends AbstractDeliveryWebServiceResponse> R ok(R response) {
		response.setStatus(Status.OK_STATUS);
		return response;
	}

	static <R extends AbstractDeliveryWebServiceResponse> R error(R response, int code, String message) {
		response.setStatus(ServerDataFiles.error(code, message));
		return response;
	}

	/**
	 * The error of a request whose upload is not (or no longer) in the UploadStore.
	 */
	static <R extends AbstractDeliveryWebServiceResponse> R noUpload(R response, UploadedFileIdentifier upload) {
		return error(response, 0, "No finished upload " + (upload == null ? "" : upload.getKey())); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The error of a request that names no package of the meta area: a PackageNotFoundException.
	 */
	static <R extends AbstractDeliveryWebServiceResponse> R packageNotFound(R response, String id) {
		PackageNotFoundException e = new PackageNotFoundException("No delivery package " + id); //$NON-NLS-1$
		response.setStatus(new Status(IStatus.ERROR, AdminLoginHandler.PLUGIN_ID, 0, e.getMessage(), e));
		return response;
	}
}
