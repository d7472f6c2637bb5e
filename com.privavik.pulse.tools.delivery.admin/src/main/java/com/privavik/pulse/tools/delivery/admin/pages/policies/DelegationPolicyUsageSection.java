/*
 * Shows which delivery packages and marketplaces use the delegation policy selected in the master
 * section. selectionChanged stores the chosen policy and calls updateUsage. updateUsage posts work
 * to the UI thread that queries AdminConsoleRoot and keeps only the objects the user may edit. It
 * then shows either the table or the empty composite. The section is also registered as a model
 * listener, so additions, updates, commits and inbound changes to packages re-run the same
 * refresh. The inner visualization turns each resulting object into a single titled row with a
 * 16x16 icon.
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
import com.privavik.pulse.common.delivery.model.policy.DelegationPolicy;
import com.privavik.pulse.installer.annotation.TextKey;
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

/**
 * Master-details policies page details part.
 * Usage section for delegation policies 
 * page.
 */
public class DelegationPolicyUsageSection extends PolicyUsageSection {

    /**
     * The only column. Its header text is resolved from configuration through getHeaderKey in
     * getColumnHeader.
     */
    private static enum DelegationPolicyUsageColumns {
        USAGE(DelegationPoliciesKeys.USAGE_TABLE_COLUMN);
        
        private TextKey headerKey;
        
        private DelegationPolicyUsageColumns(TextKey headerKey) {
            this.headerKey = headerKey;
        }

        public TextKey getHeaderKey() {
            return headerKey;
        }
    }

	/**
	 * Only DeliveryPackage and Marketplace rows get a title and an image. Any other
	 * VersionedModelObject gets an empty title and no image.
	 */
	private class DelegationPolicyUsageVisualization extends
        TraditionalTransTableVisualization<VersionedModelObject, DelegationPolicyUsageColumns> {

		public DelegationPolicyUsageVisualization(ITransBrandingProvider brandingProvider) {
            super("usage", brandingProvider, DelegationPolicyUsageColumns.class);
        }

		@Override
		protected Image getImage(VersionedModelObject sourceObject, 
                                 DelegationPolicyUsageColumns columnId) {
		    switch (columnId) {
		        case USAGE:
		            if (sourceObject instanceof DeliveryPackage) {
		                DeliveryPackage dp =
		                    (DeliveryPackage) sourceObject;
		                // A package's image comes from its PackageDetailsDecorator, and only when
		                // the package has branding. Unbranded packages show no icon.
		                if (dp.getBranding() != null) {
        					PackageDetailsDecorator pdd =
        						dp.getDecorator(
        							PackageDetailsDecorator.class, 
        							dp);
        					return pdd.getPackageImage(ImageSize.SIZE_16x16);
		                } else {
        					return null;
		                }
		            } else if (sourceObject instanceof Marketplace) {
		                Marketplace marketplace = (Marketplace) sourceObject;
		                // A marketplace uses its own branding images when both the branding and
		                // its image set exist. Otherwise it falls back to the configured
		                // marketplace icon key, loaded at 16x16.
		                if (marketplace.getBranding() != null && marketplace.getBranding().getImages() != null) {
		                    return 
        					   Activator.getImage(
        						   ImageSize.SIZE_16x16, marketplace.getBranding());
		                } else {
        					return Activator.getImage(
        						   ImageSize.SIZE_16x16,
        						   getDashboard().getConfiguration().get(MarketplaceKeys.MARKETPLACE_ICON_64));
    					}
		            }
                    // Any other object type leaves the switch and reaches the null return below.
                    break;
		    }
			return null;
		}

		@Override
		protected String getText(VersionedModelObject sourceObject, 
                                 DelegationPolicyUsageColumns columnId) {
		    switch (columnId) {
		        case USAGE:
		            return getTitle(sourceObject);
		    }
			return null;
		}

		@Override
		protected int compare(VersionedModelObject o1, 
                              VersionedModelObject o2) {
			// Rows are compared by their displayed title, case-sensitively, so the deleted suffix
			// takes part. For example, "Alpha" sorts before "Alpha (Deleted, pending commit)", and
			// "Zeta" sorts before "alpha".
			String t1 = getTitle(o1);
			String t2 = getTitle(o2);
			return t1.compareTo(t2);
		}

		/**
		 * Packages use the branding title and marketplaces the branding name, falling back to the
		 * object id when there is no branding. Any other type yields "".
		 */
		private String getTitle(VersionedModelObject modelObject) {
		    String title = "";
            if (modelObject instanceof DeliveryPackage) {
                DeliveryPackage dp =
                    (DeliveryPackage) modelObject;
                if (dp.getBranding() != null) {
                    title = dp.getBranding().getTitle();
                    if (dp.isDeleted()) {
                        // The suffix is added only on the branded path, so a deleted package
                        // without branding shows just its id.
                        title += " (Deleted, pending commit)";
                    }
                } else {
                    title = dp.getId();
                }
            } else if (modelObject instanceof Marketplace) {
                Marketplace marketplace = (Marketplace) modelObject;
                
                if (marketplace.getBranding() != null) {
                    title = marketplace.getBranding().getName();
                    if (marketplace.isDeleted()) {
                        title += " (Deleted, pending commit)";
                    }
                } else {
                    title = marketplace.getId();
                }
            }
            return title;
		}
		
		@Override
		protected ColumnLayoutData getColumnLayoutData(DelegationPolicyUsageColumns columnId,
                                                       TransTableViewer input) {
			// With one column, it takes the full relative weight.
			return new ColumnWeightData(100);
		}
		
		@Override
		protected String getColumnHeader(DelegationPolicyUsageColumns columnId) {
		    return getDashboard().getConfiguration().get(columnId.getHeaderKey());
		}

        /**
         * Rows are a fixed 18 pixels tall; the icons above are requested at 16x16.
         */
        protected int getRowHeight() {
            return 18;
        }
    }

	/**
	 * The policy last selected in the master section. It is null until the first non-empty
	 * selection, and it is read later by the async refresh and the listener callbacks.
	 */
	private DelegationPolicy policy;

	public DelegationPolicyUsageSection(Composite parent,
	                                    IAdminDashboard dashboard,
	                                    PoliciesMasterSection masterSection) {
		super(parent, dashboard, masterSection);

		AdminConsoleRoot root = AdminConsoleRoot.getRoot();
		// Registering here makes the model callbacks below fire for changes anywhere in the admin
		// console model.
		root.addVersionedModelObjectListener(this);
	}

	public void selectionChanged(SelectionChangedEvent event) {
		IStructuredSelection selection = (IStructuredSelection)event.getSelection();
		// An empty selection keeps the previous policy and leaves the table as it was.
		if (selection.isEmpty())
			return;
		
		// Only the first selected element is used. The cast requires the master viewer to hold
		// DelegationPolicy objects.
		policy = (DelegationPolicy)selection.getFirstElement();
		
		updateUsage();
	}

	private void updateUsage() {
		// This check comes before getDisplay, because a disposed SWT control cannot give its
		// display.
		if (tableViewer.getControl().isDisposed())
			return;

		// asyncExec runs the query later on the UI thread, so listener callbacks can call
		// updateUsage from any thread. The policy field is read when the runnable runs, so it uses
		// the selection current at that moment.
		tableViewer.getControl().getDisplay().asyncExec(new Runnable() {
			public void run() {
				// This is checked again because the control may be disposed between posting the
				// runnable and running it.
				if (tableViewer.getControl().isDisposed()) {
					return;
				}
				AdminConsoleRoot root = AdminConsoleRoot.getRoot();

				// This filter also keeps objects whose deletion is not yet committed; getTitle
				// marks those with the deleted suffix.
				Set<VersionedModelObject> unfiltered = 
					root.getPackagesUsingDelegationPolicy(
						policy,
						AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT);
				// The list is narrowed to objects the current user may edit under delivery-group
				// access control.
				Set<VersionedModelObject> usage = 
					AccessControlUtil.selectEditable(unfiltered,
													 new DeliveryGroupBasedAccessControl());
				
				// A null or empty result switches to the empty composite instead of setting empty
				// table input.
				if (usage == null || usage.isEmpty()) {
					setEmptyCompositeActive();
				} else {
					tableViewer.setInput(usage);
					setTableCompositeActive(); 
				}
			}
		});
	}

	
	@Override
	protected TextKey getNoUsageMessage() {
		return DelegationPoliciesKeys.USAGE_NO_USAGE_LABEL;
	}

	/**
	 * A newly added package may reference the policy. Nothing is done until a policy has been
	 * selected.
	 */
	public void modelAdded(VersionedModelObject modelObject) {
		if (modelObject instanceof DeliveryPackage && this.policy != null) {
			// usage may have changed
			updateUsage();
		}
	}

	public void modelUpdated(VersionedModelObject versionedModelObject,
			ModelObject... updatedModelObjects) {

		// One refresh is enough however many packages are in the batch, so the loop stops at the
		// first one.
		for (ModelObject updatedModelObject : updatedModelObjects) {
			if (updatedModelObject instanceof DeliveryPackage
					&& this.policy != null) {
				// usage may have changed
				updateUsage();
				break;
			}
		}

	}

	public void modelCommitted(VersionedModelObject modelObject) {
		// Only a committed deletion triggers a refresh here, since the query above still includes
		// packages whose delete is pending.
		if (modelObject instanceof DeliveryPackage && modelObject.isDeleted()) {
			// usage may have changed
			updateUsage();
		}
	}

	public void modelReceivedInboundChanges(VersionedModelObject modelObject) {
		if (modelObject instanceof DeliveryPackage && this.policy != null) {
			// usage may have changed
			updateUsage();
		}
	}

	

	/**
	 * Promotions do not trigger a refresh.
	 */
	public void modelPromoted(VersionedModelObject modelObject) {
	}

	@Override
	protected TraditionalTransTableVisualization<?, ?> getTableVisualization(ITransBrandingProvider brandingProvider) {
		// Supplies the row rendering for the table that the PolicyUsageSection superclass builds.
		return new DelegationPolicyUsageVisualization(brandingProvider);
	}

}
