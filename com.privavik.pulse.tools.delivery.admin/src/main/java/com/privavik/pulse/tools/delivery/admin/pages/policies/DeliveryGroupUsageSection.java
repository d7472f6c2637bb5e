/*
 * Lists the active delivery packages that use the delivery group currently selected in the master
 * section. selectionChanged stores the first selected group in policy and calls updateUsage. The
 * model listener callbacks, registered with AdminConsoleRoot in the constructor, call updateUsage
 * again when packages are added, updated, committed as deleted or receive inbound changes.
 * updateUsage posts its work to the UI thread, queries the root for packages using policy and
 * switches between the table and the empty composite. The inner UsageVisualization renders one
 * column with each package's icon and title.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsDecorator;

import java.util.SortedSet;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class DeliveryGroupUsageSection extends PolicyUsageSection
{
  /**
   * policy stays null until the first non-empty selection; most callbacks check it before
   * refreshing.
   */
  private DeliveryGroup policy;

  /**
   * There is a single column, and its header text is resolved from the dashboard configuration
   * through headerKey.
   */
  private enum UsageColumns
  {
    USAGE( DeliveryGroupKeys.USAGE_TABLE_COLUMN );

    private TextKey headerKey;

    UsageColumns( TextKey headerKey )
    {
      this.headerKey = headerKey;
    }

    public TextKey getHeaderKey( )
    {
      return headerKey;
    }
  }

  public DeliveryGroupUsageSection( Composite parent, IAdminDashboard dashboard, PoliciesMasterSection masterSection )
  {
    super( parent, dashboard, masterSection );
    // This registration is what makes modelAdded, modelUpdated and the other callbacks below fire.
    AdminConsoleRoot.getRoot( ).addVersionedModelObjectListener( this );
  }

  @Override
  public void selectionChanged( SelectionChangedEvent event )
  {
    IStructuredSelection selection = (IStructuredSelection) event.getSelection( );

    // An empty selection keeps the previous policy and leaves the table as it was.
    if( selection.isEmpty( ) )
    {
      return;
    }

    // Only the first selected element is used, and the cast expects the master viewer to hold
    // DeliveryGroup objects.
    this.policy = (DeliveryGroup) selection.getFirstElement( );

    updateUsage( );
  }

  private void updateUsage( )
  {
    // The disposal check happens when scheduling and again when the work runs later on the UI thread
    // through asyncExec.
    if( !tableViewer.getControl( ).isDisposed( ) )
    {
      tableViewer.getControl( ).getDisplay( ).asyncExec( new Runnable( ) {
        @Override
        public void run( )
        {
          if( tableViewer.getControl( ).isDisposed( ) )
          {
            return;
          }

          // policy is read when the runnable runs, not when it is scheduled, so a later selection
          // is what gets queried.
          SortedSet<DeliveryPackage> packages = AdminConsoleRoot.getRoot( ).getPackagesUsingDeliveryGroup( policy, AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE );

          // Both a null and an empty result show the empty composite instead of the table.
          if( packages != null && !packages.isEmpty( ) )
          {
            tableViewer.setInput( packages );
            setTableCompositeActive( );
          }
          else
          {
            setEmptyCompositeActive( );
          }

        }

      } );

    }
  }

  @Override
  protected TextKey getNoUsageMessage( )
  {
    return DeliveryGroupKeys.USAGE_NO_USAGE_LABEL;
  }

  private class UsageVisualization extends TraditionalTransTableVisualization<DeliveryPackage, UsageColumns>
  {
    public UsageVisualization( ITransBrandingProvider brandingProvider )
    {
      super( "usage", brandingProvider, UsageColumns.class );
    }

    @Override
    protected Image getImage( DeliveryPackage model, UsageColumns column )
    {
      switch( column )
      {
        case USAGE:
        {
          // The decorator is fetched for each row to get its 16x16 package icon.
          PackageDetailsDecorator decorator = model.getDecorator( PackageDetailsDecorator.class, model );
          return decorator.getPackageImage( ImageSize.SIZE_16x16 );
        }

        default:
          return null;
      }
    }

    @Override
    protected String getText( DeliveryPackage model, UsageColumns column )
    {
      switch( column )
      {
        case USAGE:
        {
          // With branding the row shows the title, so a deleted package titled Acme shows "Acme
          // (Deleted, pending commit)". Without branding the row falls back to the id, which gets
          // no deleted suffix.
          if( model.getBranding( ) != null )
          {
            String title = model.getBranding( ).getTitle( );
            if( model.isDeleted( ) )
            {
              title += " (Deleted, pending commit)";
            }
            return title;
          }
          else
          {
            return model.getId( );
          }
        }

        default:
          return null;
      }
    }

    /**
     * For example, a branded "Beta" sorts before an unbranded "p1", and two unbranded packages
     * "p1" and "p2" sort by id, giving p1 first.
     */
    @Override
    protected int compare( DeliveryPackage left, DeliveryPackage right )
    {
      // Titles are compared only when both packages have branding. Branded packages come before
      // unbranded ones, and two unbranded packages are compared by id.
      if( left.getBranding( ) != null && right.getBranding( ) != null )
      {
        return left.getBranding( ).getTitle( ).compareTo( right.getBranding( ).getTitle( ) );
      }
      else if( left.getBranding( ) != null )
      {
        return -1;
      }
      else if( right.getBranding( ) != null )
      {
        return 1;
      }
      else
      {
        return left.getId( ).compareTo( right.getId( ) );
      }

    }

    @Override
    protected ColumnLayoutData getColumnLayoutData( UsageColumns column, TransTableViewer viewer )
    {
      // This is the only column, so its weight of 100 gives it all of the table width.
      return new ColumnWeightData( 100 );
    }

    @Override
    protected String getColumnHeader( UsageColumns column )
    {
      return getDashboard( ).getConfiguration( ).get( column.getHeaderKey( ) );
    }

    @Override
    protected int getRowHeight( )
    {
      // A height of 18 is two pixels taller than the 16x16 row icon.
      return 18;
    }
  }

  @Override
  protected TraditionalTransTableVisualization<?, ?> getTableVisualization( ITransBrandingProvider brandingProvider )
  {
    return new UsageVisualization( brandingProvider );
  }

  @Override
  public void modelAdded( VersionedModelObject modelObject )
  {
    if( modelObject instanceof DeliveryPackage )
    {
      if( policy != null )
      {
        updateUsage( );
      }
    }
  }

  @Override
  public void modelUpdated( VersionedModelObject modelObject, ModelObject... updatedModelObjects )
  {
    // The loop breaks at the first DeliveryPackage, so one event refreshes at most once, however
    // many packages it carries.
    for( ModelObject updatedModelObject : updatedModelObjects )
    {
      if( updatedModelObject instanceof DeliveryPackage )
      {
        if( policy != null )
        {
          updateUsage( );
        }

        break;
      }
    }
  }

  @Override
  public void modelCommitted( VersionedModelObject modelObject )
  {
    if( modelObject instanceof DeliveryPackage )
    {
      // Commits refresh only for deleted packages, and unlike the other callbacks this one does
      // not check policy first.
      if( modelObject.isDeleted( ) )
      {
        updateUsage( );
      }
    }
  }

  @Override
  public void modelPromoted( VersionedModelObject modelObject )
  {
    // Do nothing
  }

  @Override
  public void modelReceivedInboundChanges( VersionedModelObject modelObject )
  {
    if( modelObject instanceof DeliveryPackage )
    {
      if( policy != null )
      {
        updateUsage( );
      }
    }
  }

}
