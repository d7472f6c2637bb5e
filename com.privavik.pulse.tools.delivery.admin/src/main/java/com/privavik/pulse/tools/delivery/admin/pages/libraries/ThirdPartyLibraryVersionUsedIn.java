/*
 * Shows which delivery packages, environmental policies and other third-party library versions
 * depend on the selected third-party library version. A selection event stores the version and
 * starts a refresh. Model-change callbacks from the admin console root start the same refresh when
 * a relevant object changes. The refresh runs on the UI thread. It gathers packages and policies
 * that are active or pending deletion, keeps only those the delivery-group access control marks
 * editable, and adds the library versions that require this one. Then it shows either the table or
 * the empty-usage message.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AccessControlUtil;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AdvancedTeamDelegationHelper;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.DeliveryGroupBasedAccessControl;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.policies.EnvironmentalPoliciesKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class ThirdPartyLibraryVersionUsedIn extends
		LibraryVersionUsedInSection {

	public static final ImageSize IMAGE_SIZE = ImageSize.SIZE_16x16;

	public ThirdPartyLibraryVersionUsedIn( Composite parent,
			IAdminDashboard dashboard, LibraryVersionsSection libraryVersionsSection ) {
		super( parent, dashboard, libraryVersionsSection );
		// Registering here means the model callbacks below can fire before any version is
		// selected, which is why each one checks that `version` is not null.
		AdminConsoleRoot.getRoot().addVersionedModelObjectListener( this );
	}
	
	/**
	 * The last non-empty selection. It stays unchanged when the selection becomes empty, so the
	 * table keeps showing the previous version's usage.
	 */
	private ThirdPartyLibraryVersion version;
	
	public void selectionChanged( SelectionChangedEvent event ) {
		IStructuredSelection selection = (IStructuredSelection) event
				.getSelection();
		if (selection.isEmpty()) {
			return;
		}

		version = (ThirdPartyLibraryVersion) selection.getFirstElement();
		updateUsage();
	}

	/**
	 * Can be called from model callbacks as well as from selection events. The work is posted with
	 * asyncExec so that it always runs on the display thread.
	 */
	private void updateUsage() {
		if( tableViewer.getControl().isDisposed() ) return;
		
		tableViewer.getControl().getDisplay().asyncExec( new Runnable(){
			public void run() {
				// This is checked again because the control may have been disposed between posting
				// the runnable and running it.
				if( tableViewer.getControl().isDisposed() ) return;
				// This filter includes objects deleted but not yet committed. These appear with a
				// " (deleted)" suffix in the table.
				SortedSet<DeliveryPackage> deliveryPackgesWithDependency = AdminConsoleRoot.getRoot().getPackagesRequiringThirdPartyLibraryVersion( version, AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT );
				SortedSet<EnvironmentalPolicy> policiesWithDependency = AdminConsoleRoot.getRoot().getEnvironmentalPoliciesRequiringThirdPartyLibraryVersion( version, AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT );
				List<Object> usage = new ArrayList<Object>();
				// Packages and policies are filtered by editability. Library versions that require
				// this one are added unfiltered. The list order is packages, then policies, then
				// library versions.
				usage.addAll( AccessControlUtil.selectEditable( deliveryPackgesWithDependency, new DeliveryGroupBasedAccessControl() ) );
				usage.addAll( AccessControlUtil.selectEditable( policiesWithDependency, new DeliveryGroupBasedAccessControl() ) );
				usage.addAll( AdminConsoleRoot.getRoot().getThirdPartyLibraryVersionsRequiring( version ) );
				if( usage != null && !usage.isEmpty() ) { 
					tableViewer.setInput( usage );
					setTableCompositeActive();
				} else {
					setEmptyCompositeActive();
				}
			}
		} );		
	}
	
	public void modelAdded( VersionedModelObject object ) {
		if( !isInteresting( object ) ) return;
		if( version != null ) {
			updateUsage();
	}}

	/**
	 * The loop stops after the first interesting subject with a version set, so a multi-subject
	 * update triggers at most one refresh. Only the subjects are tested, not `object` itself.
	 */
	public void modelUpdated( VersionedModelObject object,
			ModelObject... subject ) {
		for( ModelObject subj : subject ) {
			if( isInteresting( subj ) ) {
				if( version != null ) {
					updateUsage();
					break;
				}
			}
		}
	}
	
	@Override
	public void modelPromoted( VersionedModelObject object ) {
		//not reacted
	}

	@Override
	public void modelReceivedInboundChanges( VersionedModelObject object ) {
		if( !isInteresting( object ) ) return;
		if( version != null ) {
			updateUsage();
	}}

	@Override
	public void modelCommitted( VersionedModelObject object ) {
		if( !isInteresting( object ) ) return;
		// Only a committed deletion refreshes the table. Other commits leave it unchanged.
		if( object.isDeleted() && version != null ) {
			updateUsage();
		}
	}

	/**
	 * Third-party library versions are not in this list, so changes to them alone never trigger a
	 * refresh, even though they appear as rows.
	 */
	public boolean isInteresting( ModelObject object ) {
		if( object instanceof DeliveryPackage ) return true;
		if( object instanceof DeliveryPackageIncludeExposedSoftware ) return true;
		if( object instanceof EnvironmentalPolicy ) return true;
		return false;
	}

	@Override
	protected String getNoUsageMessage() {
		return "Third Party Library Version is not in use";
	}

	@Override
	protected TraditionalTransTableVisualization<?, ?> getTableVisualization(
			ITransBrandingProvider branding ) {
		return new UsageVisualization( branding );
	}
	
	/**
	 * A single column, so each row holds one consumer.
	 */
	private enum UsageColumns {
		USAGE("Consumers");
		
		private String title;
		
		private UsageColumns( String title ) {
			this.title = title;
		}
		
		public String getTitle() {
			return title;
		}
	}
	
	private class UsageVisualization extends TraditionalTransTableVisualization<ModelObject, UsageColumns>{
		
		public UsageVisualization( ITransBrandingProvider branding ) {
			super( "usage", branding, UsageColumns.class );
		}
		
		protected Image getImage( ModelObject object, UsageColumns column ) {
			if( object instanceof DeliveryPackage ) {
				DeliveryPackage dp = (DeliveryPackage)object;
				// A package icon combines the package's own branding with the branding of its
				// primary pack reference.
				return Activator.getImage( IMAGE_SIZE, dp.getBranding(), AdvancedTeamDelegationHelper.getPrimaryPackReference( dp ).getBranding());
			} else if( object instanceof EnvironmentalPolicy ) {
				return getDashboard().getImages().get( EnvironmentalPoliciesKeys.POLICY_ICON_16 );
			} else if( object instanceof ThirdPartyLibraryVersion ) {
				return Activator.getImage( ImageSize.SIZE_16x16, getDashboard().getConfiguration().get( LibrariesKeys.THIRD_PARTY_LIBRARY_IMAGE ) );
			}
			
			// Any other row type is shown without an icon.
			return null;
		}
	
		protected String getText( ModelObject object, UsageColumns column ) {
			if( object instanceof DeliveryPackage ) {
				DeliveryPackage dp = (DeliveryPackage)object;
				// For example, a deleted package titled "Core" is shown as "Core (deleted)".
				return dp.getBranding().getTitle() + (dp.isDeleted() ? " (deleted)" : "");
			}else if( object instanceof EnvironmentalPolicy ) {
				EnvironmentalPolicy policy = (EnvironmentalPolicy)object;
				return policy.getTitle() + (policy.isDeleted() ? " (deleted)" : "");
			} else if( object instanceof ThirdPartyLibraryVersion ) {
				return getName( object );
			}
			
			return "";
		}
	
		protected int compare( ModelObject object1, ModelObject object2 ) {
			// Sorting uses the bare name without the deleted suffix, so "Core (deleted)" sorts as
			// "Core". Rows of an unknown type sort as the empty string, ahead of all others.
			return getName( object1 ).compareTo( getName( object2 ) );
		}
		
		private String getName( ModelObject object ) {
			if( object instanceof DeliveryPackage ) {
				return ((DeliveryPackage)object).getBranding().getTitle();
			}else if( object instanceof EnvironmentalPolicy ) {
				return ((EnvironmentalPolicy)object).getTitle();
			} else if( object instanceof ThirdPartyLibraryVersion ) {
				return ((ThirdPartyLibraryVersion)object).getTitle();
			}
			
			return "";
		}
	
		protected ColumnLayoutData getColumnLayoutData( UsageColumns column,
				TransTableViewer transTableViewer ) {
			// With only one column, a weight of 100 gives it the full table width.
			return new ColumnWeightData( 100 );
		}
	
		protected String getColumnHeader( UsageColumns column ) {
			return column.getTitle();
		}
	
		protected int getRowHeight() {
			// 18 pixels leaves room for the 16x16 row icons.
			return 18;
		}
	}
}
