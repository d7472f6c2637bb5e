/*
 * Action container bound through ContextConsumer to LibraryVersionImportContext; apart from
 * forwarding the parent shell, it inherits everything from AdminConsoleActionContainer.
 */
package com.privavik.pulse.tools.delivery.admin.container;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;

import org.eclipse.swt.widgets.Shell;

@ContextConsumer(LibraryVersionImportContext.class)
public class LibraryVersionImportContainer extends AdminConsoleActionContainer {

	public LibraryVersionImportContainer(Shell parent) {
		super(parent);
	}
}
