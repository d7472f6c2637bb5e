/*
 * Abstract base for a dashboard section that lists libraries in a titled group with a one-column
 * table, optional import and remove actions, and a help action. Subclasses decide what fills the
 * table (setViewerInput) and which model changes matter (getInterestingChange,
 * isInterestingChange). The constructor registers one listener with the delivery data service and
 * the admin console root. Relevant events are turned into UpdateViewerRunnable tasks queued on the
 * UI thread, which reload the input and adjust the selection. createControls must run before
 * setSelection or setMasterNode, which use librariesViewer without a null check.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransSelectionAwareAction;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransSeparator;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.IVersionedModelObjectListener;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.model.AbstractMasterNode;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.IDetailsSection;

import java.util.Set;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public abstract class LibrariesSection extends ConsoleModelObjectSection<ThirdPartyLibrary> implements IDetailsSection
{
	protected TransGroup group;
	protected TransTableViewer librariesViewer;

	/**
	 * One instance serves both listener interfaces, so PageDisposeListener removes the same object
	 * from both sources.
	 */
	private ConsumersListener listener = new ConsumersListener();

	public LibrariesSection( IAdminDashboard dashboard )
	{
		super( dashboard );

		// Registered before any controls exist. Events that arrive before createControls are
		// dropped by the null checks in the listener and in UpdateViewerRunnable.
		DeliveryDataService.getInstance().addInboundModelObjectsListener( listener );
		AdminConsoleRoot.getRoot().addVersionedModelObjectListener( listener );
	}

	public Control createControls( Composite parent )
	{
		ITransBrandingProvider branding = getDashboard().getBranding();
		
		//make group
		group = new TransGroup( "librariesgroup", branding, parent );

		GridLayout groupLayout = GridLayoutUtil.toGroupWithTableLayout( new GridLayout() );
		group.setLayout( groupLayout );

		GridData groupLayoutData = new GridData( SWT.FILL, SWT.FILL, true, false );
		group.setLayoutData( groupLayoutData );
		group.setText( getDashboard().getConfiguration().get( LibrariesKeys.LIBRARIES_SECTION ) );

		//make viewer
		TraditionalTransTableVisualization<?, ?> table = getTableVisualization();
		librariesViewer = table.createViewer( group );

		GridData viewerLayoutData = new GridData( SWT.FILL, SWT.FILL, true, true );
		// Gives the table a preferred height of 150 while the true grab flags still let it take
		// extra space.
		viewerLayoutData.heightHint = 150;
		librariesViewer.getTable().setLayoutData( viewerLayoutData );

		// With ArrayContentProvider, setViewerInput implementations must pass an array or a
		// collection as input.
		librariesViewer.setContentProvider( new ArrayContentProvider() );

		//import action
		ITransAction importAction = getImportAction();
		if( importAction != null )
		{
			group.addAction( importAction );
		}

		//remove action

		ITransSelectionAwareAction removeAction = getRemoveAction( group );
		if( removeAction != null )
		{
			// Without this registration the remove action would not see which rows are selected.
			librariesViewer.addSelectionChangedListener( removeAction ); //for selection changes
			group.addAction( removeAction );
		}

		// The separator is added only when import or remove came before it, so help is never
		// preceded by a lone separator.
		if( ( removeAction != null ) || ( importAction != null ) )
		{
			group.addAction( new TransSeparator() );
		}

		//help action

		DeliveryHelpAction helpAction = getHelpAction();
		if( helpAction != null )
		{
			group.addAction( helpAction );
		}

		//remember to clean up the listener on dispose
		group.addDisposeListener( new PageDisposeListener() );

		return group;
	}

	protected TransTableViewer getLibrariesViewer()
	{
		return librariesViewer;
	}

	public Control getControl()
	{
		return group;
	}

	@Override
	protected void modelChanged()
	{
		// Queues the reload on the display thread and returns at once, without waiting for it to
		// run.
		Display.getDefault().asyncExec( new Runnable()
		{
			public void run()
			{
				setViewerInput();
			}
		});
	}

	/**
	 * Returns the relevant object from models, or null if none. When both the added and the
	 * removed calls return null, no update is queued.
	 */
	protected abstract ModelObject getInterestingChange( Set<ModelObject> models );

	/**
	 * Tests a single object; the versioned-model callbacks use it to decide whether to queue an
	 * update.
	 */
	protected abstract boolean isInterestingChange( ModelObject model );

	
	/**
	 * Reloads the input, then selects the first row; an empty table leaves nothing selected.
	 */
	public void setMasterNode( AbstractMasterNode masterNode )
	{
		setViewerInput();

		// select first item
		Object firstChild = librariesViewer.getElementAt( 0 );
		if( firstChild != null )
		{
			librariesViewer.setSelection( new StructuredSelection( firstChild ) );
		}
	}
	
	public void addSelectionChangedListener( ISelectionChangedListener listener )
	{
		// Quietly ignores the listener when the table is missing or disposed, so calls made before
		// createControls raise no error.
		if( (librariesViewer == null) || (librariesViewer.getTable() == null) || librariesViewer.getTable().isDisposed() )
		{
			return;
		}

		librariesViewer.addSelectionChangedListener( listener );
	}

	protected abstract TraditionalTransTableVisualization<?, ?> getTableVisualization();

	protected abstract void setViewerInput();

	protected abstract ITransAction getImportAction();

	protected abstract ITransSelectionAwareAction getRemoveAction( TransGroup group );
	
	protected abstract DeliveryHelpAction getHelpAction();

	/**
	 * Needs createControls to have run first, since librariesViewer is null before that.
	 */
	public void setSelection( Object model )
	{
		librariesViewer.setSelection( new StructuredSelection( model ) );
	}

	private class ConsumersListener implements IVersionedModelObjectListener<VersionedModelObject>, IInboundModelObjectsListener
	{

		/**
		 * Only one interesting object per set is passed on. With both present,
		 * UpdateViewerRunnable selects the added one.
		 */
		public void receivedInboundModelChanges( Set<ModelObject> added, Set<ModelObject> removed )
		{
			if( (librariesViewer == null) || (librariesViewer.getTable() == null) || librariesViewer.getTable().isDisposed() )
			{
				return;
			}

			ModelObject addedModelObject = getInterestingChange( added );
			ModelObject removedModelObject = getInterestingChange( removed );

			if( (addedModelObject != null ) || (removedModelObject != null ) )
			{
				Display.getDefault().asyncExec( new UpdateViewerRunnable( addedModelObject, removedModelObject, false ) );
			}
		}

		public void modelAdded( VersionedModelObject model )
		{
			if( isInterestingChange( model ) )
			{
				Display.getDefault().asyncExec( new UpdateViewerRunnable( model, null, false ) );
			}
		}

		/**
		 * Only the first matching changed object is queued, with modelUpdated true, so one batch
		 * with several matches causes a single refresh.
		 */
		public void modelUpdated( VersionedModelObject model, ModelObject... changedObjects )
		{
			// Does one of the updated objects matter to us?
			for( ModelObject changedObject : changedObjects )
			{
				if( isInterestingChange( changedObject ) )
				{
					// Update against the first object that changed
					Display.getDefault().asyncExec( new UpdateViewerRunnable( changedObject, null, true ) );
					break;
				}
			}
		}

		public void modelReceivedInboundChanges( VersionedModelObject model )
		{
			if( isInterestingChange( model ) )
			{
				Display.getDefault().asyncExec( new UpdateViewerRunnable( model, null, false ) );
			}
		}

		/**
		 * Promotion and commit leave the table as it is.
		 */
		public void modelPromoted( VersionedModelObject model )
		{
			//ignore
		}

		public void modelCommitted( VersionedModelObject model )
		{
			//ignore
		}
	}

	/**
	 * Runs on the UI thread and reloads the input, then picks a selection. For an update it
	 * re-applies the current selection. For an add it selects the new object. For a removal that
	 * hit the selected or an empty selection, it falls back to the first row or to nothing.
	 */
	private final class UpdateViewerRunnable implements Runnable
	{
		private final ModelObject added;
		private final ModelObject removed;
		private final boolean modelUpdated;

		private UpdateViewerRunnable( ModelObject added, ModelObject removed, boolean modelUpdated )
		{
			this.added = added;
			this.removed = removed;
			this.modelUpdated = modelUpdated;
		}

		public void run()
		{
			// Checked again because the table can be disposed between queuing and running.
			if( (librariesViewer == null) || (librariesViewer.getTable() == null) || librariesViewer.getTable().isDisposed() )
			{
				return;
			}

			setViewerInput();

			// Re-applying the same selection makes the viewer notify its selection listeners
			// again, so dependent views refresh without the selection moving.
			if( modelUpdated )
			{
				//forces an update
				librariesViewer.setSelection( librariesViewer.getSelection() );
				group.redraw();
				return;
			}

			// added wins over removed: an inbound batch that adds A and removes B selects A.
			if( added != null )
			{
				//select the newly added object
				librariesViewer.setSelection( new StructuredSelection( added ) );
			}
			else if( removed != null )
			{
				IStructuredSelection currentSelection = (IStructuredSelection) librariesViewer.getSelection();

				//was the removed object selected?
				if( currentSelection.isEmpty() || removed.equals( currentSelection.getFirstElement() ) )
				{
					//select the first element, if any
					Object firstChild = librariesViewer.getElementAt( 0 );
					// An empty table gets an empty selection, so listeners see nothing selected
					// instead of a stale row.
					if( firstChild != null )
					{
						librariesViewer.setSelection( new StructuredSelection( firstChild ) );
					}
					else
					{
						librariesViewer.setSelection( new StructuredSelection() );
					}
				}
			}

			//forces a refresh of group contents
			group.redraw();
		}
	}

	/**
	 * Column definitions for the library table; TITLE is the only column, and its header text
	 * comes from LIBRARIES_TITLE_TABLE_COLUMN.
	 */
	protected enum LibraryColumns
	{
		TITLE( LibrariesKeys.LIBRARIES_TITLE_TABLE_COLUMN );

		LibraryColumns( TextKey headerKey )
		{
			this.headerKey = headerKey;
		}

		public TextKey getHeaderKey()
		{
			return headerKey;
		}

		private TextKey headerKey;
	}

	/**
	 * Unregisters the shared listener from both sources the constructor added it to, so they stop
	 * calling into a disposed section.
	 */
	private final class PageDisposeListener implements DisposeListener
	{
		public void widgetDisposed( DisposeEvent e )
		{
			DeliveryDataService.getInstance().removeInboundModelObjectsListener( listener );
			AdminConsoleRoot.getRoot().removeVersionedModelObjectListener( listener );
		}
	}
}
