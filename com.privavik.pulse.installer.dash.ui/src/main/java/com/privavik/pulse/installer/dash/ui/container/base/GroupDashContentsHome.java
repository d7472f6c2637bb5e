/*
 * Shows one dash contents inside a branded group, with a working indicator in place until contents
 * arrive. The constructor puts a running TransWorkIndicator in currentChild. showIn swaps whatever
 * currentChild holds for the control built by the given IDashContents, stopping the indicator
 * first if it is the one being replaced. showIn accepts calls from any thread: on a thread with a
 * current display it swaps at once, and on any other thread it waits while the swap runs through
 * the display's syncExec.
 */
package com.privavik.pulse.installer.dash.ui.container.base;

import com.privavik.pulse.client.trans.ui.ITransBackgroundContributorAware;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransWorkIndicator;
import com.privavik.pulse.installer.container.ui.base.PageToolkit;
import com.privavik.pulse.installer.dash.ui.container.IDashContainer;
import com.privavik.pulse.installer.dash.ui.container.IDashContents;
import com.privavik.pulse.installer.dash.ui.container.IDashContentsHome;

import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class GroupDashContentsHome extends TransGroup implements IDashContentsHome {
    protected PageToolkit toolkit;
    /**
     * The group's single displayed control; it is disposed and replaced on every showIn.
     */
    protected Control currentChild = null;
    
    public GroupDashContentsHome(String id, ITransBrandingProvider branding, PageToolkit toolkit, Composite parent) {
        super( id, branding, parent );
        this.toolkit = toolkit;
        GridLayout layout = new GridLayout( 1, false );
        layout.marginHeight = 8;
        // Adds 20 pixels above the first row on top of the 8 from marginHeight, so content starts
        // 28 pixels down.
        layout.marginTop = 20;
        layout.marginWidth = 8;
        setLayout( layout );
        TransWorkIndicator indicator = new TransWorkIndicator(branding,this, 32,32,4 );
        indicator.setLayoutData(new GridData( SWT.CENTER, SWT.CENTER, true, true ));
        currentChild = indicator;
        indicator.setWorking(true);
        // The indicator uses this group as its background contributor, just as aware children do
        // in showInInternal.
        indicator.setBackgroundContributor(this);
    }

    public void showIn( final IPath path, final IDashContents contents ) { 
        // Display.getCurrent is non-null only on a thread that owns a display, where the widgets
        // can be touched directly.
        if ( Display.getCurrent() != null )
            showInInternal(path, contents);
        else {
            // syncExec blocks the caller until the swap has run on the display's thread, so the
            // new contents are in place when showIn returns.
            getDisplay().syncExec( new ShowInRunnable(contents, path) );
        }
    }
    
    private void showInInternal(final IPath path, final IDashContents contents ) { 
        if ( currentChild != null ) {
            if ( currentChild instanceof TransWorkIndicator )
                ((TransWorkIndicator)currentChild).setWorking(false);
            // Disposing before create leaves the group empty, so the new child is its only control
            // and fills the one grid column.
            currentChild.dispose();
        }
        Control newChild = contents.create(toolkit, this);
        // Contents that set their own GridData keep it. Null or any other layout data is replaced
        // with fill-and-grab, because the GridLayout only reads GridData.
        if ( !(newChild.getLayoutData() instanceof GridData))
                newChild.setLayoutData(new GridData( SWT.FILL, SWT.FILL, true, true ) );
        if (newChild instanceof ITransBackgroundContributorAware) {
            ((ITransBackgroundContributorAware)newChild).setBackgroundContributor(this);
        }
        currentChild = newChild;
        // layout(true) drops cached sizes so the new child is measured afresh.
        layout( true );        
    }
    
    /**
     * Nothing is set up here; content only arrives through showIn.
     */
    public void initialize(IDashContainer container) {
    }
    
    /**
     * Carries the showIn arguments into syncExec when the call comes from a thread without a
     * display.
     */
    private final class ShowInRunnable implements Runnable {
        private final IDashContents contents;
        private final IPath location;

        private ShowInRunnable(IDashContents contents, IPath location) {
            this.contents = contents;
            this.location = location;
        }

        public void run() {
            showInInternal( location, contents );
        }
    }
}
