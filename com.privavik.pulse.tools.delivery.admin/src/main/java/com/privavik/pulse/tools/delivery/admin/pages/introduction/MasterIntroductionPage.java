/*
 * Shows one introduction page: a full-width image above two hyperlinks, one that opens the page's
 * link in a browser and one that dismisses the page. The widgets are built once in the constructor
 * with default texts. `reload` must then supply the page info and the details-page arguments
 * before either hyperlink is clicked, because both listeners dereference those fields. Dismissing
 * writes a true flag under the page id into configuration-scope preferences, asks the callback to
 * show the stored details page, and queues the optional close action on the display thread.
 */
package com.privavik.pulse.tools.delivery.admin.pages.introduction;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransHyperlink;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.installer.container.ui.base.PageToolkit;
import com.privavik.pulse.installer.module.ui.result.BrowserServices;
import com.privavik.pulse.tools.delivery.admin.container.ConsoleMasterDetailsContentsHome;
import com.privavik.pulse.tools.delivery.admin.model.AbstractMasterNode;
import com.privavik.pulse.tools.delivery.admin.model.DeliveryURLService;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Level;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/** 
 * The master introduction page implementation
 */

public class MasterIntroductionPage extends TransComposite {

    private TransLabel image;
    private TransHyperlink tellMeMoreHyperlink;
    private TransHyperlink closeHyperlink;
    private IAdminDashboard dashboard;
    private IntroductionPageInfo introductionInfo;
    private ConsoleMasterDetailsContentsHome callback;
    private AbstractMasterNode abstractNode;
    /**
     * Passed through unchanged to `showDetailsPage` together with `abstractNode` and `page`;
     * nothing in this class reads it otherwise.
     */
    private boolean again;
    private ConsoleDetailsPage page;
    private PageToolkit toolkit;

    public MasterIntroductionPage( String name, ITransBrandingProvider branding, Composite parent, IAdminDashboard dashboard, PageToolkit toolkit ) {
        super( name, branding, parent );
        this.dashboard = dashboard;
        this.toolkit = toolkit;
        createContents();
    }
    
    private void createContents() {
        // Two equal-width columns. The image spans both. Tell-me-more is aligned right in the
        // first column and close is aligned left in the second, so the two links meet at the
        // middle.
        GridLayout layout = new GridLayout( 2, true );
        layout.horizontalSpacing = 20;
        setLayout( layout );
        image = new TransLabel( branding, this );
        image.setLayoutData( new GridData(
            SWT.CENTER,
            SWT.TOP,
            true,
            true,
            2,
            1 ) );
        tellMeMoreHyperlink = new TransHyperlink( "tellMeMore", branding, this );
        tellMeMoreHyperlink.setLayoutData( new GridData( SWT.RIGHT, SWT.FILL, true, false ) );
        // At this point `introductionInfo` is still null, so the default text is shown. `reload`
        // calls this again once a page is known.
        updateTellMeMoreHyperlink();
        tellMeMoreHyperlink.addSelectionListener( new TellMeMoreSelectionListener() );
        tellMeMoreHyperlink.setFont( toolkit.createManagedFont( tellMeMoreHyperlink, 3, SWT.NORMAL ) );
        closeHyperlink = new TransHyperlink( "close", branding, this );
        closeHyperlink.setLayoutData( new GridData( SWT.LEFT, SWT.FILL, true, false ) );
        updateCloseHyperlink();
        closeHyperlink.addSelectionListener( new CloseSelectionListener() );
        closeHyperlink.setFont( toolkit.createManagedFont( closeHyperlink, 3, SWT.NORMAL ) );
    }
    
    private void updateTellMeMoreHyperlink() {
        String title;
        // Falls back to the fixed text when no page has been loaded yet or the page has no label
        // key. Otherwise the label is looked up in the dashboard configuration.
        if ( introductionInfo == null || introductionInfo.getLinkLabel() == null )
            title = "Tell me more";
        else {
            title = dashboard.getConfiguration().get( introductionInfo.getLinkLabel() );
        }
        tellMeMoreHyperlink.setText( title );
    }
    
    private void updateCloseHyperlink() {
        String text;
        if ( introductionInfo == null || introductionInfo.getCloseLabel() == null )
            text = "Ok, got it";
        else {
            text = dashboard.getConfiguration().get( introductionInfo.getCloseLabel() );
        }
        closeHyperlink.setText( text );
    }
    
    private final class TellMeMoreSelectionListener extends SelectionAdapter {
        @Override
        public void widgetSelected( SelectionEvent e ) {
            // The link is read from configuration on every click. An absolute URI is opened as it
            // is. A relative, null or unparsable value is handed to `DeliveryURLService`: for
            // example, "help/intro.html" has no scheme, so a full URL is built from it.
            String link = dashboard.getConfiguration().get( introductionInfo.getLink() );
            String url;
            if ( isAbsolute( link ) )
                url = link;
            else
                url = DeliveryURLService.getInstance().getURLTo( WSType.PORTALFULL, link );
            // A malformed URL or a failure of the browser service is only logged. `close` still
            // runs below, so the page is dismissed even when nothing opened.
            try {
                BrowserServices.openURL( new URL( url ) );
            } catch ( Exception ex ) {
                DeliveryLog
                    .io().log( Level.WARNING, "Unable to open url " + url, ex );
            }
            close();
        }
        
        private boolean isAbsolute( String hrefValue ) {
            if ( hrefValue == null ) return false;
            try {
                return new URI( hrefValue ).isAbsolute();
            } catch ( URISyntaxException e ) {
                //consider as being relative
                DeliveryLog.admin().warning( "Could not parse help link [" + hrefValue + "]" );
            }
            return false;
        }
    }
    
    private final class CloseSelectionListener extends SelectionAdapter {
        @Override
        public void widgetSelected( SelectionEvent e ) {
            close();
        }
    }

    private void close() {
        // The flag is stored in the admin bundle's configuration-scope node under the page id. If
        // `flush` fails, the error is logged and closing carries on regardless.
        IEclipsePreferences preferences = ConfigurationScope.INSTANCE.getNode( "com.privavik.pulse.tools.delivery.admin" );
        preferences.putBoolean( introductionInfo.getIntroductionId(), true );
        try {
            preferences.flush();
        } catch ( Exception e ) {
            DeliveryLog.io().log( Level.SEVERE, "Could not persist introduction page display for " + introductionInfo.getIntroductionId(), e );
        }
        // Hands the details area back to the node and page recorded by the last `reload`.
        callback.showDetailsPage( abstractNode, again, page );
        Runnable runnable = introductionInfo.getPageCloseRunnable();
        if (runnable != null) {
            // `asyncExec` defers the close action until the current selection event has finished,
            // instead of running it inside the listener.
            callback.getDisplay().asyncExec( runnable );
        }
    }
    
    /**
     * Reuses this composite for another page. It stores the arguments that `close` later passes to
     * `showDetailsPage`, swaps the image, and relabels both links, since the texts set at
     * construction were the defaults. `info` must not be null because its image key is read
     * straight away.
     */
    public void reload( IntroductionPageInfo info, ConsoleMasterDetailsContentsHome callback, AbstractMasterNode abstractNode, boolean again, ConsoleDetailsPage page ) {
        this.introductionInfo = info;
        this.callback = callback;
        this.abstractNode = abstractNode;
        this.again = again;
        this.page = page;
        image.setImage( dashboard.getImages().get( info.getImage() ) );
        updateCloseHyperlink();
        updateTellMeMoreHyperlink();
    }
    
}
