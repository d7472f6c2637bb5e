/*
 * Stateless item that always reports the add-package label and image keys from AdminConsoleKeys,
 * so its text and icon come from the console's configured resources.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;

public class AddPackagePackageItem {

	public AddPackagePackageItem() {
	}
	
	public TextKey getTextKey() {
		return AdminConsoleKeys.ADD_PACKAGE_LABEL;
	}
	
	public ImageKey getImageKey() {
		return AdminConsoleKeys.ADD_PACKAGE_IMAGE;
	}
}
