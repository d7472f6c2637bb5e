package com.privavik.pulse2.client.common.eclipseaccess;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.Collector;

/**
 * Keeps the unit of the highest version it is given, and the ids of all.
 */
public class LatestIUCollector extends Collector<IInstallableUnit> {

	private IInstallableUnit latest;
	private final Set<String> names = new LinkedHashSet<String>();

	@Override
	public boolean accept(IInstallableUnit unit) {
		names.add(unit.getId());
		if (latest == null || unit.getVersion().compareTo(latest.getVersion()) > 0)
			latest = unit;
		return super.accept(unit);
	}

	public IInstallableUnit getLatestIU() {
		return latest;
	}

	public Set<String> getNames() {
		return names;
	}
}
