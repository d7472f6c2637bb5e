/*
 * Builds the delivery group version of the policies details page. Its title, message and image
 * come from DeliveryGroupKeys through the page configuration, and it creates the master, usage and
 * details sections for delivery groups. Only the details section is kept in a field, so
 * aboutToShow can forward to it.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class DeliveryGroupPage extends PoliciesDetailsPage
{
  private DeliveryGroupDetailsSection deliveryGroupDetailsSection;

  public DeliveryGroupPage( Composite parent, IAdminDashboard dashboard )
  {
    super( parent, dashboard );
  }

  @Override
  public void createContents( )
  {
    super.createContents( );
  }

  @Override
  public String getPageMessage( )
  {
    return getConfiguration( ).get( DeliveryGroupKeys.PAGE_MESSAGE );
  }

  @Override
  public String getPageTitle( )
  {
    return getConfiguration( ).get( DeliveryGroupKeys.PAGE_TITLE );
  }

  @Override
  public Image getPageImage( )
  {
    return Activator.getImage( TITLE_IMAGE_SIZE, getConfiguration( ).get( DeliveryGroupKeys.PAGE_IMAGE ) );
  }

  @Override
  protected String getMasterGroupLabel( )
  {
    return getConfiguration( ).get( DeliveryGroupKeys.MASTER_GROUP );
  }

  @Override
  protected String getUsageGroupLabel( )
  {
    return getConfiguration( ).get( DeliveryGroupKeys.USAGE_GROUP );
  }

  @Override
  protected PoliciesMasterSection getMasterSection( )
  {
    return new DeliveryGroupMasterSection( this, getDashboard( ) );
  }

  @Override
  protected void createUsageSection( PoliciesMasterSection masterSection )
  {
    // The usage section is not stored; its constructor registers it as a model listener, which
    // keeps it refreshing on its own.
    new DeliveryGroupUsageSection( this, getDashboard( ), masterSection );
  }

  @Override
  protected void createDetailsSection( PoliciesMasterSection masterSection )
  {
    // The field is set here so that aboutToShow, which may be called later, can reach this
    // section.
    this.deliveryGroupDetailsSection = new DeliveryGroupDetailsSection( getDashboard( ), masterSection );
    this.deliveryGroupDetailsSection.createControls( this );
  }

  @Override
  public void aboutToShow( )
  {
    // If aboutToShow runs before createDetailsSection has set the field, it does nothing.
    if( this.deliveryGroupDetailsSection != null )
    {
      this.deliveryGroupDetailsSection.aboutToShow( );
    }
  }
}
