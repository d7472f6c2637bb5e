package com.privavik.pulse2.client.common.p2;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Collector that keeps only installable units and skips everything else.
 */
public class IUCollector extends TypedCollector<IInstallableUnit> {

	/**
	 * Always returns true, so collection continues past objects that are not IUs.
	 */
	@Override
	public boolean accept(Object obj) {
		if (obj instanceof IInstallableUnit) {
			getCollection().add(obj);
		}
		return true;
	}

}
