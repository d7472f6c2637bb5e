/*
 * Null-safe inequality tests for strings and flag values: two nulls are equal, exactly one null
 * differs, and otherwise equals decides, so null and "" differ.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing.diff;

import com.privavik.pulse.common.delivery.model.FlagValue;

public class DiffService {

	public static boolean areDifferent(String s1, String s2) {
		if (s1 == null) {
			if (s2 == null) {
				return false;
			} else {
				return true;
			}
		} else {
			if (s2 == null) {
				return true;
			}
			return !s1.equals(s2);
		}
	}
	
	public static boolean areDifferent(FlagValue flag1, FlagValue flag2) {
		if (flag1 == null) {
			if (flag2 == null) {
				return false;
			} else {
				return true;
			}
		} else {
			if (flag2 == null) {
				return true;
			}
			return !flag1.equals(flag2);
		}
	}

}
