package com.privavik.pulse.common.delivery.model;

import java.util.Collection;
import java.util.Iterator;

/**
 * Null-safe comparisons: null sorts before any value, two nulls are equal.
 */
public final class CompareUtil {

	private CompareUtil() {
	}

	public static <T extends Comparable<? super T>> int nullSafeCompare(T o1, T o2) {
		if (o1 == o2) {
			return 0;
		}
		if (o1 == null) {
			return -1;
		}
		if (o2 == null) {
			return 1;
		}
		return o1.compareTo(o2);
	}

	/**
	 * Compares element by element in iteration order; a shorter collection that is a prefix of
	 * the other sorts first.
	 */
	public static <T extends Comparable<? super T>> int nullSafeCompare(Collection<T> c1, Collection<T> c2) {
		if (c1 == c2) {
			return 0;
		}
		if (c1 == null) {
			return -1;
		}
		if (c2 == null) {
			return 1;
		}
		Iterator<T> i1 = c1.iterator();
		Iterator<T> i2 = c2.iterator();
		while (i1.hasNext() && i2.hasNext()) {
			int result = nullSafeCompare(i1.next(), i2.next());
			if (result != 0) {
				return result;
			}
		}
		return i1.hasNext() ? 1 : (i2.hasNext() ? -1 : 0);
	}

	public static boolean equalsWithNull(Object o1, Object o2) {
		return o1 == null ? o2 == null : o1.equals(o2);
	}
}
