/*
 * Answers the admin console's questions about the server model by scanning the objects held by a
 * DeliveryDataService and selecting them by type, id, deleted flag, commit history and cross
 * references. Nearly every query starts from all(), which walks service.getModelObjects() afresh
 * on each call. Results therefore follow the service's current contents and nothing is cached, and
 * versioned() narrows them further with a VersionedModelObjectFilter. getRoot returns whichever
 * instance was last passed to setInstance, and that instance also carries the logged-in admin's
 * id, system-admin flag, authorized groups and server URL. Listener registration passes straight
 * through to the service, and duplicatePackage is the one method that adds to the model.
 */
package com.privavik.pulse.client.metavc.model;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IImmutableModelObjectListener;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.IVersionedModelObjectListener;
import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.MetaDataPath;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.WebAddressReserved;
import com.privavik.pulse.common.delivery.model.config.SystemConfiguration;
import com.privavik.pulse.common.delivery.model.config.SystemWideSettings;
import com.privavik.pulse.common.delivery.model.delegation.PrincipalDeliveryPackages;
import com.privavik.pulse.common.delivery.model.delegation.PrincipalPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliverySupportBundleMetadata;
import com.privavik.pulse.common.delivery.model.deliverypack.GroupsInclusionMode;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackageSnapshot;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUser;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUserGroup;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUsers;
import com.privavik.pulse.common.delivery.model.license.License;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.common.delivery.model.metavc.History;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetrics;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntity;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityBucket;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.pack.IPackageDependencyProvider;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackDependency;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackFamily;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackKind;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.common.delivery.model.policy.DelegationPolicy;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryDependency;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftware;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

/**
 * The admin console's view of the server's model: the queries the console makes over the objects
 * of the {@link DeliveryDataService}, and the logged-in admin (user id, system admin, groups).
 */
public class AdminConsoleRoot extends ModelObject implements IPackageDependencyProvider {

	/**
	 * Which versioned objects a query returns, by their deleted flag and commits.
	 */
	public enum VersionedModelObjectFilter {
		/** every object */
		ALL,
		/** objects not marked deleted */
		ACTIVE,
		/** objects not marked deleted, and deleted ones whose deletion is not committed yet */
		ACTIVE_OR_DELETE_PENDING_COMMIT,
		/** objects marked deleted */
		DELETED,
		/** active objects with a promoted version */
		PROMOTED
	}

	/**
	 * Null until setInstance is called. getRoot simply returns the last value stored, with no
	 * locking.
	 */
	private static AdminConsoleRoot instance;
	/**
	 * Every query and listener registration goes through this service; the root keeps no model
	 * objects of its own.
	 */
	private final DeliveryDataService service;
	private String userId;
	private boolean systemAdmin;
	/**
	 * Never null: it starts as an empty set, and setAuthorizedGroups replaces a null argument with
	 * a new empty set.
	 */
	private SortedSet<IDValue> authorizedGroups = new TreeSet<IDValue>();
	private String equivalentServerURL;

	public AdminConsoleRoot(DeliveryDataService service) {
		this.service = service;
	}

	public static AdminConsoleRoot getRoot() {
		return instance;
	}

	public static void setInstance(AdminConsoleRoot root) {
		instance = root;
	}

	// ---- the logged-in admin

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean isSystemAdmin() {
		return systemAdmin;
	}

	public void setSystemAdmin(boolean systemAdmin) {
		this.systemAdmin = systemAdmin;
	}

	/**
	 * The groups the logged-in group admin administers.
	 */
	public SortedSet<IDValue> getAuthorizedGroups() {
		return authorizedGroups;
	}

	public void setAuthorizedGroups(SortedSet<IDValue> authorizedGroups) {
		// A non-null argument is stored as given, not copied, so later changes the caller makes to
		// that set show through getAuthorizedGroups.
		this.authorizedGroups = authorizedGroups == null ? new TreeSet<IDValue>() : authorizedGroups;
	}

	public String getEquivalentServerURL() {
		return equivalentServerURL;
	}

	public void setEquivalentServerURL(String equivalentServerURL) {
		this.equivalentServerURL = equivalentServerURL;
	}

	// ---- listeners

	public void addVersionedModelObjectListener(IVersionedModelObjectListener<? extends VersionedModelObject> listener) {
		// Each of the listener methods below only forwards to the same-named method of the
		// service.
		service.addVersionedModelObjectListener(listener);
	}

	public void removeVersionedModelObjectListener(IVersionedModelObjectListener<? extends VersionedModelObject> listener) {
		service.removeVersionedModelObjectListener(listener);
	}

	public void addImmutableModelObjectListener(IImmutableModelObjectListener<? extends ImmutableModelObject> listener) {
		service.addImmutableModelObjectListener(listener);
	}

	public void removeImmutableModelObjectListener(IImmutableModelObjectListener<? extends ImmutableModelObject> listener) {
		service.removeImmutableModelObjectListener(listener);
	}

	public void addOutgoingChangesListener(IOutgoingChangesListener listener) {
		service.addOutgoingChangesListener(listener);
	}

	public void removeOutgoingChangesListener(IOutgoingChangesListener listener) {
		service.removeOutgoingChangesListener(listener);
	}

	// ---- generic queries

	private <T> List<T> all(Class<T> type) {
		// Keeps every model object that is an instance of type, subclasses included, in the
		// service's iteration order. Each call scans the whole model, so queries that nest other
		// queries per element multiply that cost.
		List<T> result = new ArrayList<T>();
		for (ModelObject object : service.getModelObjects()) {
			if (type.isInstance(object))
				result.add(type.cast(object));
		}
		return result;
	}

	private <T> T first(Class<T> type) {
		List<T> all = all(type);
		// Returns the first match in service order, or null when there is none. Callers such as
		// getServerRuntime and getSystemConfiguration therefore return null when the service holds
		// no such object.
		return all.isEmpty() ? null : all.get(0);
	}

	private <T extends VersionedModelObject> SortedSet<T> versioned(Class<T> type, VersionedModelObjectFilter filter) {
		return filterVersionedModelObjects(all(type), filter);
	}

	private <T extends ModelObject> T byId(Collection<T> objects, String id) {
		for (T object : objects) {
			// A null id never matches, so a null id yields null rather than an object whose own id
			// is null.
			if (id != null && id.equals(object.getId()))
				return object;
		}
		return null;
	}

	/**
	 * The result is a TreeSet, so its order comes from the elements' natural ordering, and
	 * elements that compare as equal collapse into one. The outgoing change set is fetched once,
	 * before the loop, and only for the filter that needs it.
	 */
	public <T extends VersionedModelObject> SortedSet<T> filterVersionedModelObjects(Collection<T> objects, VersionedModelObjectFilter filter) {
		SortedSet<T> result = new TreeSet<T>();
		Set<VersionedModelObject> outgoing = filter == VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT ? service.getOutgoingChanges() : null;
		for (T object : objects) {
			boolean accept;
			switch (filter) {
			case ACTIVE:
				accept = !object.isDeleted();
				break;
			case ACTIVE_OR_DELETE_PENDING_COMMIT:
				// A locally deleted object stays in the result while it is still among the
				// outgoing changes. The uniqueness checks below use this filter, so a name held by
				// an object whose deletion is not committed still counts as taken.
				accept = !object.isDeleted() || outgoing.contains(object);
				break;
			case DELETED:
				accept = object.isDeleted();
				break;
			case PROMOTED:
				// PROMOTED costs a version history lookup for every active object.
				accept = !object.isDeleted() && getLatestPromotedCommit(object) != null;
				break;
			default:
				// Reached for ALL. A null filter throws NullPointerException at the switch,
				// because switching on a null enum does.
				accept = true;
			}
			if (accept)
				result.add(object);
		}
		return result;
	}

	/**
	 * Keeps the last promoted commit in the order getVersions returns them, so "latest" means
	 * latest in that order. Returns null when there is no history, no version list or no promoted
	 * commit.
	 */
	private Commit getLatestPromotedCommit(VersionedModelObject object) {
		History history = service.getVersionHistoryFor(object);
		Commit latest = null;
		if (history != null && history.getVersions() != null) {
			for (Commit commit : history.getVersions()) {
				if (commit.isPromotedVersion())
					latest = commit;
			}
		}
		return latest;
	}

	// ---- server-owned objects

	public ServerRuntime getServerRuntime() {
		return first(ServerRuntime.class);
	}

	public SystemWideSettings getSystemWideSettings() {
		return first(SystemWideSettings.class);
	}

	public SystemConfiguration getSystemConfiguration() {
		return first(SystemConfiguration.class);
	}

	public DeliveryGroupUsers getGroupUsersRoot() {
		return first(DeliveryGroupUsers.class);
	}

	public SortedSet<License> getLicenses() {
		// Licenses are not filtered by the deleted flag; every License object is returned, sorted.
		return new TreeSet<License>(all(License.class));
	}

	public SortedSet<DeliverySupportBundleMetadata> getSupportBundleMetadata() {
		return versioned(DeliverySupportBundleMetadata.class, VersionedModelObjectFilter.ACTIVE);
	}

	public GlobalMetricsEntityBucket getMetrics(GlobalMetricsEntityType type) {
		GlobalMetrics metrics = first(GlobalMetrics.class);
		// Returns null when no GlobalMetrics object is loaded; otherwise the bucket lookup is left
		// to that object.
		return metrics == null ? null : metrics.getBucket(type);
	}

	public GlobalMetricsEntity getMetrics(GlobalMetricsEntityType type, String id) {
		GlobalMetrics metrics = first(GlobalMetrics.class);
		return metrics == null ? null : metrics.getMetrics(type, id);
	}

	/**
	 * True when the user administers at least one group.
	 */
	public boolean isAdminOfAnyGroup(String userId) {
		// Stops at the first group in which the user exists with admin capability. Returns false
		// when the group users root or its group list is missing.
		DeliveryGroupUsers users = getGroupUsersRoot();
		if (users != null && users.getGroups() != null) {
			for (DeliveryGroupUserGroup group : users.getGroups()) {
				DeliveryGroupUser user = group.getUserByID(userId);
				if (user != null && user.hasAdminCapability())
					return true;
			}
		}
		return false;
	}

	// ---- outgoing changes and promotion

	public SortedSet<VersionedModelObject> getOutgoingChanges() {
		return service.getOutgoingChanges();
	}

	/**
	 * The active objects whose latest committed version is not promoted.
	 */
	public Set<VersionedModelObject> getPromoteList() {
		return service.getPromoteList();
	}

	public boolean isPromoteCandidate(VersionedModelObject object) {
		// Only the newest commit counts. With v1 promoted and v2 not, the result is true; with v1
		// not promoted and v2 promoted, it is false. No history or no commit gives false.
		History history = service.getVersionHistoryFor(object);
		Commit latest = history == null ? null : history.getLatestCommit();
		return latest != null && !latest.isPromotedVersion();
	}

	/**
	 * The count most recently changed objects (by their stored file) that the filter accepts,
	 * newest first.
	 */
	public Set<VersionedModelObject> getAuthorizedLastModified(IDynamicModelFilter filter, int count) {
		// Deleted objects are dropped before the filter is asked, so the filter never sees them.
		List<VersionedModelObject> objects = new ArrayList<VersionedModelObject>();
		for (VersionedModelObject object : all(VersionedModelObject.class)) {
			if (!object.isDeleted() && filter.accepts(object))
				objects.add(object);
		}
		// The arguments are swapped (b before a) to sort newest first. lastModified is recomputed
		// in every comparison, so each comparison reads file timestamps again.
		objects.sort((a, b) -> Long.compare(lastModified(b), lastModified(a)));
		// A count larger than the number of matches returns all of them, and a count of 0 returns
		// an empty set. count must not be negative, or subList throws. The LinkedHashSet keeps the
		// sorted order.
		return new LinkedHashSet<VersionedModelObject>(objects.subList(0, Math.min(count, objects.size())));
	}

	private static long lastModified(VersionedModelObject object) {
		// The cast requires the object's content provider to be an IVersionedContentProvider; any
		// other provider throws ClassCastException. The result is the largest timestamp over all
		// child files: files stamped 100 and 250 give 250, and an object with no child paths gives
		// 0.
		IVersionedContentProvider provider = (IVersionedContentProvider) object.getContentProvider();
		String[] paths = provider.getAllChildPaths();
		long result = 0;
		for (String path : paths)
			result = Math.max(result, provider.getFileFor(path).lastModified());
		return result;
	}

	public SortedSet<PackagePromotion> getPackagePromotions(DeliveryPackage deliveryPackage) {
		SortedSet<PackagePromotion> result = new TreeSet<PackagePromotion>();
		for (PackagePromotion promotion : all(PackagePromotion.class)) {
			// deliveryPackage must have a non-null id. A promotion whose package id is null never
			// matches.
			if (deliveryPackage.getId().equals(promotion.getPackageID()))
				result.add(promotion);
		}
		return result;
	}

	public SortedSet<PackageSnapshot> getSnapshotsFor(DeliveryPackage deliveryPackage) {
		SortedSet<PackageSnapshot> result = new TreeSet<PackageSnapshot>();
		// Promotions without a snapshot contribute nothing. Snapshots that compare as equal appear
		// once in the sorted result.
		for (PackagePromotion promotion : getPackagePromotions(deliveryPackage)) {
			if (promotion.getSnapshot() != null)
				result.add(promotion.getSnapshot());
		}
		return result;
	}

	public PackagePromotion getPromotionFor(PackageSnapshot snapshot) {
		for (PackagePromotion promotion : all(PackagePromotion.class)) {
			// Returns the first promotion in model order whose snapshot equals the given one, or
			// null when none does.
			if (snapshot.equals(promotion.getSnapshot()))
				return promotion;
		}
		return null;
	}

	public PackagePromotion getPromotionFor(String packageId, String vcVersion) {
		for (PackagePromotion promotion : all(PackagePromotion.class)) {
			// The package id must match exactly and must be non-null. The version text is compared
			// through CompareUtil.equalsWithNull, and the first promotion that passes both checks
			// is returned.
			if (packageId.equals(promotion.getPackageID()) && CompareUtil.equalsWithNull(vcVersion, promotion.getPackageVCVersion()))
				return promotion;
		}
		return null;
	}

	/**
	 * The latest promoted version of the package; null when it was never promoted.
	 */
	public Version getPackageVersion(DeliveryPackage deliveryPackage) {
		Commit commit = getLatestPromotedCommit(deliveryPackage);
		// The promoted commit's version text is parsed as an OSGi Version; malformed text makes
		// parseVersion throw IllegalArgumentException.
		return commit == null ? null : Version.parseVersion(commit.getVersion());
	}

	// ---- packs and libraries

	public SortedSet<SoftwarePack> getPacks() {
		return new TreeSet<SoftwarePack>(all(SoftwarePack.class));
	}

	public SoftwarePack getPackByID(String id) {
		// Searches every pack with no deleted filtering, and returns null for a null or unknown
		// id.
		return byId(all(SoftwarePack.class), id);
	}

	/**
	 * The pack as stored; the console holds no packs other than the server's.
	 */
	public SoftwarePack getRawOrSimulatedPackByID(String id) {
		return getPackByID(id);
	}

	public SortedSet<SoftwarePack> getPacksByKind(SoftwarePackKind kind) {
		SortedSet<SoftwarePack> result = new TreeSet<SoftwarePack>();
		for (SoftwarePack pack : all(SoftwarePack.class)) {
			// Kinds are compared by identity, which is exact for enum constants.
			if (pack.getKind() == kind)
				result.add(pack);
		}
		return result;
	}

	/**
	 * The standard library: the packs of extra software.
	 */
	public SortedSet<SoftwarePack> getLibraryPacks() {
		return getPacksByKind(SoftwarePackKind.EXTRA_SOFTWARE);
	}

	public SoftwarePack getLibraryPackById(String id) {
		// Only extra-software packs are searched, so the id of a pack of another kind returns
		// null.
		return byId(getLibraryPacks(), id);
	}

	public SortedSet<SoftwarePackFamily> getPackFamilies() {
		return new TreeSet<SoftwarePackFamily>(all(SoftwarePackFamily.class));
	}

	public SoftwarePackFamily getPackFamilyByID(String id) {
		return byId(all(SoftwarePackFamily.class), id);
	}

	public SoftwarePackVersion getPackVersion(String packId, VersionRange range) {
		SoftwarePack pack = getPackByID(packId);
		SoftwarePackVersion result = null;
		if (pack != null && pack.getVersions() != null) {
			// Keeps the highest version that the range includes. For example, versions 1.0, 1.5
			// and 2.0 with the range [1.0,2.0) give 1.5, because 2.0 is excluded. range must be
			// non-null; a missing pack or an empty version list gives null.
			for (SoftwarePackVersion version : pack.getVersions()) {
				if (range.isIncluded(version.getVersion()) && (result == null || version.getVersion().compareTo(result.getVersion()) > 0))
					result = version;
			}
		}
		return result;
	}

	public SortedSet<ThirdPartyLibrary> getThirdPartyLibraries() {
		// Only active libraries are listed, while getThirdPartyLibraryByID below also finds
		// deleted ones.
		return versioned(ThirdPartyLibrary.class, VersionedModelObjectFilter.ACTIVE);
	}

	public ThirdPartyLibrary getThirdPartyLibraryByID(String id) {
		return byId(all(ThirdPartyLibrary.class), id);
	}

	public ThirdPartyLibraryVersion getThirdPartyLibraryVersion(String libraryId, VersionRange range) {
		ThirdPartyLibrary library = getThirdPartyLibraryByID(libraryId);
		ThirdPartyLibraryVersion result = null;
		if (library != null && library.getVersions() != null) {
			// Same selection as getPackVersion: the highest version inside the range, or null.
			for (ThirdPartyLibraryVersion version : library.getVersions()) {
				if (range.isIncluded(version.getVersion()) && (result == null || version.getVersion().compareTo(result.getVersion()) > 0))
					result = version;
			}
		}
		return result;
	}

	/**
	 * The software record of a library version (same id).
	 */
	public ThirdPartyLibrarySoftware getThirdPartyLibrarySoftware(String libraryVersionId) {
		return byId(all(ThirdPartyLibrarySoftware.class), libraryVersionId);
	}

	private List<ThirdPartyLibraryVersion> allLibraryVersions() {
		List<ThirdPartyLibraryVersion> result = new ArrayList<ThirdPartyLibraryVersion>();
		// Only active libraries contribute, so versions of deleted libraries are never reported by
		// the dependency queries built on this list.
		for (ThirdPartyLibrary library : getThirdPartyLibraries()) {
			if (library.getVersions() != null)
				result.addAll(library.getVersions());
		}
		return result;
	}

	private static String libraryId(ThirdPartyLibraryVersion version) {
		// A version without a parent library yields a null id.
		return version.getParent() == null ? null : version.getParent().getId();
	}

	private static String packId(SoftwarePackVersion version) {
		return version.getSoftwarePack() == null ? null : version.getSoftwarePack().getId();
	}

	private static boolean requires(SortedSet<SoftwarePackDependency> dependencies, SoftwarePackVersion version) {
		if (dependencies != null) {
			for (SoftwarePackDependency dependency : dependencies) {
				// A dependency matches by pack id, and either has no range or its range includes
				// the version. For example, a dependency on pack x with range [1.0,2.0) matches x
				// 1.4 but not x 2.0. Each dependency's id must be non-null.
				if (dependency.getId().equals(packId(version)) && (dependency.getRange() == null || dependency.getRange().isIncluded(version.getVersion())))
					return true;
			}
		}
		return false;
	}

	/**
	 * The library versions that depend on the given library's id.
	 */
	public SortedSet<ThirdPartyLibraryVersion> getThirdPartyLibraryVersionsRequiring(ThirdPartyLibraryVersion required) {
		SortedSet<ThirdPartyLibraryVersion> result = new TreeSet<ThirdPartyLibraryVersion>();
		for (ThirdPartyLibraryVersion version : allLibraryVersions()) {
			// The match is made through the equality of a newly built ThirdPartyLibraryDependency
			// carrying only the library id. The version of required plays no part, so every
			// version of the same library gives the same result.
			if (version.getThirdPartyDependencies() != null && version.getThirdPartyDependencies().contains(new ThirdPartyLibraryDependency(libraryId(required))))
				result.add(version);
		}
		return result;
	}

	public SortedSet<ThirdPartyLibraryVersion> getThirdPartyLibraryVersionsRequiring(SoftwarePackVersion required) {
		SortedSet<ThirdPartyLibraryVersion> result = new TreeSet<ThirdPartyLibraryVersion>();
		for (ThirdPartyLibraryVersion version : allLibraryVersions()) {
			if (requires(version.getPackDependencies(), required))
				result.add(version);
		}
		return result;
	}

	public SortedSet<SoftwarePackVersion> getSoftwarePackVersionsRequiring(SoftwarePackVersion required) {
		SortedSet<SoftwarePackVersion> result = new TreeSet<SoftwarePackVersion>();
		// Every pack is scanned, deleted ones included. Versions with no requirements object are
		// skipped.
		for (SoftwarePack pack : getPacks()) {
			if (pack.getVersions() == null)
				continue;
			for (SoftwarePackVersion version : pack.getVersions()) {
				if (version.getRequirements() != null && requires(version.getRequirements().getPacks(), required))
					result.add(version);
			}
		}
		return result;
	}

	/**
	 * True when the included units or software name the reference at the version.
	 */
	private static boolean includes(SortedSet<DeliveryPackageIncludeExposedIU> ius, SortedSet<DeliveryPackageIncludeExposedSoftware> software, String reference,
			Version version) {
		// Versions are matched as text, so the stored reference version must equal
		// String.valueOf(version) exactly. An OSGi Version 1.2.0 prints as "1.2.0" and does not
		// match a stored "1.2". Both the included units and the included software are checked, and
		// the first match ends the search.
		String text = String.valueOf(version);
		if (ius != null) {
			for (DeliveryPackageIncludeExposedIU iu : ius) {
				if (reference.equals(iu.getReference()) && text.equals(iu.getReferenceVersion()))
					return true;
			}
		}
		if (software != null) {
			for (DeliveryPackageIncludeExposedSoftware exposed : software) {
				if (reference.equals(exposed.getReference()) && text.equals(exposed.getReferenceVersion()))
					return true;
			}
		}
		return false;
	}

	public SortedSet<DeliveryPackage> getPackagesRequiringThirdPartyLibraryVersion(ThirdPartyLibraryVersion version, VersionedModelObjectFilter filter) {
		SortedSet<DeliveryPackage> result = new TreeSet<DeliveryPackage>();
		// The filter chooses which packages are scanned; a package matches through its included
		// units or included software.
		for (DeliveryPackage dp : getPackages(filter)) {
			if (includes(dp.getIncludedIUs(), dp.getIncludedSoftware(), libraryId(version), version.getVersion()))
				result.add(dp);
		}
		return result;
	}

	public SortedSet<EnvironmentalPolicy> getEnvironmentalPoliciesRequiringThirdPartyLibraryVersion(ThirdPartyLibraryVersion version,
			VersionedModelObjectFilter filter) {
		SortedSet<EnvironmentalPolicy> result = new TreeSet<EnvironmentalPolicy>();
		for (EnvironmentalPolicy policy : getEnvironmentalPolicies(filter)) {
			if (policy.getExtraSoftware() != null
					&& includes(policy.getExtraSoftware().getIncludedIUs(), policy.getExtraSoftware().getIncludedSoftware(), libraryId(version), version.getVersion()))
				result.add(policy);
		}
		return result;
	}

	public SortedSet<DeliveryPackage> getPackagesRequiringSoftwarePackVersion(SoftwarePackVersion version, VersionedModelObjectFilter filter) {
		SortedSet<DeliveryPackage> result = new TreeSet<DeliveryPackage>();
		for (DeliveryPackage dp : getPackages(filter)) {
			// A package matches through its primary pack or its included items. Only when neither
			// matches are its secondary packs checked. Adding a package more than once is
			// harmless, since the result is a set.
			if (references(dp.getPrimaryPack(), version) || includes(dp.getIncludedIUs(), dp.getIncludedSoftware(), packId(version), version.getVersion())) {
				result.add(dp);
			} else if (dp.getSecondaryPacks() != null) {
				for (DeliveryPackageReferencedPack pack : dp.getSecondaryPacks()) {
					if (references(pack, version))
						result.add(dp);
				}
			}
		}
		return result;
	}

	private static boolean references(DeliveryPackageReferencedPack pack, SoftwarePackVersion version) {
		// Requires the same pack id, then looks for the version's text as an IDValue in the
		// referenced version set; version 3.1.0 is looked up as IDValue("3.1.0").
		return pack != null && CompareUtil.equalsWithNull(pack.getId(), packId(version)) && pack.getVersions() != null && pack.getVersions().getVersions() != null
				&& pack.getVersions().getVersions().contains(new IDValue(String.valueOf(version.getVersion())));
	}

	public SortedSet<EnvironmentalPolicy> getEnvironmentalPoliciesRequiringSoftwarePackVersion(SoftwarePackVersion version, VersionedModelObjectFilter filter) {
		SortedSet<EnvironmentalPolicy> result = new TreeSet<EnvironmentalPolicy>();
		for (EnvironmentalPolicy policy : getEnvironmentalPolicies(filter)) {
			// Only policies that have an extra-software section are checked, using the same text
			// match as for packages.
			if (policy.getExtraSoftware() != null
					&& includes(policy.getExtraSoftware().getIncludedIUs(), policy.getExtraSoftware().getIncludedSoftware(), packId(version), version.getVersion()))
				result.add(policy);
		}
		return result;
	}

	// ---- delivery packages

	public SortedSet<DeliveryPackage> getPackages(VersionedModelObjectFilter filter) {
		return versioned(DeliveryPackage.class, filter);
	}

	public DeliveryPackage getPackageByID(String id, VersionedModelObjectFilter filter) {
		// The filter applies before the id lookup, so an id of a package the filter rejects gives
		// null.
		return byId(getPackages(filter), id);
	}

	public PrincipalDeliveryPackages getPrincipalDeliveryPackages() {
		return first(PrincipalDeliveryPackages.class);
	}

	/**
	 * The entry of a package marked as principal; null for other packages.
	 */
	public PrincipalPackage getPrincipalPackage(String packageId) {
		PrincipalDeliveryPackages principals = getPrincipalDeliveryPackages();
		if (principals != null && principals.getPrincipalPackages() != null) {
			for (PrincipalPackage principal : principals.getPrincipalPackages()) {
				// Each principal entry's id must be non-null. The first entry equal to packageId
				// wins.
				if (principal.getId().equals(packageId))
					return principal;
			}
		}
		return null;
	}

	public boolean isPrincipalPackage(String packageId) {
		return getPrincipalPackage(packageId) != null;
	}

	public SortedSet<DeliveryPackage> getPackagesMarkedAsPrincipal(VersionedModelObjectFilter filter) {
		SortedSet<DeliveryPackage> result = new TreeSet<DeliveryPackage>();
		for (DeliveryPackage dp : getPackages(filter)) {
			if (isPrincipalPackage(dp.getId()))
				result.add(dp);
		}
		return result;
	}

	public DeliveryPackage getPrincipalPackageFor(DeliveryPackage secondary) {
		if (secondary.getPrincipalPackageId() == null)
			return null;
		// ALL is used so that a principal which has been deleted is still found.
		return getPackageByID(secondary.getPrincipalPackageId().getId(), VersionedModelObjectFilter.ALL);
	}

	public SortedSet<DeliveryPackage> getSecondaryPackagesFor(String principalId, VersionedModelObjectFilter filter) {
		SortedSet<DeliveryPackage> result = new TreeSet<DeliveryPackage>();
		for (DeliveryPackage dp : getPackages(filter)) {
			// principalId must be non-null. Packages with no principal id reference are skipped.
			if (dp.getPrincipalPackageId() != null && principalId.equals(dp.getPrincipalPackageId().getId()))
				result.add(dp);
		}
		return result;
	}

	/**
	 * A package that is neither principal nor secondary.
	 */
	public boolean isStandalonePackage(DeliveryPackage dp) {
		// Both tests must fail: a package counts as standalone only if it is not secondary and has
		// no principal entry.
		return !dp.isSecondaryPackage() && !isPrincipalPackage(dp.getId());
	}

	public SortedSet<DeliveryPackage> getStandalonePackages(VersionedModelObjectFilter filter) {
		SortedSet<DeliveryPackage> result = new TreeSet<DeliveryPackage>();
		for (DeliveryPackage dp : getPackages(filter)) {
			if (isStandalonePackage(dp))
				result.add(dp);
		}
		return result;
	}

	/**
	 * The delegation policy of a principal package, or of the principal of a secondary one.
	 */
	public DelegationPolicy getDelegationPolicyForPackage(DeliveryPackage dp) {
		// A secondary package without a principal id falls back to its own id. The policy is then
		// looked up among all delegation policies, deleted ones included, and a principal entry
		// without a policy gives null.
		String principalId = dp.isSecondaryPackage() && dp.getPrincipalPackageId() != null ? dp.getPrincipalPackageId().getId() : dp.getId();
		PrincipalPackage principal = getPrincipalPackage(principalId);
		if (principal == null || principal.getDelegationPolicy() == null)
			return null;
		return getDelegationPolicy(principal.getDelegationPolicy().getId());
	}

	public boolean isPackageTitleUnique(String title, DeliveryPackage except) {
		for (DeliveryPackage dp : getPackages(VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT)) {
			// Titles are compared ignoring case. Packages without branding are skipped. except is
			// skipped through equals, and a null except checks against every package.
			if (!dp.equals(except) && dp.getBranding() != null && title.equalsIgnoreCase(dp.getBranding().getTitle()))
				return false;
		}
		return true;
	}

	public boolean isPackageShortTitleUnique(String shortTitle, DeliveryPackage except) {
		for (DeliveryPackage dp : getPackages(VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT)) {
			if (!dp.equals(except) && dp.getBranding() != null && shortTitle.equalsIgnoreCase(dp.getBranding().getShortTitle()))
				return false;
		}
		return true;
	}

	/**
	 * Creates a copy of the package, with all its files, under the new id and titles; returns an
	 * error text, or null when it worked.
	 */
	public String duplicatePackage(DeliveryPackage source, String title, String shortTitle, boolean calculateShortTitle, String id) {
		try {
			// The source's content provider must be an IVersionedContentProvider, or the cast
			// throws and the method returns the error text.
			IVersionedContentProvider from = (IVersionedContentProvider) source.getContentProvider();
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			DeliveryMarshaller.getInstance().marshalToOutputStream(source, xml);
			// Marshalling to XML and unmarshalling again yields a copy that shares no objects with
			// the source, so the changes below leave the source untouched.
			DeliveryPackage copy = DeliveryMarshaller.getInstance().unmarshalFromByteArray(DeliveryPackage.class, xml.toByteArray(), false);
			copy.setId(id);
			copy.setDeleted(false);
			// The copy must have branding, or this throws NullPointerException, which is caught
			// and returned as error text before anything is created.
			copy.getBranding().setTitle(title);
			copy.getBranding().setShortTitle(shortTitle);
			copy.getBranding().setCalculateShortTitle(calculateShortTitle ? new FlagValue() : null);
			service.create(copy);
			// The target provider is read only after service.create; every file copied below is
			// written through it.
			IVersionedContentProvider to = (IVersionedContentProvider) copy.getContentProvider();
			// The path named by DeliveryPackage's MetaDataPath annotation is skipped, so the
			// source's model file, with the old id and titles, is not copied over the copy's file.
			String modelFile = DeliveryPackage.class.getAnnotation(MetaDataPath.class).name();
			for (String path : from.getAllChildPaths()) {
				if (path.equals(modelFile))
					continue;
				// Try-with-resources closes both streams for each file. If a copy fails partway,
				// the new package already exists with only some of its files, and the error text
				// is returned.
				try (InputStream in = from.getStream(path); OutputStream out = to.getOutputStream(path)) {
					in.transferTo(out);
				}
			}
			return null;
		} catch (Exception e) {
			// Uses the exception's message, or its toString when the message is null, such as a
			// NullPointerException without a message.
			return e.getMessage() == null ? e.toString() : e.getMessage();
		}
	}

	// ---- policies

	public SortedSet<AccessPolicy> getAccessPolicies(VersionedModelObjectFilter filter) {
		return versioned(AccessPolicy.class, filter);
	}

	public AccessPolicy getAccessPolicy(String id) {
		return byId(all(AccessPolicy.class), id);
	}

	public SortedSet<SecurityPolicy> getSecurityPolicies(VersionedModelObjectFilter filter) {
		return versioned(SecurityPolicy.class, filter);
	}

	public SecurityPolicy getSecurityPolicy(String id) {
		return byId(all(SecurityPolicy.class), id);
	}

	public SortedSet<EnvironmentalPolicy> getEnvironmentalPolicies(VersionedModelObjectFilter filter) {
		return versioned(EnvironmentalPolicy.class, filter);
	}

	public EnvironmentalPolicy getEnvironmentalPolicy(String id) {
		return byId(all(EnvironmentalPolicy.class), id);
	}

	public SortedSet<DelegationPolicy> getDelegationPolicies(VersionedModelObjectFilter filter) {
		return versioned(DelegationPolicy.class, filter);
	}

	public DelegationPolicy getDelegationPolicy(String id) {
		return byId(all(DelegationPolicy.class), id);
	}

	private static String idOf(IDValue value) {
		return value == null ? null : value.getId();
	}

	public SortedSet<DeliveryPackage> getPackagesUsingAccessPolicy(AccessPolicy policy, VersionedModelObjectFilter filter) {
		SortedSet<DeliveryPackage> result = new TreeSet<DeliveryPackage>();
		for (DeliveryPackage dp : getPackages(filter)) {
			// idOf turns a missing policy reference into null, which never equals the policy's id.
			// The policy's id must be non-null.
			if (dp.getPolicies() != null && policy.getId().equals(idOf(dp.getPolicies().getAccessPolicy())))
				result.add(dp);
		}
		return result;
	}

	public SortedSet<DeliveryPackage> getPackagesUsingEnvironmentalPolicy(EnvironmentalPolicy policy, VersionedModelObjectFilter filter) {
		SortedSet<DeliveryPackage> result = new TreeSet<DeliveryPackage>();
		for (DeliveryPackage dp : getPackages(filter)) {
			if (dp.getPolicies() != null && policy.getId().equals(idOf(dp.getPolicies().getEnvironmentalPolicy())))
				result.add(dp);
		}
		return result;
	}

	/**
	 * The packages and the system configuration that name the security policy.
	 */
	public SortedSet<VersionedModelObject> getModelsUsingSecurityPolicy(SecurityPolicy policy, VersionedModelObjectFilter filter) {
		SortedSet<VersionedModelObject> result = new TreeSet<VersionedModelObject>();
		for (DeliveryPackage dp : getPackages(filter)) {
			if (dp.getPolicies() != null && policy.getId().equals(idOf(dp.getPolicies().getSecurityPolicy())))
				result.add(dp);
		}
		SystemConfiguration configuration = getSystemConfiguration();
		// Besides packages, the system configuration matches when its default policies name this
		// security policy. The configuration is checked without regard to the filter.
		if (configuration != null && configuration.getDefaultPolicies() != null
				&& policy.getId().equals(idOf(configuration.getDefaultPolicies().getSecurityPolicy())))
			result.add(configuration);
		return result;
	}

	/**
	 * The principal packages with the delegation policy and their secondary packages.
	 */
	public SortedSet<VersionedModelObject> getPackagesUsingDelegationPolicy(DelegationPolicy policy, VersionedModelObjectFilter filter) {
		SortedSet<VersionedModelObject> result = new TreeSet<VersionedModelObject>();
		for (DeliveryPackage dp : getPackages(filter)) {
			// Each package resolves its policy through getDelegationPolicyForPackage, so secondary
			// packages match through their principal's entry. Matching uses equals.
			DelegationPolicy used = getDelegationPolicyForPackage(dp);
			if (used != null && used.equals(policy))
				result.add(dp);
		}
		return result;
	}

	public boolean isAccessPolicyTitleUnique(String title, AccessPolicy except) {
		for (AccessPolicy policy : getAccessPolicies(VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT)) {
			// Same rule for all four policy kinds: titles compared ignoring case, with except
			// skipped and deleted-but-uncommitted policies counted.
			if (!policy.equals(except) && title.equalsIgnoreCase(policy.getTitle()))
				return false;
		}
		return true;
	}

	public boolean isSecurityPolicyTitleUnique(String title, SecurityPolicy except) {
		for (SecurityPolicy policy : getSecurityPolicies(VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT)) {
			if (!policy.equals(except) && title.equalsIgnoreCase(policy.getTitle()))
				return false;
		}
		return true;
	}

	public boolean isEnvironmentalPolicyTitleUnique(String title, EnvironmentalPolicy except) {
		for (EnvironmentalPolicy policy : getEnvironmentalPolicies(VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT)) {
			if (!policy.equals(except) && title.equalsIgnoreCase(policy.getTitle()))
				return false;
		}
		return true;
	}

	public boolean isDelegationPolicyTitleUnique(String title, DelegationPolicy except) {
		for (DelegationPolicy policy : getDelegationPolicies(VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT)) {
			if (!policy.equals(except) && title.equalsIgnoreCase(policy.getTitle()))
				return false;
		}
		return true;
	}

	// ---- groups

	public SortedSet<DeliveryGroup> getDeliveryGroups(VersionedModelObjectFilter filter) {
		return versioned(DeliveryGroup.class, filter);
	}

	public DeliveryGroup getDeliveryGroup(String id) {
		return byId(all(DeliveryGroup.class), id);
	}

	/**
	 * The active groups the package is delivered to, by its inclusion mode.
	 */
	public SortedSet<DeliveryGroup> getAssociatedGroupsFor(DeliveryPackage dp) {
		SortedSet<DeliveryGroup> result = new TreeSet<DeliveryGroup>();
		// A null id set acts as empty. Any mode other than EXCLUDE_ITEMS_IN_SET, null included, is
		// treated as include.
		SortedSet<IDValue> ids = dp.getGroupsForInclusionMode() == null ? new TreeSet<IDValue>() : dp.getGroupsForInclusionMode();
		boolean exclude = dp.getGroupsInclusionMode() == GroupsInclusionMode.EXCLUDE_ITEMS_IN_SET;
		for (DeliveryGroup group : getDeliveryGroups(VersionedModelObjectFilter.ACTIVE)) {
			// The comparison with exclude flips the test. With ids {a} and active groups a and b,
			// include mode gives {a} and exclude mode gives {b}. An empty set gives no groups in
			// include mode and every active group in exclude mode.
			if (ids.contains(new IDValue(group.getId())) != exclude)
				result.add(group);
		}
		return result;
	}

	/**
	 * The groups a package may be delivered to: those of its principal for a secondary package,
	 * else every active group.
	 */
	public SortedSet<DeliveryGroup> getAvailableGroupsFor(DeliveryPackage dp) {
		// A secondary package whose principal cannot be found falls back to every active group,
		// like a package that is not secondary.
		DeliveryPackage principal = dp.isSecondaryPackage() ? getPrincipalPackageFor(dp) : null;
		if (principal != null)
			return getAssociatedGroupsFor(principal);
		return getDeliveryGroups(VersionedModelObjectFilter.ACTIVE);
	}

	public SortedSet<DeliveryPackage> getPackagesUsingDeliveryGroup(DeliveryGroup group, VersionedModelObjectFilter filter) {
		SortedSet<DeliveryPackage> result = new TreeSet<DeliveryPackage>();
		for (DeliveryPackage dp : getPackages(filter)) {
			// Associated groups are recomputed for each package, and each time all groups are
			// scanned.
			if (getAssociatedGroupsFor(dp).contains(group))
				result.add(dp);
		}
		return result;
	}

	public boolean isDeliveryGroupNameUnique(String name, DeliveryGroup except) {
		for (DeliveryGroup group : getDeliveryGroups(VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT)) {
			if (!group.equals(except) && name.equalsIgnoreCase(group.getName()))
				return false;
		}
		return true;
	}

	public boolean isDeliveryGroupWebAddressUnique(String webAddress, DeliveryGroup except) {
		for (DeliveryGroup group : getDeliveryGroups(VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT)) {
			// Web addresses are compared ignoring case, so "Team" and "team" collide.
			if (!group.equals(except) && webAddress.equalsIgnoreCase(group.getWebAddress()))
				return false;
		}
		return true;
	}

	/**
	 * A web address is one path segment of letters, digits, '-', '_' and '.'.
	 */
	public boolean isWebAddressValid(String webAddress) {
		// matches() must cover the whole string, so "team-a.v2" passes and "team/a" fails. A null
		// address is invalid.
		return webAddress != null && webAddress.matches("[A-Za-z0-9._-]+"); //$NON-NLS-1$
	}

	public boolean isWebAddressReserved(String webAddress) {
		// The reserved-name check is left to WebAddressReserved.
		return WebAddressReserved.isReserved(webAddress);
	}

	// ---- marketplaces

	public SortedSet<Marketplace> getMarketplaces(VersionedModelObjectFilter filter) {
		return versioned(Marketplace.class, filter);
	}

	public Marketplace getMarketplace(String id) {
		return byId(all(Marketplace.class), id);
	}

	/**
	 * The active packages shown in the marketplace and the marketplaces that include it.
	 */
	public Set<ModelObject> getObjectsUsingMarketplace(Marketplace marketplace) {
		Set<ModelObject> result = new LinkedHashSet<ModelObject>();
		for (DeliveryPackage dp : getPackages(VersionedModelObjectFilter.ACTIVE)) {
			// Only active packages and marketplaces are checked, whatever the caller needs. The
			// LinkedHashSet lists the packages first, then the including marketplaces, in scan
			// order.
			if (dp.getMarketplace() != null && marketplace.getId().equals(dp.getMarketplace().getMarketplaceId()))
				result.add(dp);
		}
		for (Marketplace other : getMarketplaces(VersionedModelObjectFilter.ACTIVE)) {
			// A marketplace counts when its included-marketplace collection contains this
			// marketplace's id.
			if (other.getIncludedMarketplaces() != null && other.getIncludedMarketplaces().contains(marketplace.getId()))
				result.add(other);
		}
		return result;
	}

	public boolean isMarketplaceNameUnique(String name, Marketplace except) {
		for (Marketplace marketplace : getMarketplaces(VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT)) {
			// Names are compared ignoring case. Marketplaces without branding are skipped, and
			// deleted-but-uncommitted ones still count.
			if (!marketplace.equals(except) && marketplace.getBranding() != null && name.equalsIgnoreCase(marketplace.getBranding().getName()))
				return false;
		}
		return true;
	}
}
