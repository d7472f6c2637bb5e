/*
 * Action container that declares SoftwarePackContext and IAccessControlContext as its consumed
 * contexts and takes all its behaviour from AdminConsoleActionContainer.
 */
package com.privavik.pulse.tools.delivery.admin.container;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.tools.delivery.admin.contexts.IAccessControlContext;
import com.privavik.pulse.tools.delivery.admin.contexts.SoftwarePackContext;

import org.eclipse.swt.widgets.Shell;

@ContextConsumer(value = {SoftwarePackContext.class, IAccessControlContext.class})
public class SoftwarePackActionContainer extends AdminConsoleActionContainer {

	public SoftwarePackActionContainer(Shell shell) {
		super(shell);
	}

}
