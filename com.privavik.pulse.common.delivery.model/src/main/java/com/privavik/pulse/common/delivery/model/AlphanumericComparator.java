/*
 * Walks both strings in step, comparing digit runs as whole numbers and other characters one at a
 * time; a null string sorts before any other.
 */
package com.privavik.pulse.common.delivery.model;

import java.util.Comparator;

/**
 * Orders text the way people read it: runs of digits compare by their numeric value, so "pack2"
 * comes before "pack10". Other objects compare by their toString().
 */
public class AlphanumericComparator implements Comparator<Object> {

	@Override
	public int compare(Object o1, Object o2) {
		return compareAlphanum(o1 == null ? null : o1.toString(), o2 == null ? null : o2.toString());
	}

	public static int compareAlphanum(String s1, String s2) {
		if (s1 == null || s2 == null) {
			return s1 == s2 ? 0 : (s1 == null ? -1 : 1);
		}
		int i1 = 0;
		int i2 = 0;
		while (i1 < s1.length() && i2 < s2.length()) {
			char c1 = s1.charAt(i1);
			char c2 = s2.charAt(i2);
			if (Character.isDigit(c1) && Character.isDigit(c2)) {
				int end1 = digitsEnd(s1, i1);
				int end2 = digitsEnd(s2, i2);
				String n1 = stripZeros(s1.substring(i1, end1));
				String n2 = stripZeros(s2.substring(i2, end2));
				// With leading zeros gone, a longer run is the bigger number: "pack2" against
				// "pack10" compares run lengths 1 and 2 and returns -1, while runs of equal length
				// compare as text.
				int result = n1.length() != n2.length() ? n1.length() - n2.length() : n1.compareTo(n2);
				if (result != 0) {
					return result;
				}
				i1 = end1;
				i2 = end2;
			} else {
				if (c1 != c2) {
					// Character codes decide, so the order is case-sensitive and "B" sorts before
					// "a".
					return c1 - c2;
				}
				i1++;
				i2++;
			}
		}
		// When one string runs out, the one with more left sorts later; "a007" and "a7" end
		// together and compare equal.
		return (s1.length() - i1) - (s2.length() - i2);
	}

	private static int digitsEnd(String s, int start) {
		int end = start;
		while (end < s.length() && Character.isDigit(s.charAt(end))) {
			end++;
		}
		return end;
	}

	private static String stripZeros(String digits) {
		int i = 0;
		// Stops one short of the end, so an all-zero run such as "000" keeps "0".
		while (i < digits.length() - 1 && digits.charAt(i) == '0') {
			i++;
		}
		return digits.substring(i);
	}
}
