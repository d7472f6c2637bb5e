/*
 * Shows a resizable dialog with a bold header, a message naming the principal title, and a
 * checkbox table of candidate delivery packages, then hands the checked packages to the caller.
 * JFace builds the dialog area before the button bar, so the table already exists when the OK
 * button is created and first enabled or disabled. The nested visualization supplies the table's
 * columns, labels, icons, sort order and row rendering. The check-state listener copies the
 * checked rows into a field and keeps OK enabled only while at least one row is checked.
 */
package com.privavik.pulse.tools.delivery.admin.delegation;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransTableRenderer;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransCheckboxTableViewer;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransDialog;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransTableViewerColumn;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.metavc.History;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntity;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValue;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValueType;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsDecorator;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.PackagesTableRenderer;

import java.text.MessageFormat;
import java.util.SortedSet;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class NewSecondaryDialog extends TransDialog
{
    private Button okButton;
    private IAdminDashboard dashboard;
    /**
     * Table input; it is turned into an array in the sorted set's order, but the viewer's sorter
     * reorders the rows by title and then by id.
     */
    private SortedSet<DeliveryPackage> candidatePackages;
    private TransCheckboxTableViewer packagesViewer;
    /**
     * Snapshot of the checked rows, taken on every check-state change; it stays null if the user
     * never toggles a checkbox, so callers of getSelectedPackages must handle null.
     */
    private Object[] selectedPackages;
    /**
     * Fills the {0} placeholder of the configured dialog message.
     */
    private String principalTitle;

    protected NewSecondaryDialog( IAdminDashboard dashboard,
    		ITransDialogBrandingProvider parentBranding, Shell parentShell,
            SortedSet<DeliveryPackage> candidatePackages, String principalTitle )
    {
        super( parentBranding, parentShell );
        this.dashboard = dashboard;
        this.candidatePackages = candidatePackages;
        this.principalTitle = principalTitle;
    }

    @Override
    protected void buttonPressed( int buttonId )
    {
        super.buttonPressed( buttonId );
    }

    @Override
    protected void configureShell( Shell newShell )
    {
        super.configureShell( newShell );
        // The window title comes from configuration rather than a literal, so it follows the
        // configured text.
        newShell.setText( dashboard.getConfiguration().get( TeamDelegationKeys.NEW_SECONDARY_DIALOG_TITLE ) );
    }

    @Override
    protected int getShellStyle()
    {
        // Adds SWT.RESIZE to the inherited style bits so the user can enlarge the dialog, and the
        // table grows with it.
        return super.getShellStyle() | SWT.RESIZE;
    }

    private GridLayout createGridLayout()
    {
        // Single-column grid, so the header, message and table stack vertically. marginWidth and
        // marginHeight are zeroed because GridLayout adds them to the per-side margins; this
        // leaves exactly 12 pixels on each edge.
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.marginBottom = 12;
        layout.marginLeft = 12;
        layout.marginRight = 12;
        layout.marginTop = 12;
        layout.horizontalSpacing = 10;
        layout.verticalSpacing = 10;
        return layout;
    }

    protected void createButtonsForButtonBar( Composite parent )
    {
        // Passing true makes OK the default button. updateOkButton runs right after, while no row
        // is checked yet, so OK starts disabled.
        okButton = createButton( parent, OK, getDialogBranding().getOKButtonLabel( ), true );
        updateOkButton();
        createButton( parent, CANCEL, getDialogBranding().getCancelButtonLabel( ),
                false );
    }

    @Override
    protected Control createDialogArea( Composite parent )
    {
        TransComposite composite = new TransComposite( "markPrincipalPackage", //$NON-NLS-1$
                getBranding( ), parent );
        composite.setLayout( createGridLayout( ) );

        // The 700 by 300 hints set the preferred size; FILL with grab in both directions lets the
        // composite follow resizes.
        GridData gridData = new GridData( SWT.FILL, SWT.FILL, true, true );
        gridData.widthHint = 700;
        gridData.heightHint = 300;
        composite.setLayoutData( gridData );

        TransLabel header = new TransLabel( this.getBranding( ), composite );
        header.setText( dashboard.getConfiguration().get( TeamDelegationKeys.NEW_SECONDARY_DIALOG_HEADER ) );
        header.setFont( dashboard.getToolkit().createManagedFont( header, 0, SWT.BOLD ) );
        gridData = new GridData( SWT.LEFT, SWT.CENTER, true, false );
        header.setLayoutData( gridData );

        TransLabel text = new TransLabel( this.getBranding( ), composite );
        // The configured text is a MessageFormat pattern, so principalTitle replaces {0}, and
        // single quotes in the pattern act as quoting characters.
        text.setText( MessageFormat.format( dashboard.getConfiguration().get( TeamDelegationKeys.NEW_SECONDARY_DIALOG_MESSAGE ), principalTitle ) );
        gridData = new GridData( SWT.FILL, SWT.CENTER, true, false );
        text.setLayoutData( gridData );

        // The table gets a 135 pixel height hint and grabs spare space, so it is the control that
        // stretches when the dialog is resized.
        packagesViewer = new PackagesVisualization( ).createViewer( composite );
        gridData = new GridData( SWT.FILL, SWT.FILL, true, true );
        gridData.heightHint = 135;
        packagesViewer.getControl( ).setLayoutData( gridData );
        // This runs after createViewer, so the dialog ends up as the table's background
        // contributor, whatever setupViewer set from the parent.
        packagesViewer.getTable( ).setBackgroundContributor( this );
        packagesViewer.setContentProvider( new ArrayContentProvider( ) );
        // The content provider must be set before setInput; ArrayContentProvider then yields one
        // row per package.
        packagesViewer.setInput( candidatePackages.toArray( ) );
        packagesViewer.addCheckStateListener( new PackageCheckedListener( ) );

        applyDialogFont( composite );
        return composite;
    }
    
    public Object[] getSelectedPackages(){
    	return selectedPackages;
    }

    protected Button getOkButton()
    {
        return okButton;
    }

    private void updateOkButton()
    {
        // Reads the live checked state rather than selectedPackages, so it is correct even before
        // any listener event has fired.
        okButton.setEnabled( packagesViewer.getCheckedElements().length > 0 );
    }

    private enum TableColumn
    {
        /**
         * Weights are relative: NAME gets 40 of 95 parts, BASEDON 30 and USAGE 25, so NAME takes
         * about 42 percent of the distributed width. Declaration order is column order.
         */
        NAME( "Name", 40 ), BASEDON( "Based On", 30 ), USAGE( "Recent Usage", 25 );

        private String name;
        private int width;

        TableColumn( String name, int width )
        {
            this.name = name;
            this.width = width;
        }

        public String getName()
        {
            return name;
        }

        public int getWeight()
        {
            // Returns the width field, which serves as the column weight.
            return width;
        }
    }

    public class PackagesVisualization extends
            TraditionalTransTableVisualization<DeliveryPackage, TableColumn>
    {
        private TransCheckboxTableViewer viewer;

        public PackagesVisualization()
        {
            super( "packagelist", dashboard.getBranding(), TableColumn.class ); //$NON-NLS-1$
        }

        @Override
        protected Image getImage( DeliveryPackage element, TableColumn column )
        {
            // Only the name column shows an icon, a 16x16 image from the package's details
            // decorator; null leaves the other cells without an image.
            if ( column == TableColumn.NAME )
            {
                PackageDetailsDecorator decorator = element
                    .getDecorator( PackageDetailsDecorator.class, element );
                return decorator.getPackageImage( ImageSize.SIZE_16x16 );
            }
            return null;
        }

        @Override
        protected String getText( DeliveryPackage element, TableColumn column )
        {
            // Name and based-on text come from the package's details decorator, and usage text is
            // computed from version history and metrics. The empty string after the switch covers
            // any constant not handled.
            switch ( column )
            {
                case NAME:
                    PackageDetailsDecorator decorator = element
                            .getDecorator( PackageDetailsDecorator.class, element );
                    return decorator.getName();
                case BASEDON:
                    decorator = element
                            .getDecorator( PackageDetailsDecorator.class, element );
                    return decorator.getBasedOn();
                case USAGE:
                	return calculateUsage( element );
            }
            return ""; //$NON-NLS-1$
        }
        
        /**
         * Picks one of four labels, checked in order. Not live: no history, no latest commit, or a
         * latest version equal to "0.0.0". Never used: no metrics, or both current usage and
         * all-time installs are missing or zero. None recently: usage is zero but all-time
         * installs are positive. Otherwise it shows the usage count with a singular or plural
         * noun; for example 1 gives "1 system" and 3 gives "3 systems".
         */
        private String calculateUsage(DeliveryPackage element){
        	//Figure out if the package is live
        	History metavcHistory = DeliveryDataService.getInstance().getVersionHistoryFor( element );
        	if(metavcHistory == null || metavcHistory.getLatestCommit() == null || metavcHistory.getLatestCommit().getVersion().equals( "0.0.0" )){
        		return "Not yet live";
        	}
        	
        	//Determine how many systems use the package
        	GlobalMetricsEntity metrics = AdminConsoleRoot.getRoot().getMetrics( GlobalMetricsEntityType.PACKAGE, element.getId() );
        	if(metrics == null){
        		return "Never used";
        	}
        	GlobalMetricsEntityValue value = metrics.getValue( GlobalMetricsEntityValueType.USAGE );
        	if(value == null || value.getCount() == 0){
        		GlobalMetricsEntityValue alltime = metrics.getValue( GlobalMetricsEntityValueType.INSTALL_ALLTIME );
        		if(alltime == null || alltime.getCount() == 0){
        			return "Never used";
        		} else{
        			return "None recently";
        		}
        	} else{
        		int count = value.getCount(); 
        		if(count == 1){
        			return count+" system";
        		} else{
        			return count+" systems";
        		}
        	}
        }
        
        @Override
        public TransCheckboxTableViewer createViewer( Composite parent )
        {
            // The viewer field must be assigned before setupViewer, which reads it to attach the
            // columns and the sorter.
            viewer = new TransCheckboxTableViewer( "exposedsoftware", branding, getRenderer(), parent, //$NON-NLS-1$
                    getStyleBits() );
            setupViewer( parent );
            return viewer;
        }
        
        @Override
        protected void setupViewer( Composite parent )
        {
            // Adds one viewer column per enum constant, in declaration order; the header and
            // layout data are applied only when non-null.
            for ( TableColumn column : TableColumn.values() )
            {
                TransTableViewerColumn colDef = new TransTableViewerColumn(
                        viewer, SWT.NONE );
                colDef.setLabelProvider( getLabelProvider( column ) );
                colDef.getColumn().setAlignment( getColumnAlignment( column ) );
                String header = getColumnHeader( column );
                if ( header != null )
                {
                    colDef.getColumn().setText( header );
                }

                ColumnLayoutData columnLayoutData = getColumnLayoutData(
                        column, viewer );
                if ( columnLayoutData != null )
                {
                    colDef.getColumn().setLayoutData( columnLayoutData );
                }
            }

            if ( parent instanceof ITransBackgroundContributor )
            {
                viewer.getTable().setBackgroundContributor(
                        (ITransBackgroundContributor) parent );
            }

            // The sorter delegates to compare below, so rows are ordered by title rather than by
            // input order.
            viewer.setSorter( new TraditionalViewerSorter( this ) );
        }
        
        @Override
        protected int compare( DeliveryPackage element1, DeliveryPackage element2 )
        {
            // The title comparison ignores case, so "alpha" and "Alpha" tie and the package ids
            // decide; with different titles such as "Beta" and "alpha", alpha sorts first.
            int result = element1.getBranding().getTitle()
                    .compareToIgnoreCase( element2.getBranding().getTitle() );
            if ( result != 0 )
            {
                return result;
            }
            return element1.getId().compareTo( element2.getId() );
        }

        @Override
        protected ColumnLayoutData getColumnLayoutData( TableColumn column,
                TransTableViewer viewer )
        {
            return new ColumnWeightData( column.getWeight() );
        }
        
        @Override
        protected String getColumnHeader( TableColumn column )
        {
            return column.getName();
        }

        @Override
        protected int getRowHeight()
        {
            // The renderer is built with this value, so the row height and the renderer both use
            // 26 pixels.
            return 26;
        }

        @Override
        protected ITransTableRenderer getRenderer()
        {
            return new PackagesTableRenderer( getRowHeight() );
        }

        @Override
        protected int getStyleBits()
        {
            // SWT.CHECK gives every row the checkbox that the check-state listener and
            // getCheckedElements depend on.
            return SWT.BORDER | SWT.CHECK;
        }
    }
 
    public class TargetColumnLabelProvider extends CellLabelProvider
    {
        /**
         * Shows the package id as the cell text; cells whose element is not a DeliveryPackage are
         * left unchanged.
         */
        public void update( ViewerCell cell )
        {
            Object element = cell.getElement();
            if ( element instanceof DeliveryPackage )
            {
                cell.setText( ((DeliveryPackage) element).getId() );
            }
        }
    }

    private final class PackageCheckedListener implements
        ICheckStateListener
    {
        /**
         * Fires on each check or uncheck and replaces the stored selection with the full current
         * set of checked rows, rather than applying only the single change.
         */
        public void checkStateChanged( CheckStateChangedEvent event )
        {
            selectedPackages = packagesViewer.getCheckedElements();
            updateOkButton();
        }
    }
}
