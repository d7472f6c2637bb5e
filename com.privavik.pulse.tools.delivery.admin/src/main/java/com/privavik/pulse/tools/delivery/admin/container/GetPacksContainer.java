/*
 * Action container bound through ContextConsumer to IGetPacksContext; it adds no behaviour to
 * AdminConsoleActionContainer beyond passing the parent shell on.
 */
package com.privavik.pulse.tools.delivery.admin.container;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.tools.delivery.admin.contexts.IGetPacksContext;

import org.eclipse.swt.widgets.Shell;

@ContextConsumer(IGetPacksContext.class)
public class GetPacksContainer extends AdminConsoleActionContainer {

	public GetPacksContainer(Shell parent) {
		super(parent);
	}		
}
