/*
 * Shows the components that block or warn about the promotion of a package, in a dialog whose
 * whole content depends on one flag. In error mode it shows an error image, a fixed explanation
 * and a single OK button. In warning mode it shows a warning image, a different explanation, a
 * Cancel button and a Continue Promotion button that records the choice and closes the shell. The
 * sorted errors set feeds a table viewer, whose content provider returns the set as an array and
 * whose visualization maps each entry to a component column and a message column.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransDialog;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.CommitError;

import java.text.MessageFormat;
import java.util.SortedSet;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

class ComponentsPromotionErrorDialog extends TransDialog {
    
    /**
     * Set in the constructor from isError and applied to the shell in configureShell.
     */
    private String title;
    
    /**
     * Kept by reference from the caller; the content provider reads this field each time elements
     * are requested.
     */
    private SortedSet<ComponentError> errors;
    
    private Button okButton;
    
    private Button continueButton;
    
    private ITransDialogBrandingProvider branding;
    
    private String packageName;
    
    /**
     * True selects error mode and false selects warning mode for the title, image, message text
     * and buttons.
     */
    boolean isError;
    
    //Option in case of warnings
    private boolean continuePromotion;

    
    /**
     * The title is fixed here, before the shell exists, so configureShell can use it.
     * continuePromotion starts false, and only the Continue Promotion button sets it.
     */
    protected ComponentsPromotionErrorDialog (ITransDialogBrandingProvider dialogBranding, Shell shell,boolean isError,String packageName, SortedSet<ComponentError> errors) {
        super ( dialogBranding, shell );        
        this.isError=isError;
        if(isError){
            title="Cannot Promote";
        }else{
            title="Promote Warning";            
        }
        this.errors=errors;
        this.branding=dialogBranding;
        this.packageName=packageName;
        this.continuePromotion=false;
    }

    
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell ( newShell );
        if ( title != null )
            newShell.setText ( title );
    }
    
    @Override
    protected void createButtonsForButtonBar(Composite parent) {        
        // Error mode offers only OK, as the default button. Warning mode makes Cancel the default,
        // so pressing Enter does not continue, and adds Continue Promotion under PROCEED_ID.
        if(isError){
            okButton = createButton(parent, IDialogConstants.OK_ID,getDialogBranding().getOKButtonLabel(), true);            
        }else{
            okButton = createButton(parent, IDialogConstants.CANCEL_ID,getDialogBranding().getCancelButtonLabel(), true);
            continueButton = createButton(parent, IDialogConstants.PROCEED_ID,"Continue Promotion", false);
            continueButton.addSelectionListener(new ContinuePromotionListener(this));            
        }        
    }
    
    /**
     * True only after Continue Promotion was pressed; it stays false after Cancel, after OK or
     * when the window is closed.
     */
    public boolean isContinuePromotion() {
        return continuePromotion;
    }


    public void setContinuePromotion(boolean continuePromotion) {
        this.continuePromotion = continuePromotion;
    }


    /**
     * Creates the dialog from the same arguments as the constructor, re-applies its current shell
     * style and opens it; the instance stays local to this method.
     */
    public static void open(ITransDialogBrandingProvider dialogBranding, Shell shell,boolean isError,String packageName, 
            SortedSet<ComponentError> errors) {        
        ComponentsPromotionErrorDialog d = new ComponentsPromotionErrorDialog(dialogBranding, shell,isError,packageName,errors);
        d.setShellStyle ( d.getShellStyle () ); 
        d.open ();
    }
    
    /**
     * Two columns: the image label in the first, the text and table in the second. Outer margins
     * and the horizontal gap are 10 pixels, and rows are 5 pixels apart.
     */
    private GridLayout createGridLayout() {
        GridLayout layout = new GridLayout ( 2, false );
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.marginBottom = 10;
        layout.marginLeft = 10;
        layout.marginRight = 10;
        layout.marginTop = 10;
        layout.horizontalSpacing = 10;
        layout.verticalSpacing = 5;
        return layout;
    }
    
    @Override
    protected Control createDialogArea(Composite parent_) {
        TransComposite parent = new TransComposite ( "componentserrorsdialog",getBranding(), parent_ );
        parent.setLayoutData ( new GridData ( GridData.FILL_BOTH ) );
        parent.setLayout ( createGridLayout () );
        Image image=null;
        if(isError){
            image = branding.getMessageDialogImage( MessageDialog.ERROR );        
        }else{
            image = branding.getMessageDialogImage( MessageDialog.WARNING );
        }
        // The icon label is added only when the branding supplies an image. It spans two rows, so
        // it sits beside both the message and the table.
        if ( image != null ) {
            TransLabel label = new TransLabel (getBranding(),  parent );
            // Makes the image's transparent pixel draw in the label's background color.
            image.setBackground ( label.getBackground () );
            label.setImage ( image );
            GridData gd = new GridData ( SWT.LEFT, SWT.CENTER, false, true );
            gd.verticalSpan = 2;
            label.setLayoutData ( gd );
        }
        TransLabel l = new TransLabel ( getBranding(),parent );
        GridData textLayoutData = new GridData ( SWT.FILL, SWT.CENTER, true, false );
        // Sets the preferred width of the message to 400 pixels.
        textLayoutData.widthHint = 400;
        l.setLayoutData (textLayoutData );
        if(isError){
            l.setText(MessageFormat.format("{0} could not be promoted due to incompatible MyEclipse licenses. In order to promote this package, assign an appropriate license as indicated below. Alternatively you can remove the incompatible components.", packageName));    
        }else{
            l.setText(MessageFormat.format("{0} contains components which are incompatible with the platforms you have selected in your access policy. If you continue with the promotion of this package, these components will not be installed on the indicated platforms." , packageName));
        }
        ErrorsVisualization errorsVisualization = new ErrorsVisualization(getBranding());
        TransTableViewer transViewer=errorsVisualization.createViewer(parent);
        // The table fills the space left over and asks for 600 by 100 pixels.
        GridData gd = new GridData ( SWT.FILL, SWT.FILL, true, true );
        gd.widthHint = 600;
        gd.heightHint = 100;
        transViewer.getTable ().setLayoutData ( gd );
        transViewer.setContentProvider(new ErrorContentProvider());
        // The content provider ignores this input and reads the errors field, which refers to the
        // same set here.
        transViewer.setInput(this.errors);
        transViewer.addFilter( new ErrorFilter() );
        applyDialogFont ( parent );
        return parent;
    }
    
    private final class ContinuePromotionListener extends SelectionAdapter {
        ComponentsPromotionErrorDialog dialog;
        
        public ContinuePromotionListener(ComponentsPromotionErrorDialog dialog){
            this.dialog=dialog;
        }
        
        /**
         * Sets the flag before closing the shell, so the choice is recorded before the dialog goes
         * away.
         */
        public void widgetSelected(SelectionEvent e) {            
            dialog.setContinuePromotion( true );
            dialog.getShell ().close ();                        
        }
    }
    
    private class ErrorFilter extends ViewerFilter {        
        
        /**
         * Hides a CommitError whose id equals "eclipse.version.error"; every other element passes.
         */
        public boolean select(Viewer viewer, Object parentElement, Object element) {
            if(element instanceof CommitError){
                CommitError commitError=(CommitError)element;
                if(commitError.getId().equals("eclipse.version.error")){
                    return false;
                }
            }
            return true;
        }
    }
    
    private class ErrorContentProvider implements IStructuredContentProvider {        
        public void dispose() {         
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {     
        }

        /**
         * Returns the errors in the set's ascending sort order, whatever inputElement is.
         */
        public Object[] getElements( Object inputElement ) {
            return errors.toArray();
        }
        
    }
    
    private class ErrorsVisualization extends TraditionalTransTableVisualization<ComponentError, ErrorsColumns> {

        public ErrorsVisualization(ITransBrandingProvider brandingProvider) {
            super( "errors", brandingProvider, ErrorsColumns.class );
        }

        /**
         * COMPONENT shows the title and MESSAGE shows the error text; any other column gets null.
         */
        protected String getText(ComponentError element,ErrorsColumns columnType) {           
            switch(columnType){
            case COMPONENT:
                return element.getTitle();
            case MESSAGE:                
                return element.getError();
            default:
                return null;
            }            
        }
        
        @Override
        protected int compare(ComponentError componentError, ComponentError compareComponent) {
            return 0;
        }

        @Override
        protected ColumnLayoutData getColumnLayoutData(ErrorsColumns columnType, TransTableViewer tableViewer) {
            // Both columns get the same weight of 100, so each takes an equal share of the table
            // width.
            return new ColumnWeightData(100);
        }

        @Override
        protected String getColumnHeader(ErrorsColumns columnType) {
            switch(columnType){
            case COMPONENT:
                return "MyEclipse Component";
            case MESSAGE:                
                return "Error";
            default:
                return null;
            }            
        }        
        
    }

    /**
     * Each constant is one table column, handled by the switches in getText and getColumnHeader.
     */
    private enum ErrorsColumns {
        COMPONENT, MESSAGE
    }
    

}
