/*
 * Builds the usage group of a policies page: a stack that shows either a "no usage" message or a
 * table of the packages and marketplaces that use the selected policy. It registers itself on the
 * master section's table; the subclass implements selectionChanged, fills the table, and chooses
 * which stack layer shows. Opening a row that holds a package or a marketplace navigates to that
 * object's details. When the table is disposed, the section removes its listener from the console
 * root.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.IVersionedModelObjectListener;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.tools.delivery.admin.model.MarketplacesNode;
import com.privavik.pulse.tools.delivery.admin.model.OpenMarketplaceDetailsTab;
import com.privavik.pulse.tools.delivery.admin.model.OpenPackageDetailsTab;
import com.privavik.pulse.tools.delivery.admin.model.SoftwarePackNode;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.marketplaces.MarketplaceDetailsPage;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class PolicyUsageSection implements ISelectionChangedListener, IVersionedModelObjectListener<VersionedModelObject> {

	private IAdminDashboard dashboard;
	private TransGroup group;
	
	private StackLayout stackLayout;
	private TransComposite stackComposite;
	
	private TransComposite emptyComposite;
	
	private TransComposite tableComposite;
	protected TransTableViewer tableViewer;
	
	
	public PolicyUsageSection(final Composite details, final IAdminDashboard dashboard, final PoliciesMasterSection masterSection) {
		this.dashboard = dashboard;
		// The section registers itself before any widget exists. The master section ignores the
		// call if its table is already disposed.
		masterSection.addSelectionChangedListener( this);
		ITransBrandingProvider branding = dashboard.getBranding();
		group = new TransGroup("usagegroup", branding, details);
		GridLayout layout = GridLayoutUtil.toGroupWithTableLayout(new GridLayout());
		group.setLayout(layout);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		group.setLayoutData(gd);
		// As in the master section, the parent must be a PoliciesDetailsPage, or this cast throws.
		group.setText(((PoliciesDetailsPage)details).getUsageGroupLabel());
		stackComposite = new TransComposite("usagestack", branding, group);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		stackComposite.setLayoutData(gd);
		// The stack has exactly two layers, emptyComposite and tableComposite. topControl starts
		// null, so neither layer shows until the subclass calls setEmptyCompositeActive or
		// setTableCompositeActive.
		stackLayout = new StackLayout();
		stackComposite.setLayout(stackLayout);
		
		emptyComposite =new TransComposite("empty", branding, stackComposite);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		emptyComposite.setLayoutData(gd);
		layout = GridLayoutUtil.toNoMarginLayout(new GridLayout());
		layout.marginWidth = 4;
		layout.marginHeight = 4;
		emptyComposite.setLayout(layout);
		TransLabel noUse = new TransLabel(branding, emptyComposite);
		gd = new GridData (SWT.FILL, SWT.CENTER, true, false);
		gd.widthHint = 100;
		noUse.setLayoutData(gd);
		// The subclass's key is looked up in the dashboard configuration to give the no-usage
		// text.
		noUse.setText(dashboard.getConfiguration().get(getNoUsageMessage()));
		
		tableComposite = new TransComposite("tablecomp", branding, stackComposite);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		tableComposite.setLayoutData(gd);
		layout = GridLayoutUtil.toNoMarginLayout(new GridLayout());
		tableComposite.setLayout(layout);		
		tableViewer = getTableVisualization(branding).createViewer(tableComposite);
		// A subclass's registration on the console root goes when the page is disposed.
		tableViewer.getControl().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				AdminConsoleRoot.getRoot().removeVersionedModelObjectListener(PolicyUsageSection.this);
			}
		});
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 100;
		tableViewer.getTable().setLayoutData(gd);
		tableViewer.getTable().setBackgroundContributor(group);		
		// An ArrayContentProvider requires the subclass to set the input as an array or a
		// collection of the using objects.
		tableViewer.setContentProvider(new ArrayContentProvider());
		// A double-click also sends the open event, so only the open listener is added.
		PackagesRevealListener listener = new PackagesRevealListener();
		tableViewer.addOpenListener(listener);
	}
	
	protected void setEmptyCompositeActive() {
		stackLayout.topControl = emptyComposite;
		// Passing true, true re-lays out all descendants too, so the layer that was just raised is
		// sized and drawn at once.
		stackComposite.layout(true, true);
	}
	
	protected void setTableCompositeActive() {
		stackLayout.topControl = tableComposite;
		stackComposite.layout(true, true);
	}
	
	
	public Control getControl() {
		return group;
	}

	protected IAdminDashboard getDashboard() {
		return dashboard;
	}
	
	/**
	 * Turns an open event on the usage table into navigation. doubleClick is kept but never
	 * registered, so each open triggers reveal once.
	 */
	private class PackagesRevealListener implements IOpenListener, IDoubleClickListener {

		@Override
		public void open(final OpenEvent event) {
			reveal();
		}

		@Override
		public void doubleClick(final DoubleClickEvent event) {
			reveal();
		}
		
		private void reveal() {
			// Only the first selected element is used. An element that is neither a package nor a
			// marketplace is ignored.
			Object sel = ((IStructuredSelection)tableViewer.getSelection()).getFirstElement();
			if (sel instanceof DeliveryPackage) {
				DeliveryPackage pack = (DeliveryPackage)sel;
				// A deleted package or marketplace is not opened.
				if (pack.isDeleted()) {
					return;
				}
				// A package opens on its configuration tab under the software pack node; a
				// marketplace opens on its unmanaged tab under the marketplaces node.
				OpenPackageDetailsTab od = new OpenPackageDetailsTab(pack, PackageDetailsPage.Tab.CONFIGURATION);
				getDashboard().getNavigationManager().selectAndReveal(SoftwarePackNode.class, od);
			} else if (sel instanceof Marketplace) {
				Marketplace mp = (Marketplace)sel;
				if (mp.isDeleted()) {
					return;
				}
				OpenMarketplaceDetailsTab od = new OpenMarketplaceDetailsTab(mp, MarketplaceDetailsPage.Tab.UNMANAGED);
				getDashboard().getNavigationManager().selectAndReveal(MarketplacesNode.class, od);
			}
		}
	}
	protected abstract TextKey getNoUsageMessage();
	protected abstract TraditionalTransTableVisualization<?, ?> getTableVisualization(ITransBrandingProvider branding);
}
