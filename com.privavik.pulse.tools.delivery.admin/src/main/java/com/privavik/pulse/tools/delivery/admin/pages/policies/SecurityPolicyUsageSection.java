/*
 * Lists the delivery packages and marketplaces that use the security policy selected in the master
 * section. Selecting a policy stores it and schedules a refresh on the UI thread. The refresh asks
 * the model root for models that use the policy and are active or pending a delete commit, keeps
 * those that delivery-group access control marks editable, and shows either the table or the
 * empty-state composite. Model-listener callbacks reuse the same refresh, and the inner
 * visualization draws each model as one row with an icon and title.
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
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AccessControlUtil;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.DeliveryGroupBasedAccessControl;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsDecorator;
import com.privavik.pulse.tools.delivery.admin.pages.marketplaces.MarketplaceKeys;

import java.util.Set;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class SecurityPolicyUsageSection extends PolicyUsageSection {
	public SecurityPolicyUsageSection( Composite parent, IAdminDashboard dashboard,  PoliciesMasterSection masterSection ) {
		super( parent, dashboard, masterSection );
		
		// Registering on the global root lets the callbacks below refresh the list when packages
		// change, and not only when the selection changes.
		AdminConsoleRoot.getRoot().addVersionedModelObjectListener( this );
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		IStructuredSelection selection = (IStructuredSelection)event.getSelection();
		// An empty selection keeps the last policy and leaves the table as it was.
		if( selection.isEmpty() ) {
			return;
		}
		
		policy = (SecurityPolicy)selection.getFirstElement();
		updateUsage();
	}
	
	private void updateUsage() {
		// Widget.getDisplay throws on a disposed control, so this check has to come before
		// scheduling.
		if( tableViewer.getControl().isDisposed() ) {
			return;
		}
		
		// asyncExec runs the refresh later on the UI thread, so any caller may use it. The policy
		// is read when the refresh runs, so the latest selection wins.
		tableViewer.getControl().getDisplay().asyncExec( new Runnable() {			
			@Override
			public void run() {
				// The control can be disposed between scheduling and running, so it is checked
				// again.
				if( tableViewer.getControl().isDisposed() ) {
					return;
				}
				Set<?> models = AccessControlUtil.selectEditable( 
						AdminConsoleRoot.getRoot().getModelsUsingSecurityPolicy( policy, 
								AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT ), 
								new DeliveryGroupBasedAccessControl() );
				
				// With no editable users the empty composite is shown, which carries the message
				// from getNoUsageMessage.
				if( models == null || models.isEmpty() ) {
					setEmptyCompositeActive();
					return;
				}

				tableViewer.setInput( models );
				setTableCompositeActive();
			}
		} );
	}
	
	/**
	 * There is a single column; its header text comes from the configuration through
	 * getColumnHeader.
	 */
	private enum UsageColumns {
		USAGE( SecurityPoliciesKeys.USAGE_TABLE_COLUMN );
		
		private TextKey headerKey;
		private UsageColumns( TextKey headerKey ) {
			this.headerKey = headerKey;
		}
		
		public TextKey getHeaderKey() {
			return headerKey;
		}
	}
	
	private class UsageVisualization extends TraditionalTransTableVisualization<VersionedModelObject, UsageColumns> {		
		public UsageVisualization( ITransBrandingProvider brandingProvider ) {
			super( "usage", brandingProvider, UsageColumns.class );
		}

		@Override
		protected Image getImage( VersionedModelObject model,
				UsageColumns instance ) {
			switch( instance ) {
			case USAGE:
				// A package shows its decorator's 16x16 image only when it has branding; otherwise
				// the row has no icon.
				if( model instanceof DeliveryPackage ) {
					DeliveryPackage deliveryPackage = (DeliveryPackage)model;
					if( deliveryPackage.getBranding() != null ) {
						PackageDetailsDecorator decorator = deliveryPackage.getDecorator(
								PackageDetailsDecorator.class, deliveryPackage );
						return decorator.getPackageImage( ImageSize.SIZE_16x16 );
					}
				}
				else if( model instanceof Marketplace ) {
					Marketplace marketplace = (Marketplace)model;
					// A marketplace without branding images falls back to the shared 64-pixel
					// marketplace icon, requested at 16x16.
					if( marketplace.getBranding() != null && marketplace.getBranding().getImages() != null ) {
						return Activator.getImage( ImageSize.SIZE_16x16, 
								marketplace.getBranding() );
					}
					else {
						NamedInputStream iconPath = getDashboard().getConfiguration().get( MarketplaceKeys.MARKETPLACE_ICON_64 );
						return Activator.getImage( ImageSize.SIZE_16x16, iconPath );
					}					
				}
				break;
			default:
				return null;
			}
			
			// Reached for packages without branding and for any other model type, which get no
			// icon.
			return null;
		}

		@Override
		protected String getText( VersionedModelObject model,
				UsageColumns instance ) {
			switch( instance ) {
			case USAGE: 
				return getTitle( model );
			default:
				return null;
			}
		}

		@Override
		protected int compare( VersionedModelObject model1,
				VersionedModelObject model2 ) {
			// Rows sort case-sensitively on the displayed title, so the deleted suffix takes part
			// in the ordering.
			return getTitle( model1 ).compareTo( getTitle( model2 ) );
		}
		
		/**
		 * Returns the branding title for a package, or the branding name for a marketplace,
		 * followed by a suffix when the model is deleted. It falls back to the id when there is no
		 * branding, and to an empty string for other types. For example, a deleted package titled
		 * "Core" shows "Core (Deleted, pending commit)".
		 */
		private String getTitle( VersionedModelObject model ) {		
			if( model instanceof DeliveryPackage ) {
				DeliveryPackage deliveryPackage = (DeliveryPackage)model;
				if( deliveryPackage.getBranding() != null ) {
					String name = deliveryPackage.getBranding().getTitle();
					if( deliveryPackage.isDeleted() ) {
						name += " (Deleted, pending commit)";
					}
					return name;
				}
				else return deliveryPackage.getId();
			}
			else if( model instanceof Marketplace ) {
				Marketplace marketplace = (Marketplace)model;
				if( marketplace.getBranding() != null ) {
					String name = marketplace.getBranding().getName();
					if( marketplace.isDeleted() ) {
						name += " (Deleted, pending commit)";
					}			
					return name;
				}
				else return marketplace.getId();
			}
			return "";
		}

		@Override
		protected ColumnLayoutData getColumnLayoutData( UsageColumns instance,
				TransTableViewer viewer ) {
			// A weight of 100 on the only column lets it take the table's full width.
			return new ColumnWeightData(100);
		}

		@Override
		protected String getColumnHeader( UsageColumns instance ) {
			return getDashboard().getConfiguration().get( instance.getHeaderKey() );
		}

		@Override
		protected int getRowHeight() {
			// The fixed row height of 18 pixels is slightly taller than the 16x16 icons drawn in
			// the rows.
			return 18;
		}
	}

	/**
	 * Holds the policy last selected; it stays null until the first non-empty selection.
	 */
	private SecurityPolicy policy;

	@Override
	protected TextKey getNoUsageMessage() {
		return SecurityPoliciesKeys.USAGE_NO_USAGE_LABEL;
	}
	
	@Override
	protected TraditionalTransTableVisualization<?, ?> getTableVisualization( ITransBrandingProvider brandingProvider ) {
		return new UsageVisualization( brandingProvider );
	}
	
	/**
	 * Only added packages matter, and only once a policy has been selected.
	 */
	public void modelAdded( VersionedModelObject model ) {
		if( model instanceof DeliveryPackage ) {
			if( policy != null ) {
				updateUsage();
			}
		}
	}
	
	public void modelUpdated( VersionedModelObject model, ModelObject... changesMade ) {
		// The changed objects are scanned, not the model itself. The first delivery package found
		// triggers one refresh and ends the scan, and an empty change list does nothing.
		for( ModelObject modelObject : changesMade ) {
			if( modelObject instanceof DeliveryPackage ) {
				if( policy != null ) {
					updateUsage();
				}
				return;
			}
		}
	}
	
	public void modelCommitted( VersionedModelObject model ) {
		// if the delivery package has just been deleted then we need to 
		// remove it from our usage list entirely
		if( model instanceof DeliveryPackage && model.isDeleted() ) {
			updateUsage();
		}
	}

	public void modelPromoted( VersionedModelObject modelObject ) {
		// don't care
	}

	public void modelReceivedInboundChanges(
			VersionedModelObject modelObject ) {
		// Inbound changes to a package may alter which policy it uses, so the list is refreshed.
		if( modelObject instanceof DeliveryPackage ) {
			if( policy != null ) {
				updateUsage();
			}
		}
	}
}
