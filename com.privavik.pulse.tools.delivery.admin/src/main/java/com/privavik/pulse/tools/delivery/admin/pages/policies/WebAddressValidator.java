/*
 * Accepts every input: isValid always returns null, which JFace input dialogs read as no error.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import org.eclipse.jface.dialogs.IInputValidator;

public class WebAddressValidator implements IInputValidator {

	@Override
	public String isValid(String newText) {
		return null;
	}

}
