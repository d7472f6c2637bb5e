/*
 * Shows the administrator users in a table that is filled from the server in the background. A
 * StackLayout inside contentsComposite switches among three pages: a spinner while loading, a "No
 * results found" label, and the table. doSearch puts up the spinner and schedules RetrieveJob,
 * which fetches admins off the UI thread and posts either ShowMessageRunnable or
 * UpdateAdminsTableRunnable to the display. After a successful fill, a linked
 * UserSearchVisualization, if one was set, is searched again and its selection restored.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransWorkIndicator;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.user.ResolvedUser;
import com.privavik.pulse.common.delivery.ws.user.RetrieveAdminsRequest;
import com.privavik.pulse.common.delivery.ws.user.RetrieveAdminsResponse;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.users.UserSearchVisualization;

import java.util.SortedSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Selection calls pass straight through to the admins table viewer, so callers can treat this
 * composite like the viewer for selection.
 */
public class AdminsVisualization extends TransComposite {

	private RetrieveJob retrieveJob;
	private TransTableViewer adminsviewer;
    private StackLayout stackLayout;
    private TransComposite loadingComposite;
    private TransComposite messageComposite;
    private TransComposite tableComposite;
    /**
     * Its StackLayout shows one of tableComposite, loadingComposite and messageComposite at a
     * time; after topControl changes, layout(true, true) must be called for the switch to show.
     */
    private TransComposite contentsComposite;
    private TransWorkIndicator loadingIndicator;        
    
	private UserSearchVisualization searchVisualization;
	
	public AdminsVisualization( String sectionName, ITransBrandingProvider branding, final IAdminDashboard dashboard, Composite parent, ITransBackgroundContributor bc ) {
        super( sectionName, branding, parent );
        
        setLayout( GridLayoutUtil.toNoMarginLayout( new GridLayout( 1, false ) ) );
        
        contentsComposite = new TransComposite( "contentscomposite", branding, this );
        contentsComposite.setBackgroundContributor( bc );
        contentsComposite.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
        stackLayout = new StackLayout();
        contentsComposite.setLayout( stackLayout );
        
        tableComposite = new TransComposite( "tablecomposite", branding, contentsComposite );
        tableComposite.setBackgroundContributor( bc );
        tableComposite.setLayout( GridLayoutUtil.toNoMarginLayout( new GridLayout( 1, false ) ) );
        // The viewer and its columns come from DeliveryUsersVisualization in ADMINS mode;
        // ArrayContentProvider then lets setInput take the ResolvedUser array directly.
        adminsviewer = new DeliveryUsersVisualization( "adminsvisualization", dashboard, DeliveryUsersVisualization.UsersMode.ADMINS ).createViewer( tableComposite );
        GridData gd = new GridData( SWT.FILL, SWT.FILL, true, true );
        adminsviewer.getTable().setLayoutData( gd );
        adminsviewer.getTable().setBackgroundContributor( bc );        
        adminsviewer.setContentProvider( new ArrayContentProvider() );        

        // Created once and reused by every doSearch, so each composite has a single retrieval job.
        retrieveJob = new RetrieveJob();
        
        loadingComposite = new TransComposite( "loadingcomposite", branding, contentsComposite );
        loadingComposite.setBackgroundContributor( bc );
        loadingComposite.setLayout( new GridLayout(1, true) );
        
        this.loadingIndicator = new TransWorkIndicator( dashboard.getBranding(), loadingComposite, 40, 40, 3 );
        loadingIndicator.setBackgroundContributor( bc );
        loadingIndicator.setLayoutData( new GridData( SWT.CENTER, SWT.CENTER, true, true ) );
        // Starts stopped, because the message page, not the loading page, is shown first.
        loadingIndicator.setWorking( false );                        

        messageComposite = new TransComposite( "messagecomposite", branding, contentsComposite );
        messageComposite.setBackgroundContributor( bc );
        messageComposite.setLayout( new GridLayout(1, false) );
        TransLabel label = new TransLabel( branding, messageComposite );
        label.setBackgroundContributor( bc );
        label.setLayoutData( new GridData( SWT.CENTER, SWT.CENTER, true, true ) );
        label.setText( "No results found" );
        label.setFont( dashboard.getToolkit().createManagedFont( label, SWT.NONE, SWT.BOLD ) );
        
        // Until the first search completes, the message page is on top, so a view that was never
        // searched reads "No results found".
        stackLayout.topControl = messageComposite;             
	}
	
	public void addSelectionChangedListener( ISelectionChangedListener listener ) {
		adminsviewer.addSelectionChangedListener( listener );
	}
	
	public ISelection getSelection() {
		return adminsviewer.getSelection();
	}
	
	public void setSearchVisualization( UserSearchVisualization searchVisualization ) {
		this.searchVisualization = searchVisualization;
	}
	
	public void setSelection( ISelection selection ) {
		this.adminsviewer.setSelection( selection );
	}
	
	/**
	 * Cancelling before scheduling replaces a pending run; the spinner page goes up at once and
	 * stays until one of the Runnables swaps it out.
	 */
	public void doSearch() {
		if ( retrieveJob != null ) {					
			retrieveJob.cancel();
			loadingIndicator.setWorking( true );
			stackLayout.topControl = loadingComposite;
			contentsComposite.layout( true, true );
			retrieveJob.schedule();
		}
	}

	public TransTableViewer getTableViewer() {
	    return adminsviewer;
	}
	
	/**
	 * Every failure (a thrown DeliveryException, a null response or a null admin set) yields an
	 * empty array, so the caller shows the message page for errors and for no admins alike; only
	 * the first two cases are logged.
	 */
	private ResolvedUser[] retrieveAdmins() {
        RetrieveAdminsRequest request = new RetrieveAdminsRequest();
        RetrieveAdminsResponse response;
        try {
            response = DeliveryWebServiceClient.getInstance().invoke( request );
        } catch ( DeliveryException e ) {
            DeliveryLog.io().log( Level.SEVERE, "Unable to retrieve Admin Users", e );
            return new ResolvedUser[0];
        }
                
        if ( response == null ) {
            DeliveryLog.io().log( Level.SEVERE, "Unable to retrieve Admin Users" );
            return new ResolvedUser[0];
        }
        
        SortedSet<ResolvedUser> sorted = response.getAdmins();
        if ( sorted == null ) {
        	return new ResolvedUser[0];
        }
        	
        // toArray keeps the SortedSet's iteration order, so a set of three users becomes a
        // three-element array that the table shows in that sort order.
        return sorted.toArray( new ResolvedUser[0] );
    }	
	
	private final class UpdateAdminsTableRunnable implements Runnable {
        private final ResolvedUser[] result;

        private UpdateAdminsTableRunnable( ResolvedUser[] result ) {
            this.result = result;            
        }

        /**
         * Runs on the display thread; the disposed check covers a composite closed while the job
         * was running.
         */
        public void run() {
            if ( adminsviewer.getTable().isDisposed() )
                return;
            // The selection is captured before setInput and reapplied afterwards so the refill
            // does not lose it; an empty selection is not reapplied.
            ISelection selection = adminsviewer.getSelection();
            adminsviewer.setInput( result );
            if ( !selection.isEmpty() )
                adminsviewer.setSelection( selection );
            loadingIndicator.setWorking( false );
            stackLayout.topControl = tableComposite;
            contentsComposite.layout( true, true );
            // The linked search view is searched again and refreshed, then given back the
            // selection it had before.
            if ( searchVisualization != null ) {
            	ISelection sselection = searchVisualization.getSelection();
            	searchVisualization.doSearch( true );
    			searchVisualization.getTableViewer().refresh( true );
    			if ( !sselection.isEmpty() ) {
    				searchVisualization.setSelection( sselection );
    			}
            }
        }
    }

    private final class ShowMessageRunnable implements Runnable {
        public void run() {
            // the table is emptied here, on the display thread, when there are no admins to show
            if ( adminsviewer.getTable().isDisposed() )
                return;
            adminsviewer.setInput( new Object[0] );
            stackLayout.topControl = messageComposite;
            loadingIndicator.setWorking( false );
            // Clears any selection left from an earlier result, so the selection never names users
            // that are no longer in the table.
            if ( !adminsviewer.getSelection().isEmpty() ) {
            	adminsviewer.setSelection( new StructuredSelection() );
            }
            contentsComposite.layout( true, true );
        }
    }
	
	private final class RetrieveJob extends Job {
        private RetrieveJob() {
			super("retrieveadminsjob");
		}

		@Override
        protected IStatus run( IProgressMonitor monitor ) {
            // Runs on the worker thread; SWT allows isDisposed off the UI thread, and the display
            // is fetched here because the Runnables must be posted to it.
            if ( adminsviewer.getTable().isDisposed() )
                return Status.OK_STATUS;
            
            Display display = adminsviewer.getTable().getDisplay();
            // The blocking web-service call happens here, on the job's thread.
            final ResolvedUser[] results = retrieveAdmins();

            // Zero admins, whether real or from a failure, leads to the message page; any other
            // count, for example two, fills the table.
            if ( results.length == 0 )
                display.asyncExec( new ShowMessageRunnable() );
            else
                display.asyncExec( new UpdateAdminsTableRunnable( results ) );
            
            // Always OK; failures are only logged inside retrieveAdmins.
            return Status.OK_STATUS;
        }
    }	
}
