package com.privavik.pulse.tools.delivery.admin.pages.outgoing;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.NotCommitedException;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.common.delivery.model.metavc.History;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.tools.delivery.admin.pages.dashboard.DashboardKeys;
import com.privavik.pulse.tools.delivery.admin.pages.outgoing.diff.VersionedModelObjectChanges;
import com.privavik.pulse.tools.delivery.admin.pages.outgoing.diff.VersionedModelObjectDiffCalculator;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;

/*
 * This class represents the changes (diff) in a {@link VersionedModelObject}'s local model and
 * the diff between the server model and the local model
 */
public class VersionedChange {

	/**
	 * Defines different algorithms to calculate the changes of a local {@link VersionedModelObject}
	 */
	public static enum DiffCalculationAlgorithm {

		/**
		 * Calculates changes between the local model and the latest version on the server
		 */
		LOCAL_CHANGE,

		/**
		 * Calculates changes between the local model and the last promoted version of this model on the server
		 */
		PENDING_PROMOTION
	}

	/**
	 * Computed lazily on the first getChanges call and cached until clearChanges.
	 */
	private Set<VersionedModelObjectChanges> changes;
	private VersionedModelObject modelObject;
	private final DiffCalculationAlgorithm algorithm;

	/**
	 * Constructs this VersionedChange object for the given <code>modelObject</code>. This constructor
	 * calculates the changes between the latest version on the server and the local object's
	 * model.
	 * 
	 * @param modelObject
	 */
	public VersionedChange(VersionedModelObject modelObject) {
		this(modelObject, DiffCalculationAlgorithm.LOCAL_CHANGE);
	}

	public VersionedChange(VersionedModelObject modelObject, DiffCalculationAlgorithm algorithm) {
		this.modelObject = modelObject;
		this.algorithm = algorithm;
	}

	/**
	 * Constructs this VersionedChange object only with the given <code>modelObject</code> and its
	 * <code>changes</code>. No (diff) calculation is done with this constructor.
	 * 
	 * @param modelObject
	 * @param changes
	 */
	public VersionedChange(DeliveryPackage modelObject, Set<VersionedModelObjectChanges> changes) {
		this.modelObject = modelObject;
		this.changes = changes;
		// A null algorithm means getChanges never computes anything and returns exactly the set
		// supplied here.
		algorithm = null;
	}

	/**
	 * @return A {@link Set} of {@link VersionedModelObjectChanges}
	 */
	public Set<VersionedModelObjectChanges> getChanges() {
		// The diff is computed only once per clear. Later calls return the cached set.
		if (changes == null && algorithm != null) {
			switch (algorithm) {

			case LOCAL_CHANGE:
				VersionedModelObject serverTree = null;
				try {
					// A NotCommitedException leaves serverTree null, so the whole local object is
					// diffed as if it were a first release. Any other failure is reported and
					// leaves changes unset.
					serverTree = DeliveryDataService.getInstance().getLatestFromServer(modelObject);					
				} catch (NotCommitedException e) {
					// the model hasn't been committed, so this is the first release
					// serverTree is already null to designate the version on the
					// working tree is the first version
					
				} catch (Exception e) {
					// unexpected, report
					DeliveryErrorService.getDefault().handle(IStatus.ERROR, 0,
						"Can't get the file from the server", e); //$NON-NLS-1$
					return null;
				}
				changes = VersionedModelObjectDiffCalculator.getInstance().getDiffs(modelObject, serverTree);
				break;
			case PENDING_PROMOTION:
				VersionedModelObject promotedVersion = null;
				// get version history
				History versionHistory = DeliveryDataService.getInstance().getVersionHistoryFor(modelObject);
				// The TreeSet orders commits by Commit's natural ordering, and last() is taken as
				// the latest. An empty history leaves latestCommit null.
				SortedSet<Commit> commits = new TreeSet<Commit>(versionHistory.getVersions());
				Commit latestCommit = commits.isEmpty() ? null : commits.last();
				// get the last promotedVersion in the version history
				Commit tmpCommit, latestPromotedCommit = null;
				if (commits != null)
					while (!commits.isEmpty()) {
						tmpCommit = commits.last();
						commits.remove(tmpCommit);
						if (tmpCommit.isPromotedVersion()) {
							latestPromotedCommit = tmpCommit;
							break;
						}
					}				
				// With no promoted commit, promotedVersion stays null, and the local object is
				// diffed against nothing.
				if (latestPromotedCommit != null) {
					try {
						promotedVersion = DeliveryDataService.getInstance().getVersionedFromServer(modelObject, latestPromotedCommit.getVersion());
						// Returning null here leaves changes unset, so callers get null and the
						// next call tries again.
						if (promotedVersion == null) {
							return null;
						}
					} catch (Exception e) {
						// unexpected, report
						DeliveryErrorService.getDefault().handle(IStatus.ERROR, 0,
								"Can't get the file from the server", e); //$NON-NLS-1$
						return null;
					}
				}

				changes = VersionedModelObjectDiffCalculator.getInstance()
						.getDiffs(modelObject, promotedVersion);
				// When a commit exists, adds an extra entry carrying the latest commit's user and
				// comment to the set returned by the diff calculator.
				if (latestCommit != null)
				changes.add(new VersionedModelObjectChanges(
						DashboardKeys.JUMPSTART_COMMIT, TextKey.resolve("Last update by " + latestCommit.getUserId()), //$NON-NLS-1$
						TextKey.resolve(latestCommit.getComment())));
				break;
			}
		}
		return changes;
	}
	
	public VersionedModelObject getModelObject() {
		return modelObject;
	}

	/**
	 * Equality depends only on the model object, so local and promotion changes for the same
	 * object compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof VersionedChange)) {
			return false;
		}
		VersionedChange change = (VersionedChange) obj;
		return modelObject.equals(change.modelObject);
	}

	@Override
	public int hashCode() {
		// Consistent with equals, because it uses only the model object's hash.
		return 5 + modelObject.hashCode();
	}

	/**
	 * The next getChanges recomputes the diff. For an instance built with fixed changes and no
	 * algorithm, it then returns null.
	 */
	public void clearChanges() {
		this.changes = null;
	}
}
