/*
 * A group holding the marketplace table with Add, Remove and help actions, kept in step with the
 * model. Rows come from MarketplaceContentProvider and a placeholder Object input, and setting a
 * fresh Object forces a full reload. The section listens to inbound changes from
 * DeliveryDataService and to versioned-model events from AdminConsoleRoot. When any event concerns
 * a Marketplace, the reload is posted to the UI thread and the first row is selected again. Both
 * registrations are removed when the group is disposed. Every selection change fans out to
 * IMarketplaceSelectionChangedListener with the first selected marketplace.
 */
package com.privavik.pulse.tools.delivery.admin.pages.marketplaces;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.metavc.model.GenerateID;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransSelectionAwareAction;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransInputDialog;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransSeparator;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.IVersionedModelObjectListener;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.marketplace.MarketplaceBranding;
import com.privavik.pulse.common.delivery.model.marketplace.MarketplaceCatalog;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwareSetMode;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.model.AbstractMasterNode;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.IDetailsSection;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class MarketplacesSection  implements IDetailsSection, IInboundModelObjectsListener, IVersionedModelObjectListener<VersionedModelObject>  {
	
	private IAdminDashboard dashboard;
	private TransGroup group;
	private TransTableViewer marketplacesViewer;
	private AddAction addAction;
	/**
	 * Notified in registration order, and a listener added twice is called twice.
	 */
	private List<IMarketplaceSelectionChangedListener> selectionChangedListeners = new ArrayList<IMarketplaceSelectionChangedListener>();
	/**
	 * Kept as a field so that selectFirst can invoke it directly.
	 */
	private SelectionChangedListener selectionChangedListener;	
	
	public MarketplacesSection( Composite parent, ITransBrandingProvider branding, IAdminDashboard dashboard ) {
		this.dashboard = dashboard;
		
		group = new TransGroup( "marketplacesgroup", branding, parent );
		GridData data = new GridData( SWT.FILL, SWT.FILL, true, true);
		group.setLayoutData(data);
		GridLayout layout = GridLayoutUtil.toGroupWithTableLayout(new GridLayout());
		group.setLayout(layout);
		group.setText( "Secure Marketplaces");
		
		marketplacesViewer = new MarketplacesVisualization(dashboard).createViewer(group);
		GridData viewerLayoutData = new GridData( SWT.FILL, SWT.FILL, true, true );
		// Gives the table a preferred height of 152 pixels instead of sizing it to its rows.
		viewerLayoutData.heightHint = 152;
		marketplacesViewer.getTable().setLayoutData( viewerLayoutData );	
		marketplacesViewer.getTable().setBackgroundContributor( group );
		marketplacesViewer.setContentProvider( new MarketplaceContentProvider() );
		marketplacesViewer.setComparator( new MarketplacesViewerComparator() );
		// The value of this input is never read here. Replacing it with a new Object is how
		// SetInputRunnable triggers a reload.
		marketplacesViewer.setInput( new Object() );
		
		this.selectionChangedListener = new SelectionChangedListener();
		marketplacesViewer.addSelectionChangedListener(selectionChangedListener);
		
		addAction = new AddAction();		
		group.addAction( addAction );
		RemoveAction removeAction = new RemoveAction();
		group.addAction( removeAction );		
		// RemoveAction also listens to the viewer so that its enabled flag follows the selection.
		marketplacesViewer.addSelectionChangedListener(removeAction);	
		
		group.addAction( new TransSeparator() );		
		group.addAction( new DeliveryHelpAction( dashboard, AdminHelpLink.marketplaces_overview) );
		
		// Each registration is undone in the dispose listener below, so the shared services stop
		// calling this section once its group is gone.
		DeliveryDataService.getInstance().addInboundModelObjectsListener( this );
		AdminConsoleRoot.getRoot().addVersionedModelObjectListener(this);
		group.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				DeliveryDataService.getInstance().removeInboundModelObjectsListener( MarketplacesSection.this );
				AdminConsoleRoot.getRoot().removeVersionedModelObjectListener(MarketplacesSection.this);
			}
		});
	}
	
	public void addSelectionChangedListener(IMarketplaceSelectionChangedListener listener) {
		this.selectionChangedListeners.add(listener);
	}
	
	@Override
	public Control getControl() {
		return group;
	}

	/**
	 * Intentionally empty: the section always shows every marketplace, whatever the master node.
	 */
	@Override
	public void setMasterNode(AbstractMasterNode node) {
	}
	
	private final class AddAction implements ITransAction {
		
		/**
		 * Notified only after a marketplace has been created successfully, never on cancel or
		 * failure.
		 */
		private final List<IOpenListener> openListeners = new ArrayList<>();

		public void run(int style, int accelerator ) {
			final TransDialogBrandingProvider branding = new TransDialogBrandingProvider( dashboard.getBranding(), dashboard );
			// The field starts empty, and MarketplaceNameValidator, built from the dashboard
			// configuration, decides whether OK can be pressed.
			final TransInputDialog inputDialog = new TransInputDialog( branding, getControl().getShell(), "Add Secure Marketplace", "Enter a title for the new secure marketplace.", null, new MarketplaceNameValidator( dashboard.getConfiguration() ) );
			int status = inputDialog.open();
			if( status == MessageDialog.OK ) {
				final String title = inputDialog.getValue();
				
				Marketplace marketplace = new Marketplace();
				// A new marketplace has a generated ID and a branding name only. Its null
				// description and images make the views use the default icon, and it has no
				// included marketplaces.
				marketplace.setId( GenerateID.generateSecureMarketplaceID() );
				
				MarketplaceBranding orBranding = new MarketplaceBranding();
				orBranding.setName( title );
				orBranding.setParent( marketplace );
				orBranding.setDescription( null );
				orBranding.setImages( null );				
				marketplace.setBranding( orBranding );					
				
				marketplace.setIncludedMarketplaces( null );
				
				MarketplaceCatalog orCatalog = new MarketplaceCatalog();
				orCatalog.setMode( SecureCatalogSoftwareSetMode.EXCLUDE_ITEMS_IN_SET );
				marketplace.setCatalog( orCatalog );
				
				// add the item
				boolean success = false;
				try {
					// If create throws, the error is reported together with the title and success
					// stays false, so the table, the selection and the open listeners are left
					// untouched.
					DeliveryDataService.getInstance().create( marketplace );
					success = true;
				} catch(Exception e ) {
					DeliveryErrorService.getDefault().handle( IStatus.ERROR, 0,
							"Could not create secure marketplace [" + title + "]", e);
				}
				
				if( success ) {
					// Refreshing first puts the new row into the table, because JFace ignores a
					// selection for an element the viewer does not contain.
					marketplacesViewer.refresh();
					marketplacesViewer.setSelection( new StructuredSelection(marketplace) );
					
					// Opens the new marketplace through the same listeners that handle the user
					// opening a row in the table.
					final OpenEvent event = new OpenEvent( marketplacesViewer,  new StructuredSelection(marketplace) );
					for ( final IOpenListener listener : this.openListeners ) {
						listener.open(event);
						
					}
				}
			}
		}
		
		public boolean isEnabled() {
			return true;
		}
		
		public String getText() {
			return "Add Secure Marketplace...";
		}
		
		public Image getImage() {
			return dashboard.getImages().get( AdminConsoleKeys.COMMON_ADD_16 );
		}
		
		public void addOpenListener(IOpenListener listener) {
			this.openListeners.add(listener);
		}
	}
	
	private final class RemoveAction implements ITransSelectionAwareAction {
		/**
		 * Starts disabled and turns on only when a selection event arrives.
		 */
		private boolean enabled = false;

		public void run(int style, int accelerator ) {
			IStructuredSelection selection = (IStructuredSelection)marketplacesViewer.getSelection();
			// The selection is checked again at run time, because the action can run without a
			// fresh selection event.
			if( !selection.isEmpty() && shouldEnable(selection) ) {
				final Marketplace marketplace = (Marketplace)selection.getFirstElement();
				// A marketplace that anything still uses is never removed; the dialog lists its
				// consumers instead. Only an unused marketplace reaches the confirm prompt.
				final Set objectsUsingMarketplace = AdminConsoleRoot.getRoot().getObjectsUsingMarketplace(marketplace);
				if(!objectsUsingMarketplace.isEmpty()) {
					final TransDialogBrandingProvider branding = new TransDialogBrandingProvider( dashboard.getBranding(), dashboard );
					MarketplaceInUseDialog.open( dashboard, branding, group.getShell(), "Marketplace In Use", marketplace.getBranding().getName(), objectsUsingMarketplace);
				} else {
					TransDialogBrandingProvider branding = new TransDialogBrandingProvider( dashboard.getBranding(), dashboard );
					String title = "Remove Secure Marketplace";
					String message = MessageFormat.format("Are you sure you want to remove {0}?", marketplace.getBranding().getName());  
					
					boolean result = TransMessageDialog.openConfirm( branding, getControl().getShell(), title, message );
					if( result ) {
						// Removal flags the marketplace as deleted and persists it, then refreshes
						// the table and selects the first remaining row.
						marketplace.setDeleted( true );
						marketplace.persist(marketplace);
						
						marketplacesViewer.refresh();
						selectFirst();
					}
				}
			}
		}
		
		public boolean isEnabled() {
			return enabled;
		}
		
		public String getText() {
			return "Remove Secure Marketplace";
		}
		
		public Image getImage() {
			return dashboard.getImages().get( AdminConsoleKeys.COMMON_REMOVE_16 );
		}

		/**
		 * The group is redrawn only when the flag flips. For example, moving the selection from
		 * one marketplace to another keeps the flag true and causes no redraw.
		 */
		public void selectionChanged( SelectionChangedEvent event ) {
			final boolean was = enabled;
			
			boolean is;
			IStructuredSelection selection = (IStructuredSelection)event.getSelection();
			if( selection.isEmpty() ) {
				is = false;
			} else {
				is = shouldEnable(selection);
			}

			if( was != is ) {
				this.enabled = is;
				group.redraw();
			}
		}
		
		private boolean shouldEnable( IStructuredSelection selection ) {
			return selection.getFirstElement() instanceof Marketplace; 
		}
	}
	
	/**
	 * With an empty table this returns without notifying anyone, so listeners keep whatever
	 * marketplace they last received.
	 */
	public void selectFirst() {
		if( marketplacesViewer.getTable().getItems().length == 0 ) {
			return;
		}
		
		// Index 0 is the first row in comparator order, not in insertion order.
		marketplacesViewer.setSelection( new StructuredSelection( marketplacesViewer.getElementAt(0) ) );
		// The direct call passes a null event, which works because the listener reads the viewer's
		// current selection and never looks at the event.
		this.selectionChangedListener.selectionChanged(null);
	}
	
	/**
	 * The listener covers both ways of opening a row: the user opening an existing one, and
	 * AddAction after it creates one.
	 */
	public void addOpenListener(IOpenListener listener) {
		marketplacesViewer.addOpenListener(listener);
		if( addAction != null ) {
			addAction.addOpenListener(listener);
		}
	}

	@Override
	public void receivedInboundModelChanges(Set<ModelObject> added, Set<ModelObject> updated) {
		// One reload is posted per call. For example, added {a package} with updated {a
		// marketplace} triggers it, while changes that touch only packages do not.
		if( hasInterestingChanges( added ) || hasInterestingChanges( updated ) ) {
			updateOnUi();
		}
	} 
	
	/**
	 * Stops at the first Marketplace found, and an empty set yields false.
	 */
	private boolean hasInterestingChanges( Set<ModelObject> objects ) {
		for( ModelObject object : objects ) {
			if( object instanceof Marketplace ) {
				return true;
			}
		}
		return false;
	}
	
	private void updateOnUi() {
		if(!group.isDisposed()) {
			// asyncExec runs the reload on the display's UI thread after the current event,
			// whichever thread delivered the change.
			group.getDisplay().asyncExec( new SetInputRunnable() );
		}
	}
	
	private class SetInputRunnable implements Runnable {

		@Override
		public void run() {
			// The group can be disposed between posting and running, so the check is repeated
			// here.
			if( group.isDisposed() ) {
				return;
			}
			marketplacesViewer.setInput( new Object() );
			selectFirst();
		}
	}

	@Override
	public void modelAdded(VersionedModelObject object) {
		// ignored
	}

	@Override
	public void modelUpdated(VersionedModelObject object, ModelObject... modification ) {
		// Updates to any other kind of versioned object are ignored.
		if( object instanceof Marketplace ) {
			updateOnUi();
		}
	}

	@Override
	public void modelCommitted(VersionedModelObject object) {
		// ignored
	}

	@Override
	public void modelPromoted(VersionedModelObject object) {
		// ignored
	}

	@Override
	public void modelReceivedInboundChanges(VersionedModelObject object) {
		if( object instanceof Marketplace ) {
			updateOnUi();
		}		
	}
	
	/**
	 * Casts both elements, so the rows must all be Marketplace objects. The order is whatever
	 * Marketplace.compareTo defines.
	 */
	public class MarketplacesViewerComparator extends ViewerComparator {

		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			Marketplace marketplace1 = (Marketplace)e1;
			Marketplace marketplace2 = (Marketplace)e2;
			
			return marketplace1.compareTo(marketplace2); 
		}

	}
	
	private final class SelectionChangedListener implements ISelectionChangedListener {

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			// The first element is null when the selection is empty, and listeners then receive
			// null.
			final Marketplace marketplace = (Marketplace)((IStructuredSelection)marketplacesViewer.getSelection()).getFirstElement();
			for ( Iterator<IMarketplaceSelectionChangedListener> iterator = selectionChangedListeners.iterator(); iterator
					.hasNext(); ) {
				IMarketplaceSelectionChangedListener listener = iterator.next();
				listener.selectionChanged(marketplace);
			}
		}
	}
}
