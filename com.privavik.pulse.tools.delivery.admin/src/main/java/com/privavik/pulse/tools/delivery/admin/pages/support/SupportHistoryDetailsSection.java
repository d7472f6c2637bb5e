/*
 * Shows the details of one support bundle version in a titled group: package name and id, status,
 * the user's email as a clickable link, the user's description and the admin comments, plus a
 * download action. A caller runs createControls first, then setSupportBundle, then refresh.
 * Refresh and reset never touch widgets directly. Each queues a runnable on the SWT display thread
 * that holds references to the same widgets and first checks that the display is not disposed. The
 * email link's listener is shared with the refresh runnable, which hands it the bundle so a click
 * mails the address shown.
 */
package com.privavik.pulse.tools.delivery.admin.pages.support;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransHyperlink;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliverySupportBundleMetadata;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse.installer.module.ui.result.BrowserServices;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.DeliveryGroupBasedAccessControl;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.logging.Level;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class SupportHistoryDetailsSection {
    
    /**
     * Restores the widgets to the state createControls leaves them in: label prefixes without
     * values and empty text fields. It keeps its own references to the widgets so it can run later
     * on the UI thread.
     */
    private static final class SupportHistoryDetailsResetRunnable implements Runnable {
        private final Display display;
        private TransLabel packageIdLabel;
        private TransLabel supportBundleStatus;
        private TransText comment;
        private TransText userDescription;
        private TransHyperlink userEmailLink;
        
        private SupportHistoryDetailsResetRunnable(Display display,
                TransLabel packageIdLabel, TransLabel supportBundleStatus,
                TransText comment, TransText userDescription,
                TransHyperlink userEmailLink) {
            this.display = display;
            this.packageIdLabel = packageIdLabel;
            this.supportBundleStatus = supportBundleStatus;
            this.comment = comment;
            this.userDescription = userDescription;
            this.userEmailLink = userEmailLink;
        }

        public void run() {
            // Runnables queued with asyncExec may run after the display is closed, and setting
            // text on disposed widgets would throw, so the whole update is skipped.
            if( !display.isDisposed() ) {
                packageIdLabel.setText("Package: ");
                supportBundleStatus.setText("Status: ");
                comment.setText("");
                userDescription.setText("");
                userEmailLink.setText("");
            }        
        }
        
    }

    /**
     * Copies one bundle's fields into the detail widgets on the UI thread. The bundle reference is
     * fixed when the runnable is built, so a later setSupportBundle call does not change what an
     * already queued update shows.
     */
    private static final class SupportHistoryDetailsSectionRefreshRunnable implements Runnable {
        private final Display display;
        private DeliverySupportBundleMetadata supportBundle;
        private TransLabel packageIdLabel;
        private TransLabel supportBundleStatus;
        private TransText comment;
        private TransText userDescription;
        private TransHyperlink userEmailLink;
        private Composite parent;
        private UserEmailLinkSelectionListener emailLinkSelectionListener;
        
        private SupportHistoryDetailsSectionRefreshRunnable(
                DeliverySupportBundleMetadata supportBundle, TransLabel packageIdLabel,
                TransLabel supportBundleStatus, TransText comment,
                TransText userDescription, TransHyperlink userEmailLink, UserEmailLinkSelectionListener listener,
                Composite parent, Display display) {
            this.supportBundle = supportBundle;
            this.packageIdLabel = packageIdLabel;
            this.supportBundleStatus = supportBundleStatus;
            this.comment = comment;
            this.userDescription = userDescription;     
            this.userEmailLink = userEmailLink;       
            this.emailLinkSelectionListener = listener;
            this.parent = parent;
            this.display = display;
        }

        public void run() {
            if( !display.isDisposed()) {
                // The listener gets the bundle before the link text changes. A click after this
                // runs then mails the bundle now on screen, since the listener reads the address
                // from its bundle, not from the link text.
                emailLinkSelectionListener.setSupportBundle( supportBundle );
                
                // Example: a package named Base with id 42 is shown as "Package: Base (42)".
                packageIdLabel.setText( "Package: " + supportBundle.getPackageName() + " (" + supportBundle.getPackageId() + ")"  );
                supportBundleStatus.setText( "Status: " + supportBundle.getStatus().getLabel()  );
                
                // Null comment, description and email become empty strings, because SWT text
                // setters reject null.
                comment.setText( (supportBundle.getComment() == null) ? "" : supportBundle.getComment() );
                userDescription.setText( (supportBundle.getUserDescription() == null) ? "" : supportBundle.getUserDescription() );
                userEmailLink.setText( (supportBundle.getEmail() == null) ? "" : supportBundle.getEmail() );              
                
                // parent is the label composite. Packing it with changed set to true recomputes
                // its size, so a longer package name or email is not clipped to the width of the
                // previous values.
                parent.redraw();
                parent.pack( true );
            }            
            
        }
        
    }    
    
    private IAdminDashboard dashboard;
    private TransGroup group;
    /**
     * Bundle last passed to setSupportBundle. Refresh reads it when it queues an update.
     */
    private DeliverySupportBundleMetadata supportBundle;
    private TransLabel packageIdLabel;
    private TransLabel supportBundleStatus;
    private TransText comment;
    
    private TransText userDescription;
    private TransHyperlink userEmailLink; 
    private TransComposite labelComposite; // labels containing the package, status and email data
    /**
     * Single listener attached to userEmailLink in createControls. Each refresh runnable gives it
     * the bundle being shown.
     */
    private UserEmailLinkSelectionListener emailLinkSelectionListener;
    private DownloadSupportBundleAction downloadAction;    
    
    /**
     * Opens the system mail client on a mailto URI built from the bundle's email when the link is
     * clicked. With no bundle yet, or a bundle without an email, a click does nothing.
     */
    private static final class UserEmailLinkSelectionListener extends SelectionAdapter {
        
        private DeliverySupportBundleMetadata supportBundle;

        public void widgetSelected(SelectionEvent e) {
            try {
                if( supportBundle != null && supportBundle.getEmail() != null ) {
                    // An email value x becomes the string mailto:x, which URIUtil parses into a
                    // URI and which is then converted to a URL for BrowserServices.
                    BrowserServices.openURL( URIUtil.fromString( "mailto:" + supportBundle.getEmail() ).toURL() );
                }
            } catch( Exception ex ){                
                DeliveryLog.io().log(Level.SEVERE, "Can not open email client", ex);                
            }
        }
        
        public void setSupportBundle( DeliverySupportBundleMetadata supportBundle ) {
            this.supportBundle = supportBundle;
        }
    }
    
    public SupportHistoryDetailsSection(IAdminDashboard dashboard) {
        this.dashboard = dashboard;
    }

    public IAdminDashboard getDashboard() {
        return dashboard;
    }
    
    /**
     * Builds the widget tree. It must run before setSupportBundle, refresh or reset, which all use
     * fields set here. The group has two equal columns. The label block spans both, and below it
     * the user description block and the admin comment block sit side by side, one per column.
     */
    protected void createControls(TransComposite composite) {
        
        ITransBrandingProvider branding = getDashboard().getBranding();
        group = new TransGroup("supportlistgroup", branding, composite);
        
        GridLayout layout = new GridLayout( 2, true );
        layout = GridLayoutUtil.toGroupLayout(layout);
        group.setLayout(layout);
       
        GridData gridData = GridLayoutUtil.toGroupData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
        // Preferred size of 350 by 250 pixels. FILL alignment with grab set in both directions
        // still lets the group grow beyond it.
        gridData.heightHint = 250;
        gridData.widthHint = 350;        
        group.setLayoutData(gridData);
        group.setText("Assistance Request Details");
        group.setAccessControl(new DeliveryGroupBasedAccessControl());
        
        // Inner grid of two unequal columns. The package and status labels each span both columns,
        // while the email caption and the link share one row.
        labelComposite = new TransComposite("supportlabelhistorydetials", branding, group, SWT.NONE);
        layout = new GridLayout( 2, false );
        layout = GridLayoutUtil.toNoMarginLayout(layout);
        layout.verticalSpacing = 1;
        labelComposite.setLayout(layout);        
        // Horizontal span 2 makes the label block take the full width of the group's two-column
        // grid.
        gridData = new GridData( SWT.FILL, SWT.FILL, true, false, 2, 1 );
        labelComposite.setLayoutData(gridData);
        
        packageIdLabel =  new TransLabel(branding, labelComposite);
        packageIdLabel.setBackgroundContributor(group);
        packageIdLabel.setText("Package: ");
        gridData = new GridData( SWT.FILL, SWT.TOP, true, false, 2, 1 );
        packageIdLabel.setLayoutData(gridData);   
        
        supportBundleStatus = new TransLabel(branding, labelComposite);
        supportBundleStatus.setBackgroundContributor(group);
        supportBundleStatus.setText("Status: ");
        gridData = new GridData( SWT.FILL, SWT.TOP, true, false, 2, 1 );
        supportBundleStatus.setLayoutData(gridData);          

        TransLabel userEmailLabel = new TransLabel(branding, labelComposite);
        userEmailLabel.setBackgroundContributor(group);
        userEmailLabel.setText("User email: ");
        gridData = new GridData( SWT.LEFT, SWT.TOP, false, false );
        userEmailLabel.setLayoutData(gridData);
        
        userEmailLink = new TransHyperlink("supportuseremail", branding, labelComposite);
        userEmailLink.setBackgroundContributor(group);
        userEmailLink.setText("");
        gridData = new GridData( SWT.FILL, SWT.TOP, true, false );
        userEmailLink.setLayoutData(gridData);
        // The listener starts with no bundle, so clicks before the first refresh do nothing.
        emailLinkSelectionListener = new UserEmailLinkSelectionListener();
        userEmailLink.addSelectionListener( emailLinkSelectionListener );
        
        // The parameter is reused to hold the user description block. The composite passed in is
        // not needed once the group exists.
        composite = new TransComposite("supportlabelhistorydetialsuserdetails", branding, group, SWT.NONE );
        layout = new GridLayout();
        layout = GridLayoutUtil.toNoMarginLayout(layout);
        layout.verticalSpacing = 1;
        composite.setLayout( layout );       
        // Grabs spare space so the description block fills its column. The vertical indent of 5
        // pixels separates it from the label block above.
        GridData specialData = new GridData( SWT.FILL, SWT.FILL, true, true  );
        specialData.verticalIndent = 5;
        composite.setLayoutData( specialData );
        
        TransLabel userDescLabel = new TransLabel(branding, composite);
        userDescLabel.setBackgroundContributor(group);
        userDescLabel.setText("User description: ");
        specialData = new GridData( SWT.FILL, SWT.TOP, true, false  );
        userDescLabel.setLayoutData( specialData ); 
        
        // Read-only, wrapping and multi-line with a vertical scrollbar, so a long description can
        // be scrolled and read but not edited here.
        userDescription = new TransText("support-bundle-comment", branding, composite, SWT.BORDER | SWT.V_SCROLL |
                SWT.WRAP | SWT.MULTI | SWT.READ_ONLY );
        specialData = new GridData( SWT.FILL, SWT.FILL, true, true );
        userDescription.setLayoutData( specialData );            
        
        // Second block, which lands in the group's other column. It holds the admin comments and
        // uses the same layout as the description block.
        TransComposite composite2 = new TransComposite("supportlabelhistorydetialscomments", branding, group, SWT.NONE );
        layout = new GridLayout();
        layout = GridLayoutUtil.toNoMarginLayout(layout);
        layout.verticalSpacing = 1;
        composite2.setLayout( layout );       
        GridData specialData2 = new GridData( SWT.FILL, SWT.FILL, true, true  );
        specialData2.verticalIndent = 5;
        composite2.setLayoutData( specialData2 );
                
        TransLabel commentLabel = new TransLabel(branding, composite2);
        commentLabel.setBackgroundContributor(group);
        commentLabel.setText("Admin comments: ");
        specialData2 = new GridData( SWT.FILL, SWT.TOP, true, false  );
        commentLabel.setLayoutData( specialData2 );             
       
        comment = new TransText("support-bundle-comment", branding, composite2, SWT.BORDER | SWT.V_SCROLL |
                SWT.WRAP | SWT.MULTI | SWT.READ_ONLY );
        specialData2 = new GridData( SWT.FILL, SWT.FILL, true, true );
        comment.setLayoutData( specialData2 );
        
        // The action has no bundle until setSupportBundle forwards one through setSupport.
        downloadAction = new DownloadSupportBundleAction(getDashboard(), group);
        group.addAction( downloadAction );         
    }

    /**
     * Stores the bundle and forwards it to the download action. The widgets change only after a
     * following refresh. createControls must have run first, since downloadAction is created
     * there.
     */
    public void setSupportBundle(DeliverySupportBundleMetadata supportBundle) {
        this.supportBundle = supportBundle;
        this.downloadAction.setSupport( supportBundle );
    }

    public DeliverySupportBundleMetadata getSupportBundle() {
        return supportBundle;
    }
           
    
    /**
     * Queues the update and returns at once, so the widgets show the new bundle only once the UI
     * thread processes the queue. The current supportBundle is captured now, not when the runnable
     * executes.
     */
    public void refresh() {               
        Display display = group.getDisplay();
        if (display != null) {
            display.asyncExec(new SupportHistoryDetailsSectionRefreshRunnable(supportBundle, packageIdLabel,
                    supportBundleStatus, comment, userDescription, 
                    userEmailLink, emailLinkSelectionListener, labelComposite,
                    display));
        }      
    }

    /**
     * Queues a runnable that blanks the detail widgets. Like refresh, it returns before the
     * widgets change.
     */
    public void reset() {
        Display display = group.getDisplay();
        if (display != null) {
            display.asyncExec(new SupportHistoryDetailsResetRunnable(display, packageIdLabel,
                    supportBundleStatus, comment, userDescription, userEmailLink ));
        }                     
    }    
    
}
