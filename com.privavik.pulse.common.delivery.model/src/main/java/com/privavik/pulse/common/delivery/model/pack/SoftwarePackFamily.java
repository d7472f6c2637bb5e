/*
 * Groups software packs in a sorted set read from XML. It works out the family's delivery packages
 * on each call by merging those of every pack, rather than storing them. Listener registration
 * fans out the same way: from the family to each pack, then from each pack to each of its
 * packages. A listener therefore reaches the packages present at the time of the call, and
 * packages added afterwards are not covered.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.IVersionedModelObjectListener;
import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A family of software packs (e.g. the editions of one product). Ordered by id.
 */
@XmlRootElement(name = "software-pack-family")
public class SoftwarePackFamily extends ImmutableModelObject implements Comparable<SoftwarePackFamily> {

	private SortedSet<SoftwarePack> packs;

	@XmlElement(name = "pack")
	public SortedSet<SoftwarePack> getPacks() {
		return packs;
	}

	public void setPacks(SortedSet<SoftwarePack> packs) {
		this.packs = packs;
	}

	/**
	 * The delivery packages based on any pack of the family.
	 */
	@XmlTransient
	public SortedSet<DeliveryPackage> getPackages() {
		// The result is a new TreeSet on every call, so changes to it don't reach the packs. A
		// package held by two packs appears once, because the set drops entries that compare
		// equal.
		SortedSet<DeliveryPackage> result = new TreeSet<DeliveryPackage>();
		if (packs != null) {
			for (SoftwarePack pack : packs) {
				result.addAll(pack.getPackages());
			}
		}
		return result;
	}

	public void addVersionedModelObjectListener(IVersionedModelObjectListener<? extends VersionedModelObject> listener) {
		// A family read without any pack elements leaves packs null, so each loop checks for that
		// first.
		if (packs != null) {
			for (SoftwarePack pack : packs) {
				pack.addVersionedModelObjectListener(listener);
			}
		}
	}

	public void removeVersionedModelObjectListener(IVersionedModelObjectListener<? extends VersionedModelObject> listener) {
		if (packs != null) {
			for (SoftwarePack pack : packs) {
				pack.removeVersionedModelObjectListener(listener);
			}
		}
	}

	@Override
	public int compareTo(SoftwarePackFamily o) {
		return CompareUtil.nullSafeCompare(getId(), o.getId());
	}
}
