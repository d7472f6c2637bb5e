/*
 * Version-level form of the shared import branding page, built in LIBRARY_VERSION mode with the
 * version title and message keys from SetImportBrandingKeys.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Branding page for a library version.
 */
public class SetImportVersionBrandingPage extends AbstractImportBrandingPage
{
	public SetImportVersionBrandingPage() 
	{
		super(SetImportBrandingKeys.VERSION_TITLE, ImportMode.LIBRARY_VERSION);
	}
	
	@Override
	protected TextKey getPageMessageKey() 
	{
		return SetImportBrandingKeys.VERSION_MESSAGE;
	}
}
