/*
 * Provides a reusable SWT panel that lists key/value delivery package properties for one OS scope
 * and lets the user add, edit and remove them. Subclasses own the data: they supply the working
 * set shown in the table and the persisted set used for key clash checks, place the three actions
 * through addHeaderAction, and react through applyChanges and doActionsRedraw. createControls must
 * run before populate, because populate feeds the working set into the viewer that createControls
 * builds. Each action opens a dialog, changes the working set or the selected property in place,
 * then repopulates the table and calls applyChanges. doApply copies a non-empty working set into a
 * properties object.
 */
package com.privavik.pulse.tools.delivery.admin.api;

import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransSelectionAwareAction;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransDialog;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.OSScope;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageProperties;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageProperty;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;

import java.text.MessageFormat;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public abstract class PropertiesComposite implements IPropertyComposite {

    /**
     * Root panel returned by getControl; set by createControls and replaceable through setControl.
     */
    private TransComposite composite;
    /**
     * Stays null until createControls runs, so populate and the edit and remove actions depend on
     * that call having happened first.
     */
    private TransTableViewer propertiesViewer;
    private IAdminDashboard dashboard;
    /**
     * OSScope.ALL means properties with no OS; any other scope means properties whose OS equals
     * scope.getOs().
     */
    private OSScope scope;

    public PropertiesComposite( OSScope scope, IAdminDashboard dashboard ) {
        this.scope = scope;
        this.dashboard = dashboard;
    }
    
    protected IAdminDashboard getDashboard() {
        return dashboard;
    }
    
    /**
     * Called after each confirmed add, edit or remove, once the working set has changed and the
     * table has been refreshed.
     */
    protected abstract void applyChanges();
    
    /**
     * Live set the table shows; add and remove change it in place, edit changes its elements in
     * place, and doApply copies it.
     */
    protected abstract SortedSet<DeliveryPackageProperty> getWorkingProperties();
    
    /**
     * Its raw entries for this panel's scope are the keys the dialog treats as taken; a null
     * result makes the duplicate check run against an empty set.
     */
    protected abstract DeliveryPackageProperties getPersistedProperties();
    
    public OSScope getScope() {
        return scope;
    }
    
    /**
     * Called by the edit and remove actions only when their enabled flag flips, so the header can
     * redraw their buttons.
     */
    protected abstract void doActionsRedraw();

    public void createControls( Composite parent, 
                                ITransBackgroundContributor backgroundContributor ) {
        // create the properties composite and set its layout
        composite = new TransComposite( "propertiescomp",  dashboard.getBranding(), parent );
        // Zero margins let the panel sit flush inside its parent.
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        composite.setLayout( gridLayout );
        GridData layoutData = new GridData( SWT.FILL, SWT.FILL, true, true );
        composite.setLayoutData( layoutData );
        composite.setBackgroundContributor( backgroundContributor );
        
        // The actions are created and handed to addHeaderAction before the table exists; they read
        // propertiesViewer only when run, so the null viewer at this point is not touched.
        AddPropertyAction addAction = new AddPropertyAction( this );
        addHeaderAction( addAction );
        EditPropertyAction editAction = new EditPropertyAction( this );
        addHeaderAction( editAction );
        RemovePropertyAction removeAction = new RemovePropertyAction( this );
        addHeaderAction( removeAction );

        PropertiesVisualization propertiesVisualization = new PropertiesVisualization( dashboard.getBranding() );
        propertiesViewer = propertiesVisualization.createViewer( composite );
        GridData propertiesData = new GridData( SWT.FILL, SWT.FILL, true, true );
        // Gives the table a preferred height of 100 pixels even when it holds no rows.
        propertiesData.heightHint = 100;
        propertiesViewer.getTable().setLayoutData( propertiesData );
        propertiesViewer.getTable().setBackgroundContributor( backgroundContributor );
        // ArrayContentProvider accepts the SortedSet passed by populate and yields its elements as
        // rows.
        propertiesViewer.setContentProvider( new ArrayContentProvider() );
        // The filter is what limits the rows to this scope, since populate always passes the whole
        // working set.
        propertiesViewer.addFilter( new PropertyScopeFilter( getScope() ) );
        // Edit and remove follow the selection so their enabled flags track whether a property row
        // is selected.
        propertiesViewer.addSelectionChangedListener( removeAction );
        propertiesViewer.addSelectionChangedListener( editAction );
    }

    /**
     * Called three times by createControls, in the order add, edit, remove; the subclass decides
     * where the buttons appear.
     */
    protected abstract void addHeaderAction( ITransAction action );

    /**
     * Resets the viewer input to the current working set, which the scope filter then narrows; a
     * null working set leaves the table as it was.
     */
    public void populate() {
        if( getWorkingProperties() != null )
            propertiesViewer.setInput( getWorkingProperties() );
    }
    
    public Control getControl() {
        return composite;
    }

    protected TransTableViewer getPropertiesViewer() {
        return propertiesViewer;
    }

    /**
     * For ALL, a property with os null or "" passes and one with os "a" is hidden; for a scope
     * whose getOs() is "a", only properties with os exactly "a" pass. Elements that are not
     * properties never pass.
     */
    private final class PropertyScopeFilter extends ViewerFilter {

        private final OSScope scope;
        
        public PropertyScopeFilter( OSScope scope ) {
            this.scope = scope;
        }
        
        public boolean select( Viewer viewer, Object parentElement, Object value ) {
            if( value instanceof DeliveryPackageProperty ) {
                DeliveryPackageProperty property = (DeliveryPackageProperty)value;
                if( OSScope.ALL == scope ) {
                    if( property.getOs() != null && property.getOs().length() != 0 )
                        return false;
                } else {
                    // The null check comes first so equals always compares against a real string;
                    // scope.getOs() must be non-null for any non-ALL scope.
                    if( property.getOs() == null || !scope.getOs().equals( property.getOs() ) )
                        return false;
                }

                return true;
            }
            return false;
        }
    }
    
    /**
     * Supplies column headers, widths and cell text for the table; rows are ordered by
     * DeliveryPackageProperty.compareTo.
     */
    private final class PropertiesVisualization extends TraditionalTransTableVisualization<DeliveryPackageProperty, PropertiesColumns> {

        public PropertiesVisualization( ITransBrandingProvider brandingProvider ) {
            super( "properties", brandingProvider, PropertiesColumns.class );
        }

        /**
         * Routes through the outer getTableStyleBits so subclasses can change the table style; the
         * default is SWT.BORDER.
         */
        protected int getStyleBits() {
            return getTableStyleBits();
        }

        
        @Override
        protected String getText( DeliveryPackageProperty varData, PropertiesColumns column ) {
            // The empty string covers any column without a case.
            String text = "";
            switch( column ) {
                case KEY: text = varData.getKey(); break;
                case VALUE: text = varData.getValue(); break;
                default: break;
            }
            return text;
        }

        @Override
        protected int compare( DeliveryPackageProperty first, DeliveryPackageProperty second ) {
            return first.compareTo( second );
        }

        @Override
        protected ColumnLayoutData getColumnLayoutData( PropertiesColumns column, TransTableViewer table ) {
            switch( column ) {
                // Weights 30 and 70 split the table width between key and value in a 3:7 ratio.
                case KEY: return new ColumnWeightData( 30 );
                case VALUE: return new ColumnWeightData( 70 );
                default: return new ColumnWeightData( 100 );
            }
        }

        @Override
        protected String getColumnHeader( PropertiesColumns column ) {
            return column.getHeader();
        }
    }

    /**
     * Table columns, each carrying the header text that getColumnHeader returns.
     */
    private enum PropertiesColumns {
        
        KEY( "Key" ), VALUE( "Value" );

        private String header;
        
        private PropertiesColumns( String header ) {
            this.header = header;
        }
        
        public String getHeader() {
            return header;
        }
    }

    /**
     * Always enabled; builds a new property from the dialog input and adds it to the working set.
     */
    private final class AddPropertyAction implements ITransAction {
        private final PropertiesComposite tab;

        public AddPropertyAction( PropertiesComposite tab ) {
            this.tab = tab;
        }

        public Image getImage() {
            return dashboard.getImages().get( AdminConsoleKeys.COMMON_ADD_16 );
        }

        public String getText() {
            return "Add Property";
        }

        /**
         * row and col are not used. Keys count as taken only when they appear in
         * getPersistedProperties() for this scope, not merely in the working set.
         */
        public void run( int row, int col ) {
            TransDialogBrandingProvider brandingProvider = new TransDialogBrandingProvider( dashboard.getBranding(), dashboard );
            String title = "Add Property";
            String message = "Enter the key and value for the property.";
            SortedSet<DeliveryPackageProperty> currentProperties;
            // A null persisted object falls back to an empty set, so the dialog then checks only
            // for blank fields.
            if( getPersistedProperties() != null )
                currentProperties = getPersistedProperties().getRawProperties( tab.getScope() );
            else
                currentProperties = new TreeSet<DeliveryPackageProperty>();
            PropertyInputDialog propertyDialog = new PropertyInputDialog( brandingProvider, tab.getControl().getShell(), 
                                                                          title, message, currentProperties );

            // getKey and getValue are filled only when OK was pressed, so they are read inside
            // this branch.
            if( propertyDialog.open() == Window.OK ) {
                String key = propertyDialog.getKey();
                String value = propertyDialog.getValue();

                DeliveryPackageProperty property = new DeliveryPackageProperty();
                property.setKey( key );
                property.setValue( value );
                // For a non-ALL scope the property takes that scope's OS so the scope filter keeps
                // it visible; under ALL no OS is assigned.
                if( OSScope.ALL != tab.getScope() ) {
                    property.setOs( tab.getScope().getOs() );
                }
                // Added before populate so the refreshed table shows it, and before applyChanges
                // so the subclass sees the new entry.
                getWorkingProperties().add( property );
                tab.populate();
                applyChanges();
            }
        }

        public boolean isEnabled() {
            return true;
        }
    }

    /**
     * Key and value input shared by add and edit; OK is enabled only while both fields are
     * non-blank and the key is not among currentProperties, except that an edit may keep its
     * original key.
     */
    private class PropertyInputDialog extends TransDialog {
        
        private String title;
        private String message;
        /**
         * Properties whose keys count as taken; supplied by the caller and only read here.
         */
        private SortedSet<DeliveryPackageProperty> currentProperties;

        private TransText keyText;
        private ControlDecoration keyDecoration;
        private TransText valueText;
        private ControlDecoration valueDecoration;
        /**
         * Copied from the text fields when a button is pressed, because JFace disposes the widgets
         * once the dialog closes; both are null after any button other than OK.
         */
        private String key;
        private String value;
        /**
         * When set, the fields start with its key and value, and its own key passes the duplicate
         * check.
         */
        private DeliveryPackageProperty propertyToEdit;
        
     // constructors
        public PropertyInputDialog( ITransDialogBrandingProvider brandingProvider, Shell parentShell, 
                                    String title,  String message, SortedSet<DeliveryPackageProperty> currentProperties ) {
            super( brandingProvider, parentShell );
            this.title = title;
            this.message = message;
            this.currentProperties = currentProperties;
        }
        
        /**
         * Must be called before open, because createDialogArea reads this field while building the
         * fields.
         */
        public void setPropertyToEdit( DeliveryPackageProperty propertyToEdit ) {
            this.propertyToEdit = propertyToEdit;
        }

     // methods
        protected void buttonPressed( int buttonId ) {
            // retrieve resulting input
            if( buttonId == IDialogConstants.OK_ID ) {
                key = keyText.getText();
                value = valueText.getText();
            } 
            else {
                // Any button other than OK clears both results, so a caller reading them after
                // cancel gets null.
                key = null;
                value = null;
            }
            
            // super.buttonPressed closes the dialog and sets the return code that open hands back.
            super.buttonPressed( buttonId );
        }
        
        /**
         * A null title leaves the shell's default text.
         */
        protected void configureShell( Shell newShell ) {
            super.configureShell( newShell );
            
            // set the title if set at creation
            if( title != null ) {
                newShell.setText( title );
            }
        }
        
        /**
         * JFace builds the button bar after createDialogArea, so keyText already exists for
         * setFocus, and this is the first validateInput call that finds the OK button; the earlier
         * call in createDialogArea only sets the decorations.
         */
        protected void createButtonsForButtonBar( Composite parent ) {
            // OK button
            createButton( parent, IDialogConstants.OK_ID, getDialogBranding().getOKButtonLabel(), true );
            
            // Cancel button
            createButton( parent, IDialogConstants.CANCEL_ID, getDialogBranding().getCancelButtonLabel(), false );
            
            // apply the initial validation now that the OK button exists
            validateInput();
            
            // set focus on key text box  
            keyText.setFocus();
        }
        
        /**
         * Lays out a two-column grid: the message spans both columns, then a label and text row
         * for the key and for the value, each text with a hidden error decoration and a listener
         * that revalidates on every change.
         */
        protected Control createDialogArea( Composite parent ) {
            // create composite
            TransComposite composite = new TransComposite( "propertiesdialog", getBranding(), parent );
            GridLayout gridLayout = new GridLayout( 2, false );
            gridLayout.marginWidth = 0;
            gridLayout.marginHeight = 0;
            gridLayout.marginBottom = 10;
            gridLayout.marginLeft = 10;
            gridLayout.marginRight = 10;
            gridLayout.marginTop = 10;
            gridLayout.horizontalSpacing = 10;
            gridLayout.verticalSpacing = 10;
            composite.setLayout( gridLayout );
            GridData gridData = new GridData( GridData.FILL_BOTH );
            composite.setLayoutData( gridData );

            applyDialogFont( composite );
            
            // create message
            TransLabel label = new TransLabel( getBranding(), composite );
            label.setText( message );
            GridData messageData = new GridData( SWT.FILL, SWT.CENTER, false, false, 2, 1 );
            // 300 dialog units, converted to pixels from the dialog font, set the preferred width
            // of the message and so of the dialog.
            messageData.widthHint = convertHorizontalDLUsToPixels( 300 );
            label.setLayoutData( messageData );
            
            // create key label
            label = new TransLabel( getBranding(), composite );
            label.setText( "Key:"  );
            GridData keyData = new GridData( SWT.FILL, SWT.CENTER, false, false );
            label.setLayoutData( keyData );
            
            // create key text box
            keyText = new TransText( "key", getBranding(), composite, SWT.SINGLE );
            gridData = new GridData( SWT.FILL, SWT.TOP, true, false );
            gridData.horizontalIndent = 6;
            keyText.setLayoutData( gridData );
            // add validation
            keyDecoration = new ControlDecoration( keyText, SWT.LEFT | SWT.TOP );
            keyDecoration.hide();
            keyText.addModifyListener( new TextModifyListener() );

            // create value label
            label = new TransLabel( getBranding(), composite );
            label.setText( "Value:" );
            GridData valueData = new GridData( SWT.FILL, SWT.CENTER, false, false );
            label.setLayoutData( valueData );
            
            // create value text box
            valueText = new TransText( "value", getBranding(),  composite, SWT.SINGLE );
            gridData = new GridData( SWT.FILL, SWT.TOP, true, false );
            gridData.horizontalIndent = 6;
            valueText.setLayoutData( gridData );
            // add validation
            valueDecoration = new ControlDecoration( valueText, SWT.LEFT | SWT.TOP );
            valueDecoration.hide();
            valueText.addModifyListener( new ValueModifyListener() );
            
          //edit the existing property
            if( propertyToEdit != null ) {
                keyText.setText( propertyToEdit.getKey() );
                valueText.setText( propertyToEdit.getValue() );
            }
           
            // Covers the add case, where no setText happened, so empty fields are flagged from the
            // start.
            validateInput();
            // Applied again so the font also reaches the labels and texts created after the first
            // call.
            applyDialogFont( composite );
            return composite;
        }

        public String getKey() {
            return key;
        }
        
        public String getValue() {
            return value;
        }
        
        /**
         * Runs both checks, shows or hides each decoration and enables OK only when both errors
         * are null; getButton returns null before the button bar exists, so calls made earlier
         * only update the decorations.
         */
        protected void validateInput() {
            String keyError = validateKey();
            updateDecoration( keyDecoration, keyError );                    
            String valueError = validateValue();
            updateDecoration( valueDecoration, valueError );
            boolean valid = keyError == null && valueError == null;
            Button button = getButton( IDialogConstants.OK_ID );
            if( button != null ) {
                if( button.getEnabled() != valid ) {
                    button.setEnabled( valid );
                }
            }
        }
        
        /**
         * Trims before checking, so "  " counts as empty and " k" clashes with an existing "k",
         * although buttonPressed later stores the untrimmed text. An edit whose trimmed text
         * equals its original key returns before the scan.
         */
        private String validateKey() {
            String key = keyText.getText().trim();
            if( key.length() == 0 ) {
                return "Key is required";
            }
            else if( propertyToEdit != null && propertyToEdit.getKey().equals( key ) ){ 
              //if editing the existing key, then it is ok to have duplicated key
                return null;
            }

            // Exact, case-sensitive comparison; the first equal key returns the error.
            for( DeliveryPackageProperty property : currentProperties ) {
                if( property.getKey().equals( key ) ) {
                    return "The key is already in use";
                }
            }
            return null;
        }
        
        /**
         * Only blankness is checked; any non-blank text is accepted.
         */
        private String validateValue() {
            String value = valueText.getText().trim();
            if( value.length() == 0 ) {
                return "Value is required";
            }
            return null;
        }
        
        /**
         * The error image is fetched from FieldDecorationRegistry on the first failure and kept,
         * so later calls only change the text and visibility.
         */
        private void updateDecoration( ControlDecoration decoration, String errorMessage ) {
            if( errorMessage != null ) {
                decoration.setDescriptionText( errorMessage );
                if( decoration.getImage() == null ) {
                    FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration( FieldDecorationRegistry.DEC_ERROR );
                    Image image = fieldDecoration.getImage();
                    decoration.setImage( image );
                }
                decoration.show();
            } 
            else {
                decoration.hide();
            }
        }
        
        /**
         * Both listeners rerun the full validation, because the OK state depends on the key and
         * value checks together.
         */
        private class TextModifyListener implements ModifyListener {
            public void modifyText( ModifyEvent e ) {
                validateInput();
            }
        }

        private final class ValueModifyListener implements ModifyListener {
            public void modifyText( ModifyEvent e ) {
                validateInput();
            }
        }
    }

    /**
     * Enabled only while the first selected element is a property; edits that property object in
     * place instead of replacing it in the working set.
     */
    private final class EditPropertyAction implements ITransSelectionAwareAction {

        private final PropertiesComposite tab;
        private boolean enabled = false;
        
        public EditPropertyAction( PropertiesComposite tab ) {
            this.tab = tab;
        }
        
        public Image getImage() {
            return dashboard.getImages().get( AdminConsoleKeys.COMMON_EDIT_16 );
        }

        public String getText() {
            return "Edit Argument";
        }

        /**
         * Reads the viewer's current selection itself and returns quietly when it is empty or its
         * first element is not a property.
         */
        public void run( int row, int col ) {
            IStructuredSelection selection = (IStructuredSelection) tab.getPropertiesViewer().getSelection();
            if( selection.isEmpty() || !shouldEnable( selection ) )
                return;
            DeliveryPackageProperty data = (DeliveryPackageProperty)selection.getFirstElement();
            
            TransDialogBrandingProvider brandingProvider = new TransDialogBrandingProvider( dashboard.getBranding(), dashboard );
            String title = "Edit Property";
            String message = "Enter the new key or value for the property.";
            // Same duplicate-key source as add; setPropertyToEdit exempts the edited property's
            // own key.
            SortedSet<DeliveryPackageProperty> currentProperties;
            if( getPersistedProperties() != null )
                currentProperties = getPersistedProperties().getRawProperties( tab.getScope() );
            else
                currentProperties = new TreeSet<DeliveryPackageProperty>();
            PropertyInputDialog propertyDialog = new PropertyInputDialog( brandingProvider, tab.getControl().getShell(), 
                                                                          title, message, currentProperties );
            propertyDialog.setPropertyToEdit( data );
            if( propertyDialog.open() == Window.OK ) {
                // The selected object is the same one held in the working set, since the viewer's
                // rows come from that set, so mutating it changes the set before populate
                // refreshes the table.
                data.setKey( propertyDialog.getKey() );
                data.setValue( propertyDialog.getValue() );
                tab.populate();
                applyChanges();
            }
        }
        
        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Recomputes the flag from the new selection and redraws only on a change; moving from one
         * property row to another keeps it true and triggers no redraw.
         */
        public void selectionChanged( SelectionChangedEvent event ) {
            boolean currentEnabled = this.enabled;
            
            IStructuredSelection selection = (IStructuredSelection)event.getSelection();
            if( selection.isEmpty() )
                this.enabled = false;
            else {
                this.enabled = shouldEnable( selection );
            }
            
            if( currentEnabled != this.enabled ) {
                doActionsRedraw();
            }
        }

        private boolean shouldEnable( IStructuredSelection selection ) {
            if( selection.getFirstElement() instanceof DeliveryPackageProperty )
                return true;
            else
                return false;
        }
    }

    /**
     * Asks for confirmation naming the key, then removes the first selected property from the
     * working set.
     */
    private final class RemovePropertyAction implements ITransSelectionAwareAction {
        private final PropertiesComposite tab;
        private boolean enabled = false;

        public RemovePropertyAction( PropertiesComposite tab ) {
            this.tab = tab;
        }

        public Image getImage() {
            return dashboard.getImages().get( AdminConsoleKeys.COMMON_REMOVE_16 );
        }

        public String getText() {
            return "Remove Argument";
        }

        public void run( int row, int col ) {
            IStructuredSelection selection = (IStructuredSelection) tab.getPropertiesViewer().getSelection();
            if( selection.isEmpty() || !shouldEnable( selection ) )
                return;
            
            DeliveryPackageProperty data = (DeliveryPackageProperty)selection.getFirstElement();

            TransDialogBrandingProvider brandingProvider = new TransDialogBrandingProvider( dashboard.getBranding(), dashboard );
            String title = "Remove Property";
            // MessageFormat places the key at {0}; only the pattern is parsed, so a key containing
            // braces or quotes appears unchanged.
            String message = MessageFormat.format( "Are you sure you want to remove {0}?", data.getKey() );
            if( TransMessageDialog.openConfirm( brandingProvider, tab.getControl().getShell(), title, message ) ) {
                // A SortedSet finds the element to remove by compareTo, so removal depends on the
                // property's ordering and not on equals.
                getWorkingProperties().remove( data );
                tab.populate();
                applyChanges();
            }
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Tracked separately from the edit action's flag, so a selection change that flips both
         * calls doActionsRedraw twice.
         */
        public void selectionChanged( SelectionChangedEvent event ) {
            boolean currentEnabled = this.enabled;
            
            IStructuredSelection selection = (IStructuredSelection)event.getSelection();
            if( selection.isEmpty() )
                this.enabled = false;
            else {
                this.enabled = shouldEnable( selection );
            }
            
            if( currentEnabled != this.enabled ) {
                doActionsRedraw();
            }
        }
        
        private boolean shouldEnable( IStructuredSelection selection ) {
            if( selection.getFirstElement() instanceof DeliveryPackageProperty )
                return true;
            else
                return false;
        }
    }

    /**
     * Returns the given object, or a new one when it is null, holding a fresh TreeSet copy of the
     * working set that shares the property objects; an empty working set returns null and leaves
     * the argument untouched. For example, two working properties with a null argument give a new
     * object holding those two, and zero give null.
     */
    protected DeliveryPackageProperties doApply( DeliveryPackageProperties deliveryProperties ) {
        if( getWorkingProperties().size() > 0 ) {
            if( deliveryProperties == null )
                deliveryProperties = new DeliveryPackageProperties();
            deliveryProperties.setProperties( new TreeSet<DeliveryPackageProperty>( getWorkingProperties() ) );
            return deliveryProperties;
        }
        
        return null;
    }

    /**
     * Replaces the root panel returned by getControl; a later createControls call overwrites it.
     */
    protected void setControl( TransComposite composite ) {
        this.composite = composite;
    }
    
    /**
     * The visualization asks for this through getStyleBits, so an override changes the table's
     * style.
     */
    protected int getTableStyleBits() {
        return SWT.BORDER;
    }
}
