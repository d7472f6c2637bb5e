/*
 * Library-level form of the shared import branding page, built in LIBRARY mode with the library
 * title and message keys.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Branding page for a library.
 */
public class SetImportBrandingPage extends AbstractImportBrandingPage
{
	public SetImportBrandingPage() 
	{
		super(SetImportBrandingKeys.TITLE, ImportMode.LIBRARY);
	}
	
	@Override
	protected TextKey getPageMessageKey() 
	{
		return SetImportBrandingKeys.MESSAGE;
	}
}
