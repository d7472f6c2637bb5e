package com.privavik.pulse.installer.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class MConfiguration implements Comparable<MConfiguration> {

	private MApplicability applicability;
	private SortedSet<MKeyedValue> values;

	public MApplicability getApplicability() {
		return applicability;
	}

	public void setApplicability(MApplicability applicability) {
		this.applicability = applicability;
	}

	public SortedSet<MKeyedValue> getValues() {
		return values;
	}

	public void setValues(SortedSet<MKeyedValue> values) {
		this.values = values;
	}

	public int compareTo(MConfiguration o) {
		return sortKey().compareTo(o.sortKey());
	}

	@Override
	public String toString() {
		return sortKey();
	}

	String sortKey() {
		return isGlobal() ? "" : "\u0001" + getLocaleString();
	}

	public boolean isGlobal() {
		return applicability != null && applicability.getGlobal() != null;
	}

	/**
	 * The locale as "de" or "de_AT", or null for a configuration without a locale.
	 */
	public String getLocaleString() {
		return applicability == null || applicability.getLocale() == null ? null : applicability.getLocale().getLocaleString();
	}

	public List<MImage> getImages() {
		return valuesOf(MImage.class);
	}

	public List<MImages> getImageSets() {
		return valuesOf(MImages.class);
	}

	private <T extends MKeyedValue> List<T> valuesOf(Class<T> type) {
		List<T> result = new ArrayList<T>();
		if (values != null) {
			for (MKeyedValue value : values) {
				if (type.isInstance(value)) {
					result.add(type.cast(value));
				}
			}
		}
		return result;
	}

	/**
	 * The values without scopes, by key.
	 */
	public Map<String, Set<MKeyedValue>> getAllUnscopedKeyedValues() {
		Map<String, Set<MKeyedValue>> result = new TreeMap<String, Set<MKeyedValue>>();
		if (values != null) {
			for (MKeyedValue value : values) {
				if (value.getScopesArray().length == 0) {
					Set<MKeyedValue> set = result.get(value.getKey());
					if (set == null) {
						set = new HashSet<MKeyedValue>();
						result.put(value.getKey(), set);
					}
					set.add(value);
				}
			}
		}
		return result;
	}

	public void retainKeys(Set<String> keys) {
		if (values != null) {
			for (Iterator<MKeyedValue> it = values.iterator(); it.hasNext();) {
				if (!keys.contains(it.next().getKey())) {
					it.remove();
				}
			}
		}
	}

	/**
	 * Adds the values of the other configuration; a value of the same key and scopes replaces the
	 * one held.
	 */
	void mergeValues(MConfiguration other) {
		if (values == null) {
			values = new TreeSet<MKeyedValue>();
		}
		if (other.values != null) {
			for (MKeyedValue value : other.values) {
				values.remove(value);
				values.add(value);
			}
		}
	}
}
