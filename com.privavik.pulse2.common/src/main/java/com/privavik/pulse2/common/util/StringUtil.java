/*
 * Null-tolerant string checks: emptiness treats null as empty, and equality treats two nulls as
 * equal.
 */
package com.privavik.pulse2.common.util;

public class StringUtil {

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Null-safe equality.
	 */
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
