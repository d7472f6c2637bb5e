/*
 * Generic error page that shows the library import error title and message keys.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.installer.module.ui.result.GenericErrorPage;

public class LibraryImportErrorPage extends GenericErrorPage {

	public LibraryImportErrorPage() {
		super( LibraryImpotErrorKeys.TITLE, LibraryImpotErrorKeys.MESSAGE );
	}

}
