/*
 * Lists the software exposed by the third-party library version selected in the versions list.
 * When the selection changes, it first sends an empty selection to every listener on its own
 * software viewer, then fills the viewer from the selected version's exposed software, or with an
 * empty array.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.List;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;

public class ThirdPartyLibraryVersionExposedSoftwareSection extends
		LibraryVersionExposedSoftwareSection {

	public ThirdPartyLibraryVersionExposedSoftwareSection(Composite parent,
			IAdminDashboard dashboard, LibraryVersionsSection libraryVersionsSection) {
		super( parent, dashboard, libraryVersionsSection );
	}
	
	public void selectionChanged( SelectionChangedEvent event ) {
		// Listeners on the software viewer get an empty selection first, so anything showing
		// details of a previously chosen exposed item is cleared before the viewer's input is
		// swapped.
		List<ISelectionChangedListener> listeners = getSoftwareViewer().getSelectionChangedListeners();
		for( ISelectionChangedListener listener: listeners ) {
			listener.selectionChanged( new SelectionChangedEvent( getSoftwareViewer(), new StructuredSelection() ) );
		}

		IStructuredSelection selection = (IStructuredSelection) event
				.getSelection();
		if (selection.isEmpty()) {
			
			// An empty array rather than null keeps the viewer's content provider working with an
			// empty table.
			getSoftwareViewer().setInput( new Object[0] );
			
		} else {

			ThirdPartyLibraryVersion version = (ThirdPartyLibraryVersion) selection
					.getFirstElement();
			// A version with no exposed list gets an empty table, just like an empty selection.
			if( version.getExposed() == null ) {
				getSoftwareViewer().setInput( new Object[0] );
			} else {
				getSoftwareViewer().setInput( version.getExposed() );
			}
			
		}
	}
	
}
