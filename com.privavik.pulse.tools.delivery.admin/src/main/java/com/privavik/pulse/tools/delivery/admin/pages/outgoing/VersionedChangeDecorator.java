package com.privavik.pulse.tools.delivery.admin.pages.outgoing;

import com.privavik.pulse.common.delivery.model.IModelDecorator;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;

/**
 * Adds a {@link VersionedChange} property to an object that extends from {@link VersionedModelObject}s.
 */
public class VersionedChangeDecorator implements IModelDecorator {

	private VersionedModelObject object;
	private VersionedChange versionedChange;
	private VersionedChange promotionChange;

	@Override
	public void initialize(ModelObject object, Object context) {
		// Only versioned objects can carry change data. Anything else is rejected at
		// initialization.
		if (!(object instanceof VersionedModelObject)) {
			throw new IllegalArgumentException("object must be a subclass of VersionedModelObject"); //$NON-NLS-1$
		}
		this.object = (VersionedModelObject) object;
	}

	/**
	 * @return Gets the local changes of this {@link VersionedModelObject}
	 */
	public VersionedChange getLocalChange() {
		// The wrapper is created once and reused, while its diff is computed lazily by
		// VersionedChange itself.
		if (versionedChange == null) {
			versionedChange = new VersionedChange(object, VersionedChange.DiffCalculationAlgorithm.LOCAL_CHANGE);
		}
		return versionedChange;
	}

	/**
	 * @return Gets the promotion changes of this {@link VersionedModelObject}
	 */
	public VersionedChange getPromotionChange() {
		if (promotionChange == null) {
			promotionChange = new VersionedChange(object, VersionedChange.DiffCalculationAlgorithm.PENDING_PROMOTION);
		}
		return promotionChange;
	}

	/**
	 * Clears all the changes
	 */
	public void clearChanges() {
		// The VersionedChange instances are kept; only their cached diffs are dropped, so holders
		// of those instances see fresh data.
		if (versionedChange != null) {
			versionedChange.clearChanges();
		}
		if (promotionChange != null) {
			promotionChange.clearChanges();
		}
	}

	/**
	 * A reloaded model makes the cached diffs stale.
	 */
	@Override
	public void modelReloaded() {
		clearChanges();
	}
}
