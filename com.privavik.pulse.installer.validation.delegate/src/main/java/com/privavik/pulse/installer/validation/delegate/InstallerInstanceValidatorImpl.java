/*
 * Exposes validateInstance, inherited from InstallerModelValidator, through the interface, adding
 * no code.
 */
package com.privavik.pulse.installer.validation.delegate;

import com.privavik.pulse.installer.validation.InstallerModelValidator;

public class InstallerInstanceValidatorImpl extends InstallerModelValidator
		implements IInstallerInstanceValidator {

}
