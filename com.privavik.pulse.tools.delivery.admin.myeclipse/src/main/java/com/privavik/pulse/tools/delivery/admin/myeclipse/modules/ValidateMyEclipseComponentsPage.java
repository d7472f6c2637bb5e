/*
 * Shows the component changes computed by ValidateMyEclipseComponentsModule and applies them when
 * the user moves forward. createBodyContents builds a description naming the old and new pack (or
 * license groups), then shows a checkbox table of new components and a plain table of obsolete
 * ones. Components that are still required are drawn in red with an "in use" suffix. goForward
 * holds the delivery package's lock while it re-points the primary pack and edits the
 * requirements. In the requirements it drops the in-use obsolete ids and adds the checked new
 * components, then persists the package. The colors that both tables use are created in
 * createBodyContents and disposed with the parent composite.
 */
package com.privavik.pulse.tools.delivery.admin.myeclipse.modules;

import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransTableRenderer;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransCheckboxTableViewer;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTableRowRenderer;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransTableViewerColumn;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IImagesSource;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.MyEclipsePackVersionUtil;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackRequirements;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackVersions;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.license.LicenseUtil;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionIncludedLicense;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AdvancedTeamDelegationHelper;
import com.privavik.pulse.tools.delivery.admin.contexts.SoftwarePackContext;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsDecorator;

import java.text.MessageFormat;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ValidateMyEclipseComponentsPage extends TitledContentPage {

    /**
     * Defines one column, whose header string getColumnHeader passes to the table; setupViewer
     * makes one table column per value.
     */
    private enum ComponentsColumn {
        TITLE( "Title" );

        private String header;

        private ComponentsColumn( String header ) {
            this.header = header;
        }

        public String getHeader() {
            return header;
        }
    }

    /**
     * An inner class, so it can read the page's inUseObsoleteComponents and its colors. These must
     * be set, as createBodyContents does, before any row is drawn.
     */
    private class ComponentsVisualization extends
        TraditionalTransTableVisualization<SoftwarePackVersionComponent, ComponentsColumn> {

        public ComponentsVisualization( ITransBrandingProvider branding ) {
            super( "deliverygroups", branding, ComponentsColumn.class );
        }

        @Override
        protected Image getImage( SoftwarePackVersionComponent model, ComponentsColumn column ) {
            // Supplies both the component's branding and its parent's branding as image sources,
            // component first.
            return Activator.getImage( ImageSize.SIZE_16x16, new IImagesSource[] {
                model.getBranding(), model.getParent().getBranding()
            } );
        }

        @Override
        protected String getText( SoftwarePackVersionComponent model, ComponentsColumn column ) {
            switch( column ) {
            case TITLE:
                // A component titled "Foo" that is still required shows as "Foo (in use, will be
                // removed)". String.valueOf turns a null title into "null" instead of throwing.
                if( inUseObsoleteComponents.contains( model ) ) {
                    return new StringBuilder( String.valueOf( model.getBranding().getTitle() ) )
                        .append( " (in use, will be removed)" ).toString();
                } else {
                    return model.getBranding().getTitle();
                }
            default:
                return ""; //$NON-NLS-1$
            }
        }

        @Override
        protected int compare( SoftwarePackVersionComponent model1,
            SoftwarePackVersionComponent model2 ) {
            // Sorts rows by title, ignoring case, so every component must have a non-null branding
            // title.
            return model1.getBranding().getTitle().compareToIgnoreCase( model2.getBranding().getTitle() );
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization
         * #getColumnLayoutData(java.lang.Object,
         * org.eclipse.jface.viewers.TableViewer)
         */
        @Override
        protected ColumnLayoutData getColumnLayoutData( ComponentsColumn column,
            TransTableViewer viewer ) {
            // Because there is only one column, its weight of 50 gives it the whole table width.
            return new ColumnWeightData( 50 );
        }

        @Override
        protected String getColumnHeader( ComponentsColumn column ) {
            return column.getHeader();
        }

        protected int getStyleBits() {
            return SWT.BORDER;
        }

        protected int getRowHeight() {
            return 18;
        }

        /**
         * Builds a row renderer at the 18-pixel row height with the header hidden, so the "Title"
         * text is set but not drawn.
         */
        protected ITransTableRenderer getRenderer() {
            TransTableRowRenderer renderer = new TransTableRowRenderer( getRowHeight() );
            renderer.setShowHeader( false );
            return renderer;
        }
        
        @Override
        public Color getForeground( SoftwarePackVersionComponent element, ComponentsColumn column ) {
            // Required-but-removed components are drawn in red and all others in dark gray; both
            // fields must be set before painting.
            if( inUseObsoleteComponents.contains( element ) ) {
                return red;
            } else {
                return gray;
            }
        }
    }

    /**
     * Set only when there are new components to show. It stays null otherwise, and goForward
     * checks for that before reading checked rows.
     */
    private TransCheckboxTableViewer newComponentsViewer;
    
    /**
     * Builds a checkbox viewer itself, instead of the base viewer, so goForward can read which new
     * components the user ticked.
     */
    private class NewComponentsVisualization extends ComponentsVisualization {
        /**
         * Assigned in createViewer before setupViewer runs, because setupViewer builds the columns
         * on it.
         */
        private TransCheckboxTableViewer viewer;
        
        public NewComponentsVisualization( ITransBrandingProvider branding ) {
            super( branding );
        }

        /* (non-Javadoc)
         * @see com.privavik.pulse.tools.delivery.admin.myeclipse.modules.ValidateMyEclipseComponentsPage.ComponentsVisualization#getStyleBits()
         */
        @Override
        protected int getStyleBits() {
            return super.getStyleBits() | SWT.CHECK;
        }
        
        /** Create and initialize the underlying viewer.
         *  @param parent the parent composite
         *  @return a new column-sorted viewer
         */
        @Override
        public TransCheckboxTableViewer createViewer( Composite parent ) {
            viewer = new TransCheckboxTableViewer( "newcomponents", branding, getRenderer(), parent,
                getStyleBits() );
            setupViewer( parent );
            return viewer;
        }

        /* (non-Javadoc)
         * @see com.privavik.pulse.tools.delivery.admin.myeclipse.modules.ValidateMyEclipseComponentsPage.ComponentsVisualization#getRenderer()
         */
        @Override
        protected ITransTableRenderer getRenderer() {
            TransTableRowRenderer renderer = new TransTableRowRenderer( getRowHeight() );
            renderer.setShowHeader( false );
            return renderer;
        }

        /** Setup the viewer - create the columns, set the background
         *  contributor and the sorter.
         *  @param parent the parent composite
         */
        protected void setupViewer( Composite parent ) {
            // Creates the columns in enum order; header text and layout data are applied only when
            // they are non-null.
            for( ComponentsColumn column : ComponentsColumn.values() ) {
                TransTableViewerColumn viewerColumn = new TransTableViewerColumn( viewer, SWT.NONE );
                viewerColumn.setLabelProvider( getLabelProvider( column ) );
                viewerColumn.getColumn().setAlignment( getColumnAlignment( column ) );
                final String header = getColumnHeader( column );
                if ( header != null ) {
                    viewerColumn.getColumn().setText( header );
                }
                final ColumnLayoutData columnLayoutData = getColumnLayoutData( column, viewer );
                if ( columnLayoutData != null ) {
                    viewerColumn.getColumn().setLayoutData( columnLayoutData );
                }
            }
            // The table takes its background from the parent only when the parent implements
            // ITransBackgroundContributor.
            if ( parent instanceof ITransBackgroundContributor ) {
                viewer.getTable().setBackgroundContributor( (ITransBackgroundContributor) parent );
            }
            viewer.setSorter( new TraditionalViewerSorter( this ) );
        }
    }
    
    /**
     * These sets are the module's own instances; goForward iterates inUseObsoleteComponents to
     * decide which requirements to drop.
     */
    private SortedSet<SoftwarePackVersionComponent> newComponents;

    private SortedSet<SoftwarePackVersionComponent> obsoleteComponents;
    private SortedSet<SoftwarePackVersionComponent> inUseObsoleteComponents;

    /**
     * These colors are created in createBodyContents and disposed by a listener on the parent
     * composite.
     */
    private Color gray;
    private Color red;

    public ValidateMyEclipseComponentsPage(
        SortedSet<SoftwarePackVersionComponent> newComponents,
        SortedSet<SoftwarePackVersionComponent> obsoleteComponents,
        SortedSet<SoftwarePackVersionComponent> inUseObsoleteComponents ) {
        super( ValidateMyEclipseComponentsKeys.TITLE );
        this.newComponents = newComponents;
        this.obsoleteComponents = obsoleteComponents;
        this.inUseObsoleteComponents = inUseObsoleteComponents;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.privavik.pulse.installer.container.ui.base.IPage#canCancel(com.privavik
     * .pulse.installer.context.base.IContextProvider)
     */
    @Override
    public boolean canCancel() {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.privavik.pulse.installer.container.ui.base.IPage#cancelAndWait()
     */
    public void cancelAndWait() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.privavik.pulse.installer.container.ui.base.IPage#canGoBack(com.privavik
     * .pulse.installer.context.base.IContextProvider)
     */
    @Override
    public boolean canGoBack() {
        // Going back is refused only on the first step of the sequence.
        return !getContextProvider().getSequenceMachine().isFirstStep();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.privavik.pulse.installer.container.ui.base.IPage#goBackward(com.privavik
     * .pulse.installer.context.base.IContextProvider)
     */
    @Override
    public SequenceResult goBackward() {
        return SequenceResult.createBack();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.privavik.pulse.installer.container.ui.base.IPage#goForward(com.privavik.
     * pulse.installer.context.base.IContextProvider)
     */
    @Override
    public SequenceResult goForward() {
        SoftwarePackContext context =
            getContextProvider().getContext(
                SoftwarePackContext.class );
        
        SoftwarePack newSoftwarePack = context.getSoftwarePack();
        
        DeliveryPackage deliveryPackage = context.getPackageToUpdate();
        
        // All package edits run under the lock; the finally block releases it even if an edit or
        // persist throws.
        deliveryPackage.lock();
        try {
            DeliveryPackageReferencedPack referencedPack =
                AdvancedTeamDelegationHelper.getPrimaryPack( deliveryPackage );
            
            DeliveryPackagePackRequirements requirements =
                referencedPack.getRequirements();
            // The primary pack's requirements must be non-null here. A null component set is
            // replaced with an empty one so the edits below can add to it.
            if( requirements.getComponents() == null ) {
                requirements.setComponents( new TreeSet<IDValue>() );
            }
            referencedPack.setId( newSoftwarePack.getId() );
            
            DeliveryPackagePackVersions versions =
                referencedPack.getVersions();
            // If the package pins a version (the first entry of its versions), the pin is kept
            // only when the new pack has a version whose string form equals that id. For example,
            // a pin "2.0" against new versions 1.0 and 3.0 is cleared to null.
            if( versions != null && versions.getVersions() != null &&
                !versions.getVersions().isEmpty() ) {
                boolean found = false;
                IDValue testVersion = versions.getVersions().first();
                for( SoftwarePackVersion existingVersion : newSoftwarePack.getVersions() ) {
                    if( existingVersion.getVersion().toString().equals( testVersion.getId() ) ) {
                        found = true;
                        break;
                    }
                }
                if( !found ) {
                    versions.setVersions( null );
                }
            }
            
            // Removes the first requirement whose id matches each in-use obsolete component.
            // Breaking right after the removal stops the loop before it touches the modified set
            // again.
            for( SoftwarePackVersionComponent component : inUseObsoleteComponents ) {
                for( IDValue value :requirements.getComponents() ) {
                    if( value.getId().equals( component.getId() ) ) {
                        requirements.getComponents().remove( value );
                        break;
                    }
                }
            }
            
            // Each ticked new component is added as a requirement by id. Nothing is added when the
            // new-components table was never created.
            if( newComponentsViewer != null &&
                newComponentsViewer.getCheckedElements() != null ) {
                for( Object obj : newComponentsViewer.getCheckedElements() ) {
                    SoftwarePackVersionComponent component =
                        (SoftwarePackVersionComponent) obj;
                    requirements.getComponents().add( new IDValue( component.getId() ) );
                }
            }
            
            if( requirements.getComponents().isEmpty() ) {
                /*
                 * Can't have empty list, reset to null
                 */
                requirements.setComponents( null );
            }
            
            // The primary pack reference is switched only after the requirements and versions of
            // the referenced pack have been edited.
            deliveryPackage.setPrimaryPackReference( newSoftwarePack );

            // The license is replaced only when a license group was chosen; otherwise the package
            // keeps its current license.
            if( context.getLicenseGroup() != null ) {
                deliveryPackage.setLicense( new SoftwarePackVersionIncludedLicense(
                    context.getLicenseGroup() ) );
            }
            
            // Recomputes the package's derived details from the edited model before it is
            // persisted; getDecorator must return non-null here.
            PackageDetailsDecorator decorator =
                deliveryPackage.getDecorator( PackageDetailsDecorator.class, null );
            decorator.refreshValues();

            deliveryPackage.persist( deliveryPackage );
        } finally {
            deliveryPackage.unlock();
        }
        
        // Next is returned only after persist has completed and the lock has been released.
        return SequenceResult.createNext();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.privavik.pulse.installer.container.ui.base.IPage#isComplete(com.privavik
     * .pulse.installer.context.base.IContextProvider)
     */
    @Override
    public boolean isComplete() {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.privavik.pulse.installer.container.ui.base.BodyPage#createBodyContents
     * (org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected void createBodyContents( Composite parent ) {
        SoftwarePackContext context =
            getContextProvider().getContext(
                SoftwarePackContext.class );
        
        // These colors hold native resources. Copying them into final locals means the dispose
        // listener frees exactly these instances, even if the fields are later reassigned.
        gray = new Color( parent.getDisplay(), 80, 80, 80 );
        red = new Color( parent.getDisplay(), 180, 30, 30 );
        final Color createdGray = gray;
        final Color createdRed = red;
        parent.addDisposeListener( new DisposeListener() {
            public void widgetDisposed( DisposeEvent e ) {
                createdGray.dispose();
                createdRed.dispose();
            }
        } );
        
        IShellBrandingContext brandingContext =
            getContextProvider().getContext(
                IShellBrandingContext.class );
        
        // MessageFormat fills {0} and {1}, so any single quote added to this text must be doubled
        // or it will be treated as quoting.
        String description =
            "Review the new and obsolete components that will "
            + "result by changing from {0} to {1}. If desired, "
            + "you can choose new components to be added to the package at this time.";
        
        SoftwarePack oldSoftwarePack =
            AdvancedTeamDelegationHelper.getPrimaryPackReference( context.getPackageToUpdate() );
        String oldName = oldSoftwarePack.getBranding().getTitle();
        
        SoftwarePackVersion newSoftwarePackVersion = context.getSoftwarePackVersion();
        String newName = newSoftwarePackVersion.getBranding().getTitle();

        // When both sides are the same unified pack (for example, both titled "X"), the text would
        // read "from X to X". The license groups are shown instead: the one the package currently
        // has, and the newly chosen one.
        if( MyEclipsePackVersionUtil.isMyEclipse( newSoftwarePackVersion ) &&
            MyEclipsePackVersionUtil.isUnified( oldSoftwarePack ) &&
            MyEclipsePackVersionUtil.isUnified( newSoftwarePackVersion ) &&
            oldName.equals( newName ) ) {
            /*
             * Both sides are the same unified pack, so
             * use the license groups as the names here
             */
            oldName = LicenseUtil.getLicenseGroup(
                oldSoftwarePack.getLatestVersion(),
                context.getPackageToUpdate() );
            newName = context.getLicenseGroup();
        }
        
        description =
            MessageFormat.format( description, oldName, newName );

        // The description spans the full page width, above the two titled sections.
        TransLabel introText = getToolkit().createDirectLabel( parent, description );
        getToolkit().adjustForFullWidth( introText );
        
        ((GridLayout) parent.getLayout()).verticalSpacing = 4;

        /*
         * New components
         */
        TransLabel title = getToolkit().createDirectLabel( parent, "Components now available:" );
        getToolkit().makeBold( title );
        GridData titleLayout = new GridData( SWT.LEFT, SWT.CENTER, false, false );
        titleLayout.verticalIndent = 4;
        title.setLayoutData( titleLayout );
        // With no new components, a bordered message replaces the table, and newComponentsViewer
        // stays null.
        if( newComponents.isEmpty() ) {
            addCenteredLabel( parent, "No new components result from this change" );
        } else {
            /*
             * Layout the components
             */
            NewComponentsVisualization visualization = new NewComponentsVisualization( brandingContext );
            // Creating the viewer also builds its columns and sorter; the content provider and
            // input are set afterwards.
            newComponentsViewer = visualization.createViewer( parent );
            newComponentsViewer.setContentProvider( new ArrayContentProvider() );
            newComponentsViewer.setInput( newComponents );
            layoutTable( newComponentsViewer );
        }

        /*
         * Obsolete components
         */
        title = getToolkit().createDirectLabel( parent, "Obsolete components:" );
        getToolkit().makeBold( title );
        titleLayout = new GridData( SWT.LEFT, SWT.CENTER, false, false );
        titleLayout.verticalIndent = 4;
        title.setLayoutData( titleLayout );
        // The obsolete list uses the plain visualization without checkboxes; goForward reads
        // nothing from it.
        if( obsoleteComponents.isEmpty() ) {
            addCenteredLabel( parent, "No components are obsoleted by this change" );
        } else {
            /*
             * Layout the components
             */
            ComponentsVisualization visualization = new ComponentsVisualization( brandingContext );
            TransTableViewer viewer = visualization.createViewer( parent );
            viewer.setContentProvider( new ArrayContentProvider() );
            viewer.setInput( obsoleteComponents );
            layoutTable( viewer );
        }
    }

    /**
     * Add centered label with the given text.
     * 
     * @param parent
     * @param text
     */
    private void addCenteredLabel( Composite parent, String text ) {
        // Places the message in a bordered composite that fills the width, with extra top and
        // bottom margin added to the standard group layout.
        IShellBrandingContext shellContext =
            getContextProvider().getContext(
                IShellBrandingContext.class );

        TransComposite compositeWithBorder =
            new TransComposite( "border", shellContext, parent, SWT.DOUBLE_BUFFERED );
        compositeWithBorder.setDrawBorder( true );

        GridLayout groupLayout = GridLayoutUtil.toGroupLayout( new GridLayout( 1,false ) );
        groupLayout.marginTop += 10;
        groupLayout.marginBottom += 14;
        compositeWithBorder.setLayout( groupLayout );
        compositeWithBorder.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false ) );
        
        final TransLabel emptyLabel =
            getToolkit().createDirectLabel( compositeWithBorder, text );
        emptyLabel.setLayoutData( new GridData( SWT.CENTER, SWT.CENTER, true, false ) );
    }

    /**
     * Configure table layout.
     * 
     * @param viewer
     */
    protected void layoutTable( TransTableViewer viewer ) {
        GridData tableLayout = new GridData( SWT.FILL, SWT.FILL, true, true );
        // The table fills and grabs space in both directions but asks for only 50 pixels of
        // height, so it can shrink when the two tables share the page.
        tableLayout.heightHint = 50;
        viewer.getTable().setLayoutData( tableLayout );
    }
}
