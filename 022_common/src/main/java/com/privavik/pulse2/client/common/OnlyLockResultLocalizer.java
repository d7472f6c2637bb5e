package com.privavik.pulse2.client.common;

import java.text.MessageFormat;

import com.privavik.pulse.compatibility.OnlyLockResult;

public class OnlyLockResultLocalizer {

	public static String localize(OnlyLockResult result) {
		return result.isOK() ? "" : MessageFormat.format("It is in use by {0} other running program(s).",
				result.getOtherHolders());
	}
}
