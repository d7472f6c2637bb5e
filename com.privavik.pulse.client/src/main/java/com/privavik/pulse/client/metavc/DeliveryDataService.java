/*
 * Keeps the console's in-memory model objects in step with the files of the local data area and
 * with the server. Objects are read on first use from the folders in FOLDERS into a map keyed by
 * file path, and linkPacks then joins packages, packs and families by id. Create, revert, remove
 * and LocalContent.persist write, re-read or drop local files. Commit and promote send the changed
 * files to the server by web service and then sync, and the sync hands the server's changed paths
 * to filesReceived. Create, revert, remove, commit, persist and filesReceived each end in
 * outgoingChanged, which tells listeners only what differs from the last snapshots.
 */
package com.privavik.pulse.client.metavc;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.delivery.ws.WebServiceException;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.metavc.model.IOutgoingChangesListener;
import com.privavik.pulse.common.delivery.model.CancellableOutputStream;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IImmutableModelObjectListener;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.IVersionedModelObjectListener;
import com.privavik.pulse.common.delivery.model.IVersionedRoot;
import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.MetaDataPath;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.config.DefaultPolicies;
import com.privavik.pulse.common.delivery.model.config.SystemConfiguration;
import com.privavik.pulse.common.delivery.model.config.SystemWideSettings;
import com.privavik.pulse.common.delivery.model.delegation.PrincipalDeliveryPackages;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliverySupportBundleMetadata;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUsers;
import com.privavik.pulse.common.delivery.model.license.License;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.metavc.History;
import com.privavik.pulse.common.delivery.model.metavc.VCFile;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetrics;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackFamily;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.common.delivery.model.policy.DelegationPolicy;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftware;
import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.IBinaryStreamProvider;
import com.privavik.pulse.common.delivery.ws.metavc.BuildPackageRequest;
import com.privavik.pulse.common.delivery.ws.metavc.BuildPackageResponse;
import com.privavik.pulse.common.delivery.ws.metavc.CommitRequest;
import com.privavik.pulse.common.delivery.ws.metavc.RetrieveFileRequest;
import com.privavik.pulse.common.delivery.ws.metavc.RevertChangesRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * The console's model: the model objects read from the local data area of the {@link DataService}
 * and what is done with them (create, local change, revert, commit, promote, history, versions on
 * the server). Each kind of object has its folder; an object lives in the folder itself (one per
 * kind) or in a sub-folder named by its id, in the file its {@link MetaDataPath} names, else
 * "&lt;XML root element&gt;.xml". The versioned kinds live in the meta area ("metavc/...").
 */
public class DeliveryDataService {

	private static final String PLUGIN_ID = "com.privavik.pulse.client"; //$NON-NLS-1$
	private static final String SYNC_TYPE = "admin.console"; //$NON-NLS-1$
	/**
	 * Kind-to-folder map, kept in insertion order so loading and inbound matching go kind by kind
	 * in this order. A lookup uses the exact class, so a subclass has no folder of its own.
	 * ServerRuntime and SystemWideSettings share "system-config" but stay apart, because their
	 * keys end in different file names.
	 */
	private static final Map<Class<? extends ModelObject>, String> FOLDERS = new LinkedHashMap<Class<? extends ModelObject>, String>();
	static {
		FOLDERS.put(DeliveryPackage.class, "metavc/packages"); //$NON-NLS-1$
		FOLDERS.put(AccessPolicy.class, "metavc/policies/access"); //$NON-NLS-1$
		FOLDERS.put(SecurityPolicy.class, "metavc/policies/security"); //$NON-NLS-1$
		FOLDERS.put(EnvironmentalPolicy.class, "metavc/policies/environmental"); //$NON-NLS-1$
		FOLDERS.put(DelegationPolicy.class, "metavc/policies/delegation"); //$NON-NLS-1$
		FOLDERS.put(DeliveryGroup.class, "metavc/groups"); //$NON-NLS-1$
		FOLDERS.put(Marketplace.class, "metavc/marketplaces"); //$NON-NLS-1$
		FOLDERS.put(ThirdPartyLibrary.class, "metavc/libraries"); //$NON-NLS-1$
		FOLDERS.put(ThirdPartyLibrarySoftware.class, "metavc/library-software"); //$NON-NLS-1$
		FOLDERS.put(SystemConfiguration.class, "metavc/system-configuration"); //$NON-NLS-1$
		FOLDERS.put(DeliverySupportBundleMetadata.class, "metavc/support"); //$NON-NLS-1$
		FOLDERS.put(ServerRuntime.class, "system-config"); //$NON-NLS-1$
		FOLDERS.put(SystemWideSettings.class, "system-config"); //$NON-NLS-1$
		FOLDERS.put(GlobalMetrics.class, "metrics"); //$NON-NLS-1$
		FOLDERS.put(License.class, "licenses"); //$NON-NLS-1$
		FOLDERS.put(SoftwarePack.class, "packs"); //$NON-NLS-1$
		FOLDERS.put(SoftwarePackFamily.class, "families"); //$NON-NLS-1$
		FOLDERS.put(PackagePromotion.class, "promotions"); //$NON-NLS-1$
		FOLDERS.put(PrincipalDeliveryPackages.class, "delegation"); //$NON-NLS-1$
		FOLDERS.put(DeliveryGroupUsers.class, "group-users"); //$NON-NLS-1$
	}

	/**
	 * Set lazily by getInstance under the class lock. The package-private constructor still lets
	 * other code build an instance over another DataService.
	 */
	private static DeliveryDataService instance;

	private final DataService data;
	/** The loaded objects by folder (root) */
	private Map<String, ModelObject> objects;
	private AdminConsoleRoot root;
	/**
	 * Copy-on-write lists, so a listener may add or remove listeners while a notification loop
	 * iterates a snapshot.
	 */
	private final List<IInboundModelObjectsListener> inboundListeners = new CopyOnWriteArrayList<IInboundModelObjectsListener>();
	private final List<IVersionedModelObjectListener<VersionedModelObject>> versionedListeners = new CopyOnWriteArrayList<IVersionedModelObjectListener<VersionedModelObject>>();
	private final List<IImmutableModelObjectListener<ImmutableModelObject>> immutableListeners = new CopyOnWriteArrayList<IImmutableModelObjectListener<ImmutableModelObject>>();
	private final List<IOutgoingChangesListener> outgoingListeners = new CopyOnWriteArrayList<IOutgoingChangesListener>();
	/**
	 * Snapshots from the last outgoingChanged. A new list is compared with them by equality, and
	 * listeners hear only of a difference.
	 */
	private Set<VersionedModelObject> lastOutgoing = Collections.emptySet();
	private Set<VersionedModelObject> lastPromotable = Collections.emptySet();

	DeliveryDataService(DataService data) {
		this.data = data;
	}

	public static synchronized DeliveryDataService getInstance() {
		if (instance == null)
			instance = new DeliveryDataService(DataService.getInstance());
		return instance;
	}

	/**
	 * All objects of the type in the local data area; for AdminConsoleRoot, the one root over them.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> Set<T> get(Class<T> type, IProgressMonitor monitor) throws DeliveryException {
		// The root is built once, on the first request, and the same instance is returned after
		// that. It is not part of the loaded objects.
		if (type == AdminConsoleRoot.class) {
			if (root == null)
				root = new AdminConsoleRoot(this);
			return Collections.singleton((T) root);
		}
		// A fresh set on each call. Any loaded object that is an instance of the type matches, so
		// asking for a supertype gathers every subtype too.
		Set<T> result = new HashSet<T>();
		for (ModelObject object : getModelObjects()) {
			if (type.isInstance(object))
				result.add((T) object);
		}
		return result;
	}

	/**
	 * Every loaded object, read from the local data area on first use.
	 */
	public synchronized Collection<ModelObject> getModelObjects() {
		// First use loads every kind: the kind's folder itself, then each entry in it as a
		// possible sub-folder named by an id.
		if (objects == null) {
			objects = new LinkedHashMap<String, ModelObject>();
			for (Map.Entry<Class<? extends ModelObject>, String> kind : FOLDERS.entrySet()) {
				String folder = kind.getValue();
				load(kind.getKey(), folder);
				// list() gives null when the folder does not exist yet, and then only the
				// folder-level object, if any, is loaded.
				String[] children = new File(data.getBasePath(), folder).list();
				if (children != null) {
					for (String child : children) {
						load(kind.getKey(), folder + "/" + child); //$NON-NLS-1$
					}
				}
			}
			// Runs once every kind is loaded, so packages can find packs that are loaded after
			// them.
			linkPacks();
		}
		// A copy, so callers can iterate it after this method returns and releases the lock.
		return new ArrayList<ModelObject>(objects.values());
	}

	/**
	 * A package read again keeps the pack it was joined with until the objects are joined again.
	 */
	private static void keepPack(ModelObject loaded, ModelObject fresh) {
		// Must run before reload copies the fresh object into the loaded one, so the loaded
		// package keeps its pack reference until linkPacks runs again.
		if (loaded instanceof DeliveryPackage)
			((DeliveryPackage) fresh).setPrimaryPackReference(((DeliveryPackage) loaded).getPrimaryPackReference());
	}

	/**
	 * Joins the loaded objects that refer to each other by id: each delivery package with the pack
	 * it is based on (its primary pack reference, and the pack's packages), and each family with
	 * the loaded packs it lists.
	 */
	private void linkPacks() {
		// First pass: index the loaded packs by id and empty each pack's package set. Every call
		// rebuilds those sets from scratch, so a package that has been dropped or moved does not
		// linger.
		Map<String, SoftwarePack> packs = new HashMap<String, SoftwarePack>();
		for (ModelObject object : objects.values()) {
			if (object instanceof SoftwarePack) {
				packs.put(object.getId(), (SoftwarePack) object);
				((SoftwarePack) object).setPackages(new TreeSet<DeliveryPackage>());
			}
		}
		for (ModelObject object : objects.values()) {
			if (object instanceof DeliveryPackage) {
				DeliveryPackage deliveryPackage = (DeliveryPackage) object;
				// A package whose primary pack id is not loaded, or that has no primary pack, gets
				// a null reference and joins no pack's set.
				SoftwarePack pack = deliveryPackage.getPrimaryPack() == null ? null : packs.get(deliveryPackage.getPrimaryPack().getId());
				deliveryPackage.setPrimaryPackReference(pack);
				if (pack != null)
					pack.getPackages().add(deliveryPackage);
			} else if (object instanceof SoftwarePackFamily && ((SoftwarePackFamily) object).getPacks() != null) {
				SortedSet<SoftwarePack> members = new TreeSet<SoftwarePack>();
				// Family members are swapped for the loaded pack with the same id. Members that
				// are not loaded stay as the family listed them.
				for (SoftwarePack member : ((SoftwarePackFamily) object).getPacks())
					members.add(packs.containsKey(member.getId()) ? packs.get(member.getId()) : member);
				((SoftwarePackFamily) object).setPacks(members);
			}
		}
	}

	/**
	 * Puts nothing in the map when read returns null, so a missing or unreadable file leaves no
	 * entry.
	 */
	private ModelObject load(Class<? extends ModelObject> type, String folder) {
		ModelObject object = read(type, folder);
		if (object != null)
			objects.put(folder + "/" + fileName(type), object); //$NON-NLS-1$
		return object;
	}

	private ModelObject read(Class<? extends ModelObject> type, String folder) {
		File file = new File(data.getBasePath(), folder + "/" + fileName(type)); //$NON-NLS-1$
		// A missing file is the normal case for most candidate sub-folders, so it returns null
		// without logging.
		if (!file.isFile())
			return null;
		try {
			ModelObject object = DeliveryMarshaller.getInstance().unmarshalFromFile(type, file, false);
			// The content provider ties the object to its folder. folderOf and rootOf rely on it
			// later, and they throw for objects that never went through read or create.
			object.init(new LocalContent(folder, type));
			return object;
		} catch (DeliveryException e) {
			// A file that cannot be parsed is logged and skipped. Loading goes on with the rest.
			DeliveryLog.io().log(Level.WARNING, "Could not read " + file, e); //$NON-NLS-1$
			return null;
		}
	}

	/**
	 * A MetaDataPath name wins. Otherwise the type must carry XmlRootElement, and a root element
	 * named "x" gives "x.xml".
	 */
	static String fileName(Class<?> type) {
		MetaDataPath path = type.getAnnotation(MetaDataPath.class);
		if (path != null)
			return path.name();
		return type.getAnnotation(XmlRootElement.class).name() + ".xml"; //$NON-NLS-1$
	}

	private static String folderOf(ModelObject object) {
		return DataService.folderOf(rootOf(object));
	}

	private static IVersionedRoot rootOf(ModelObject object) {
		if (!(object.getContentProvider() instanceof LocalContent))
			throw new IllegalArgumentException(object + " is not held by the local data area"); //$NON-NLS-1$
		return (LocalContent) object.getContentProvider();
	}

	/**
	 * Adds a new versioned object to the local data area; it stays a local change until committed.
	 */
	public void create(VersionedModelObject object) throws DeliveryException {
		// The folder is looked up by the object's exact class. With the id, a package with id
		// "abc" lands in "metavc/packages/abc".
		String folder = FOLDERS.get(object.getClass());
		if (folder == null || object.getId() == null)
			throw new DeliveryDataException("Cannot store " + object); //$NON-NLS-1$
		folder += "/" + object.getId(); //$NON-NLS-1$
		synchronized (this) {
			// Loads everything first, so the duplicate check below also sees objects already on
			// disk.
			getModelObjects();
			String key = folder + "/" + fileName(object.getClass()); //$NON-NLS-1$
			if (objects.containsKey(key))
				throw new DeliveryDataException(object + " exists already"); //$NON-NLS-1$
			// Must come before write, because write finds the folder through the content provider
			// set here.
			object.init(new LocalContent(folder, object.getClass()));
			write(object);
			objects.put(key, object);
			linkPacks();
		}
		// Listeners run after the lock is released, once the object is both written and in the
		// map.
		for (IVersionedModelObjectListener<VersionedModelObject> listener : versionedListeners)
			listener.modelAdded(object);
		// Passes the object, so the promotable list is not recomputed for a new local object.
		outgoingChanged(object);
	}

	private void write(VersionedModelObject object) throws DeliveryException {
		File file = new File(data.getBasePath(), folderOf(object) + "/" + fileName(object.getClass())); //$NON-NLS-1$
		// Creates the object's folder on first write. Any existing file is overwritten by the
		// marshaller.
		file.getParentFile().mkdirs();
		DeliveryMarshaller.getInstance().marshalToFile(object, file);
	}

	/**
	 * The locally changed versioned objects, to be committed.
	 */
	public SortedSet<VersionedModelObject> getOutgoingChanges() {
		SortedSet<VersionedModelObject> result = new TreeSet<VersionedModelObject>();
		for (ModelObject object : getModelObjects()) {
			// An object counts as outgoing when its folder has at least one locally changed file,
			// including a deleted one.
			if (object instanceof VersionedModelObject && !data.getLocallyChangedFiles(folderOf(object)).isEmpty())
				result.add((VersionedModelObject) object);
		}
		return result;
	}

	/**
	 * The active objects whose latest committed version is not promoted.
	 */
	public SortedSet<VersionedModelObject> getPromoteList() {
		SortedSet<VersionedModelObject> result = new TreeSet<VersionedModelObject>();
		for (ModelObject object : getModelObjects()) {
			// Objects marked deleted are never offered for promotion, whatever their history.
			if (object instanceof VersionedModelObject && !((VersionedModelObject) object).isDeleted()) {
				History history = getVersionHistoryFor((VersionedModelObject) object);
				// No history, which means never committed or unreadable, or a history without
				// commits, keeps the object off the list.
				if (history != null && history.getLatestCommit() != null && !history.getLatestCommit().isPromotedVersion())
					result.add((VersionedModelObject) object);
			}
		}
		return result;
	}

	private void outgoingChanged(VersionedModelObject changed) {
		SortedSet<VersionedModelObject> outgoing;
		boolean sameList;
		SortedSet<VersionedModelObject> promotable;
		boolean samePromotable;
		// The data area's lock, not this one: a sync holds it while it takes this one to hand over
		// its files, so taking the two the other way round could deadlock.
		synchronized (data) {
			outgoing = getOutgoingChanges();
			sameList = outgoing.equals(lastOutgoing);
			lastOutgoing = outgoing;
			// The promotable list is only recomputed when no single object is named. A local edit
			// cannot change committed versions, so it leaves the last snapshot and skips the
			// history reads.
			promotable = changed == null ? getPromoteList() : null;
			samePromotable = promotable == null || promotable.equals(lastPromotable);
			if (promotable != null)
				lastPromotable = promotable;
		}
		for (IOutgoingChangesListener listener : outgoingListeners) {
			// With an object named and the list unchanged, listeners hear the object changed
			// again. With changed null and an unchanged list, they hear nothing about outgoing
			// changes.
			if (sameList && changed != null)
				listener.outgoingObjectUpdatedAgain(changed);
			else if (!sameList)
				listener.outgoingObjectsListChanged(Collections.<VersionedModelObject> unmodifiableSet(outgoing));
			if (!samePromotable)
				listener.promotableObjectsListChanged(Collections.<VersionedModelObject> unmodifiableSet(promotable));
		}
	}

	/**
	 * Puts back the last state received from the server of every file of the object.
	 */
	public void revertLocallyChangedFiles(VersionedModelObject object, IProgressMonitor monitor) throws DeliveryException {
		String folder = folderOf(object);
		// Puts back the server state of every file in the folder. A file that never reached the
		// server is gone afterwards.
		data.revertLocallyChangedFiles(folder);
		ModelObject reverted = read(object.getClass(), folder);
		// Nothing left to read means the object existed only locally, so it is dropped from the
		// model instead.
		if (reverted == null) {
			removeVersionedModel(object, monitor);
			return;
		}
		keepPack(object, reverted);
		// Reloads in place, so pages that hold this instance see the reverted values.
		object.reload((VersionedModelObject) reverted);
		synchronized (this) {
			linkPacks();
		}
		for (IVersionedModelObjectListener<VersionedModelObject> listener : versionedListeners)
			listener.modelUpdated(object);
		outgoingChanged(null);
	}

	/**
	 * Drops an object that exists only locally, with its files.
	 */
	public void removeVersionedModel(VersionedModelObject object, IProgressMonitor monitor) throws DeliveryException {
		String folder = folderOf(object);
		// Drops the object's local-only files before its map entry is removed, so a later load
		// does not find it again.
		data.revertLocallyChangedFiles(folder);
		synchronized (this) {
			// The key is rebuilt from the folder and type, the same way create and load build it.
			objects.remove(folder + "/" + fileName(object.getClass())); //$NON-NLS-1$
			linkPacks();
		}
		outgoingChanged(null);
	}

	/**
	 * Sends the object's local changes to the server as a new version.
	 */
	public IStatus commit(VersionedModelObject object, String comment, IProgressMonitor monitor) {
		return commit(object, comment, false, false, monitor);
	}

	/**
	 * Commits the object's local changes, if any, and makes the version live.
	 */
	public IStatus promote(VersionedModelObject object, String comment, boolean build, IProgressMonitor monitor) {
		return commit(object, comment, true, build, monitor);
	}

	private IStatus commit(VersionedModelObject object, String comment, boolean promote, boolean build, IProgressMonitor monitor) {
		final String folder = folderOf(object);
		// Gathered before the request is built. The same set is passed to data.committed after
		// success, so only these paths are marked committed.
		final Set<String> changed = data.getLocallyChangedFiles(folder);
		CommitRequest request = new CommitRequest();
		request.setSyncType(SYNC_TYPE);
		request.setCurrentVersion(data.getSyncedVersion());
		request.setDirectoryPath(folder);
		request.setComment(comment);
		request.setOriginatorID(data.getOriginatorID());
		final Set<String> toWrite = new HashSet<String>();
		for (String path : changed) {
			// Each file carries the server version it was based on, which lets the server tell
			// whether the local copy is stale.
			VCFile file = new VCFile(path, data.getServerVersion(path));
			// A changed path whose file still exists is sent as content. One that no longer exists
			// is sent as a removal. For example, a deleted attachment goes into the remove list
			// only.
			if (new File(data.getBasePath(), path).isFile()) {
				request.addFileToWrite(file);
				toWrite.add(path);
			} else {
				request.addFileToRemove(file);
			}
		}
		if (promote) {
			// Promote is a flag on the same commit request. build only has an effect together with
			// promote.
			request.setPromote(new FlagValue());
			if (build)
				request.setBuildOnPromote(new FlagValue());
		}
		request.setStreamProvider(new IBinaryStreamProvider() {
			public Set<String> getStreamNames() {
				// Only files being written are streamed. Each is opened from disk when the client
				// asks for it by name.
				return toWrite;
			}

			public InputStream getStreamByName(String name) throws IOException {
				return new FileInputStream(new File(data.getBasePath(), name));
			}
		});
		try {
			BinaryWebServiceResponse response = DeliveryWebServiceClient.getInstance().invoke(request);
			// A server error is returned as it is. Nothing is marked committed and no listener is
			// told.
			if (response.getStatus() != null && response.getStatus().getSeverity() == IStatus.ERROR)
				return response.getStatus();
			data.committed(changed);
			// The sync pulls the new server version, which reaches this class through
			// filesReceived.
			data.sync(monitor, null);
		} catch (DeliveryException | IOException e) {
			// Failures from the web service or from streaming files become an ERROR status rather
			// than an exception.
			return new Status(IStatus.ERROR, PLUGIN_ID, "Could not commit " + object + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		for (IVersionedModelObjectListener<VersionedModelObject> listener : versionedListeners) {
			if (promote)
				listener.modelPromoted(object);
			else
				listener.modelCommitted(object);
		}
		// Recomputes both lists, because a commit or promote changes the outgoing list and the
		// versions open to promotion.
		outgoingChanged(null);
		return Status.OK_STATUS;
	}

	/**
	 * Makes the given version of the object the latest one on the server, then syncs.
	 */
	public void revertVersionFromServer(VersionedModelObject object, String version, IProgressMonitor monitor) throws DeliveryException {
		String folder = folderOf(object);
		RevertChangesRequest request = new RevertChangesRequest();
		request.setVersion(version);
		request.setVersionPath(folder);
		SortedSet<VCFile> files = new TreeSet<VCFile>();
		// Only the object's main file is named, at the requested version.
		files.add(new VCFile(folder + "/" + fileName(object.getClass()), version)); //$NON-NLS-1$
		request.setFiles(files);
		BinaryWebServiceResponse response = DeliveryWebServiceClient.getInstance().invoke(request);
		if (response.getStatus() != null && response.getStatus().getSeverity() == IStatus.ERROR)
			throw new WebServiceException(response.getStatus().getMessage());
		// Runs only after the server accepted the revert. The reverted content then arrives
		// through the sync.
		data.sync(monitor, null);
	}

	/**
	 * Asks the server to build the package's installers; a failure is logged.
	 */
	public void buildPackage(DeliveryPackage deliveryPackage, IProgressMonitor monitor) {
		BuildPackageRequest request = new BuildPackageRequest();
		request.setGuid(deliveryPackage.getId());
		try {
			BuildPackageResponse response = DeliveryWebServiceClient.getInstance().invoke(request);
			// An error status is turned into an exception, so it takes the same logging path as a
			// failed call.
			if (response.getStatus() != null && response.getStatus().getSeverity() == IStatus.ERROR)
				throw new WebServiceException(response.getStatus().getMessage());
			// Tells the build monitor only after the server has accepted the request.
			PackageBuildMonitorService.getInstance().queued(deliveryPackage.getId());
		} catch (DeliveryException e) {
			DeliveryLog.io().log(Level.WARNING, "Could not build " + deliveryPackage, e); //$NON-NLS-1$
		}
	}

	/**
	 * The commits of the object; null before its first commit.
	 */
	public History getVersionHistoryFor(VersionedModelObject object) {
		// The history file belongs to the object's versioned root. An unreadable file is also
		// treated as no history.
		File file = data.getHistoryFile(rootOf(object));
		if (!file.isFile())
			return null;
		try {
			return DeliveryMarshaller.getInstance().unmarshalFromFile(History.class, file, false);
		} catch (DeliveryException e) {
			return null;
		}
	}

	/**
	 * The object as the server holds it now.
	 */
	public VersionedModelObject getLatestFromServer(VersionedModelObject object) throws DeliveryException, FileNotFoundException {
		// Checked first, so an object that is only local fails with NotCommitedException instead
		// of a server round trip.
		if (!data.isOnServer(folderOf(object)))
			throw new NotCommitedException(object + " was never committed"); //$NON-NLS-1$
		return retrieve(object, null, true);
	}

	/**
	 * The object at the given version on the server.
	 */
	public VersionedModelObject getVersionedFromServer(VersionedModelObject object, String version) throws DeliveryException, FileNotFoundException {
		return retrieve(object, version, false);
	}

	/**
	 * A null version together with latest true asks for the current server copy. A version with
	 * latest false asks for that one version.
	 */
	private VersionedModelObject retrieve(VersionedModelObject object, String version, boolean latest) throws DeliveryException, FileNotFoundException {
		RetrieveFileRequest request = new RetrieveFileRequest();
		request.setVersionedRootPath(folderOf(object));
		request.setFilePath(fileName(object.getClass()));
		request.setVersion(version);
		request.setLatestFromServer(latest);
		BinaryWebServiceResponse response = DeliveryWebServiceClient.getInstance().invoke(request);
		// No stream means the file does not exist at that version. The message holds the folder,
		// the version if one was given, and the server's status message if any.
		if (response.getStream() == null)
			throw new FileNotFoundException(folderOf(object) + " " + (version == null ? "" : version) //$NON-NLS-1$ //$NON-NLS-2$
					+ (response.getStatus() == null ? "" : ": " + response.getStatus().getMessage())); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			return DeliveryMarshaller.getInstance().unmarshalFromInputStream(object.getClass(), response.getStream(), false);
		} finally {
			try {
				// Closed in all cases once unmarshalling ends. A failure to close is ignored
				// because the content has been read by then.
				response.getStream().close();
			} catch (IOException e) {
				// read already
			}
		}
	}

	/**
	 * True when the configuration is no longer on the server (remote is null) while it is here.
	 */
	public boolean checkIsNull(SystemConfiguration local, SystemConfiguration remote) {
		return local != null && remote == null;
	}

	/**
	 * The id of a default policy that the configuration names and that is deleted or no longer
	 * present; null when the configuration can be reverted.
	 */
	public String canRevert(SystemConfiguration configuration) {
		DefaultPolicies policies = configuration.getDefaultPolicies();
		if (policies == null)
			return null;
		// Each row pairs a policy class with the id the configuration names. Rows are checked in
		// this order, so the first missing policy wins.
		Object[][] checks = { { AccessPolicy.class, policies.getAccessPolicy() }, { EnvironmentalPolicy.class, policies.getEnvironmentalPolicy() },
				{ SecurityPolicy.class, policies.getSecurityPolicy() }, { DelegationPolicy.class, policies.getDelegationPolicy() } };
		for (Object[] check : checks) {
			IDValue id = (IDValue) check[1];
			// An unset policy cannot block a revert.
			if (id == null || id.getId() == null)
				continue;
			boolean found = false;
			for (ModelObject object : getModelObjects()) {
				// Needs a loaded object of that class with the same id that is not marked deleted.
				// For example, access policy "p1" present but deleted makes this return "p1".
				if (((Class<?>) check[0]).isInstance(object) && id.getId().equals(object.getId()) && !((VersionedModelObject) object).isDeleted())
					found = true;
			}
			if (!found)
				return id.getId();
		}
		return null;
	}

	/**
	 * A new temporary file or folder in the data area's work folder.
	 */
	public File createTempFile(String prefix, String suffix, boolean directory) throws IOException {
		// Kept under the data area's base path at "work/tmp". mkdirs lets the first call create
		// the folder.
		File work = new File(data.getBasePath(), "work/tmp"); //$NON-NLS-1$
		work.mkdirs();
		if (directory)
			return Files.createTempDirectory(work.toPath(), prefix).toFile();
		return File.createTempFile(prefix, suffix, work);
	}

	/**
	 * Called by the sync with the files (relative to the base path) that the server changed:
	 * reloads their objects and tells the listeners.
	 */
	void filesReceived(Set<String> paths, IProgressMonitor monitor) {
		Set<ModelObject> added = new HashSet<ModelObject>();
		Set<ModelObject> updated = new HashSet<ModelObject>();
		synchronized (this) {
			// With nothing loaded yet there is nothing to update. The first getModelObjects call
			// reads the new files anyway.
			if (objects == null)
				return;
			for (Map.Entry<Class<? extends ModelObject>, String> kind : FOLDERS.entrySet()) {
				Set<String> folders = new HashSet<String>();
				for (String path : paths) {
					String prefix = kind.getValue() + "/"; //$NON-NLS-1$
					if (!path.startsWith(prefix))
						continue;
					String rest = path.substring(prefix.length());
					// Turns a path into the object folder it belongs to.
					// "metavc/packages/abc/x.xml" gives "metavc/packages/abc", while
					// "licenses/l.xml", with no sub-folder, gives "licenses".
					folders.add(rest.indexOf('/') < 0 ? kind.getValue() : prefix + rest.substring(0, rest.indexOf('/')));
				}
				for (String folder : folders) {
					// Several paths in one folder collapse to one key, so each object is read only
					// once per call.
					String key = folder + "/" + fileName(kind.getKey()); //$NON-NLS-1$
					ModelObject old = objects.get(key);
					ModelObject fresh = read(kind.getKey(), folder);
					if (fresh == null) {
						// A file that is gone removes the object. The old instance is reported as
						// updated, not removed.
						if (objects.remove(key) != null)
							updated.add(old);
					} else if (old instanceof VersionedModelObject) {
						// Versioned objects are reloaded in place rather than replaced, so
						// existing references and pack links stay valid until linkPacks rebuilds
						// them.
						keepPack(old, fresh);
						((VersionedModelObject) old).reload((VersionedModelObject) fresh);
						updated.add(old);
					} else if (old instanceof ImmutableModelObject) {
						// the pages listen to the object they hold
						((ImmutableModelObject) old).reload((ImmutableModelObject) fresh);
						updated.add(old);
					} else {
						// Other kinds are replaced by the fresh instance. They are reported as
						// added if the key is new, else as updated.
						objects.put(key, fresh);
						(old == null ? added : updated).add(fresh);
					}
				}
			}
			// Relinks once after all kinds are handled, so new packages and packs find each other.
			linkPacks();
		}
		// Listeners run after the lock is released. Versioned and immutable objects get their own
		// listener calls before the general inbound call.
		for (ModelObject object : updated) {
			if (object instanceof VersionedModelObject)
				for (IVersionedModelObjectListener<VersionedModelObject> listener : versionedListeners)
					listener.modelReceivedInboundChanges((VersionedModelObject) object);
			if (object instanceof ImmutableModelObject) {
				((ImmutableModelObject) object).receivedInboundChanges();
				for (IImmutableModelObjectListener<ImmutableModelObject> listener : immutableListeners)
					listener.modelReceivedInboundChanges((ImmutableModelObject) object);
			}
		}
		for (IInboundModelObjectsListener listener : inboundListeners)
			listener.receivedInboundModelChanges(added, updated);
		// Passes null, because inbound changes can alter both the outgoing list and the versions
		// open to promotion.
		outgoingChanged(null);
	}

	public void addInboundModelObjectsListener(IInboundModelObjectsListener listener) {
		inboundListeners.add(listener);
	}

	public void removeInboundModelObjectsListener(IInboundModelObjectsListener listener) {
		inboundListeners.remove(listener);
	}

	@SuppressWarnings("unchecked")
	public void addVersionedModelObjectListener(IVersionedModelObjectListener<? extends VersionedModelObject> listener) {
		// The unchecked cast lets listeners of any versioned subtype share one list. Each one
		// still receives every versioned object.
		versionedListeners.add((IVersionedModelObjectListener<VersionedModelObject>) listener);
	}

	public void removeVersionedModelObjectListener(IVersionedModelObjectListener<? extends VersionedModelObject> listener) {
		versionedListeners.remove(listener);
	}

	@SuppressWarnings("unchecked")
	public void addImmutableModelObjectListener(IImmutableModelObjectListener<? extends ImmutableModelObject> listener) {
		immutableListeners.add((IImmutableModelObjectListener<ImmutableModelObject>) listener);
	}

	public void removeImmutableModelObjectListener(IImmutableModelObjectListener<? extends ImmutableModelObject> listener) {
		immutableListeners.remove(listener);
	}

	public void addOutgoingChangesListener(IOutgoingChangesListener listener) {
		outgoingListeners.add(listener);
	}

	public void removeOutgoingChangesListener(IOutgoingChangesListener listener) {
		outgoingListeners.remove(listener);
	}

	/**
	 * The folder of one object in the local data area: its versioned root and content provider.
	 */
	private class LocalContent implements IVersionedContentProvider, IVersionedRoot {

		/**
		 * The object's folder relative to the base path. It serves both as the versioned root path
		 * and as the base for child paths.
		 */
		private final String folder;
		/**
		 * Used to name the object's main file when asking for its server version.
		 */
		private final Class<?> type;

		LocalContent(String folder, Class<?> type) {
			this.folder = folder;
			this.type = type;
		}

		public IPath getPathInMetaVC() {
			return new Path(folder);
		}

		public IVersionedRoot getRoot() {
			return this;
		}

		public boolean isLocalOnly() {
			// An object is local-only until the data area knows its folder on the server.
			return !data.isOnServer(folder);
		}

		public String getVCVersion() {
			// The server version of the object's main file stands for the whole object.
			return data.getServerVersion(folder + "/" + fileName(type)); //$NON-NLS-1$
		}

		public InputStream getStream(String path) throws IOException {
			return new FileInputStream(getFileFor(path));
		}

		public File getFileFor(String path) {
			// The path is taken relative to the object's folder, so "a/b.bin" maps to
			// "<base>/<folder>/a/b.bin".
			return new File(data.getBasePath(), folder + "/" + path); //$NON-NLS-1$
		}

		public String[] getAllChildPaths() {
			return data.listFiles(folder);
		}

		public CancellableOutputStream getOutputStream(String path) throws IOException {
			// Writes go through the data area, which receives this root together with the relative
			// path.
			return data.getOutputStreamToLocalFile(this, new org.eclipse.core.runtime.Path(path));
		}

		public void persist(VersionedModelObject modelObject) {
			try {
				// A write failure becomes an unchecked exception, because persist does not declare
				// DeliveryException. Listeners are then not told.
				write(modelObject);
			} catch (DeliveryException e) {
				throw new IllegalStateException("Could not store " + modelObject, e); //$NON-NLS-1$
			}
			for (IVersionedModelObjectListener<VersionedModelObject> listener : versionedListeners)
				listener.modelUpdated(modelObject);
			// Passes the object, so listeners hear it changed again when it was already outgoing,
			// and the promotable list stays as it was.
			outgoingChanged(modelObject);
		}
	}
}
