/*
 * Checks a proposed marketplace name in three steps: blank after trimming, already used, or
 * containing a reserved character. The first failing check returns its TextKey, and null means the
 * name is acceptable. isValid adapts this to JFace's IInputValidator by validating with no self
 * marketplace and turning any key into message text through the configuration context.
 */
package com.privavik.pulse.tools.delivery.admin.pages.marketplaces;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IConfigurationContext;

import org.eclipse.jface.dialogs.IInputValidator;

class MarketplaceNameValidator implements IInputValidator {
	private static String ILLEGAL_CHARS = "\\/:*?\"<>|#;'$%^"; //$NON-NLS-1$

	private final IConfigurationContext context;

	public MarketplaceNameValidator(IConfigurationContext context) {
		this.context = context;
	}

	/**
	 * Validates the String. Returns null for no error, or the key of the error message
	 *
	 * @param newText
	 *            the String to validate
	 * @return TextKey
	 */
	public TextKey validate(String newText, Marketplace selfMarketplace) {
		// Leading and trailing spaces are ignored, so "  " counts as missing. newText must not be
		// null, or trim throws a NullPointerException.
		String suggestedName = newText.trim();

		if (suggestedName.length() == 0) {
			return MarketplaceKeys.MARKETPLACE_NAME_MISSING_ERROR;
		}

		// Uniqueness is checked before characters, so a name that is both taken and illegal
		// reports the in-use error.
		if (!AdminConsoleRoot.getRoot().isMarketplaceNameUnique(suggestedName, selfMarketplace)) {
			return MarketplaceKeys.MARKETPLACE_NAME_IN_USE_ERROR;
		}

		boolean illegalChars = false;
		char[] chars = suggestedName.toCharArray();
		for (int loc = 0; loc < chars.length; loc++) {
			// Stops at the first character found in ILLEGAL_CHARS. For example, "EU;West" fails at
			// ';'.
			if (ILLEGAL_CHARS.indexOf(chars[loc]) != -1) {
				illegalChars = true;
				break;
			}
		}
		if (illegalChars) {
			return MarketplaceKeys.MARKETPLACE_NAME_ILLEGAL_ERROR;
		}

		return null;
	}

	@Override
	public String isValid(String newText) {
		// Passes no self marketplace. A null key maps to a null message, which tells the dialog
		// the input is valid.
		TextKey key = validate(newText, null);
		return key == null ? null : context.get(key);
	}

}
