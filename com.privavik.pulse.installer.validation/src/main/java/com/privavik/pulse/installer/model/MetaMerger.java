package com.privavik.pulse.installer.model;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Merging of the sorted parts that definitions, includes and instances share.
 */
final class MetaMerger {

	private MetaMerger() {
	}

	/**
	 * The target with the items of source added; an item equal to one held replaces it.
	 */
	static <T> SortedSet<T> replace(SortedSet<T> target, SortedSet<T> source) {
		if (source == null) {
			return target;
		}
		SortedSet<T> result = target != null ? target : new TreeSet<T>();
		for (T item : source) {
			result.remove(item);
			result.add(item);
		}
		return result;
	}

	/**
	 * The target with the configurations of source added; the values of a configuration for the
	 * same locale are merged value by value.
	 */
	static SortedSet<MConfiguration> mergeConfiguration(SortedSet<MConfiguration> target, SortedSet<MConfiguration> source) {
		if (source == null) {
			return target;
		}
		SortedSet<MConfiguration> result = target != null ? target : new TreeSet<MConfiguration>();
		for (MConfiguration c : source) {
			SortedSet<MConfiguration> tail = result.tailSet(c);
			if (!tail.isEmpty() && tail.first().compareTo(c) == 0) {
				tail.first().mergeValues(c);
			} else {
				MConfiguration copy = new MConfiguration();
				copy.setApplicability(c.getApplicability());
				copy.mergeValues(c);
				result.add(copy);
			}
		}
		return result;
	}

	static MSequence find(SortedSet<MSequence> sequences, String id) {
		if (sequences != null) {
			for (MSequence sequence : sequences) {
				if (id.equals(sequence.getId())) {
					return sequence;
				}
			}
		}
		return null;
	}
}
