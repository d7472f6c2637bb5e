package com.privavik.pulse2.client.common;

import com.privavik.pulse.compatibility.OnlyLockResult;

import java.text.MessageFormat;

import com.privavik.pulse2.model.properties.SystemOverrideScope;

public class OnlyLockResultLocalizer {

	/**
	 * @return why a profile lock is held elsewhere, in the user's language
	 */
	public static String localize(OnlyLockResult result) {
		String format = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.profile.locked.by.others", //$NON-NLS-1$
				new SystemOverrideScope(), "{0} other program(s) are using this profile."); //$NON-NLS-1$
		return MessageFormat.format(format, result.getOtherHolders());
	}
}
