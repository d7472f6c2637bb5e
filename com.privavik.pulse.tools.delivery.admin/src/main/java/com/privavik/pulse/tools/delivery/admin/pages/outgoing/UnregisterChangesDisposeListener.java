/*
 * Detaches an outgoing-changes listener from the shared AdminConsoleRoot when the widget it is
 * attached to is disposed, so the listener stops receiving model notifications.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.metavc.model.IOutgoingChangesListener;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

/**
 * A {@link DisposeListener} that unregisters an {@link IOutgoingChangesListener} when the configured
 * Control is disposed
 * 
 * 
 */
public class UnregisterChangesDisposeListener implements DisposeListener {

	private IOutgoingChangesListener listener;
	public UnregisterChangesDisposeListener(IOutgoingChangesListener listener) {
		this.listener = listener;
	}

	@Override
	public void widgetDisposed(DisposeEvent e) {
		// Setting the field to null after removal turns any later dispose event into a no-op.
		if(listener != null) {
			AdminConsoleRoot.getRoot().removeOutgoingChangesListener(listener);
			listener = null;
		}
	}

}
