/*
 * Shows where a library version is used by switching, through a StackLayout, between a "no usage"
 * message and a table of users. It listens to selections in the versions section and is typed as a
 * versioned-model-object listener. Subclasses supply the message, the table visualization and the
 * event handling. They call setEmptyCompositeActive or setTableCompositeActive to pick which page
 * shows and set the rows through tableViewer. Opening a row navigates to the matching object. A
 * delivery package opens on its configuration tab, an environmental policy opens under the
 * policies node, and a software pack version reveals its pack under the standard library node.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.IVersionedModelObjectListener;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.tools.delivery.admin.model.EnvironmentalPoliciesNode;
import com.privavik.pulse.tools.delivery.admin.model.OpenPackageDetailsTab;
import com.privavik.pulse.tools.delivery.admin.model.SoftwarePackNode;
import com.privavik.pulse.tools.delivery.admin.model.StandardLibraryNode;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsPage;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class LibraryVersionUsedInSection implements ISelectionChangedListener, IVersionedModelObjectListener<VersionedModelObject> {

	private IAdminDashboard dashboard;
	private TransComposite group;
	private StackLayout stackLayout;
	private TransComposite stackComposite;
	private TransComposite emptyComposite;
	private TransComposite tableComposite;
	/**
	 * Protected so subclasses can set its input and read its selection.
	 */
	protected TransTableViewer tableViewer;

	public LibraryVersionUsedInSection(Composite parent, IAdminDashboard dashboard, LibraryVersionsSection libraryVersionsSection) {
		this.dashboard = dashboard;
		libraryVersionsSection.addSelectionChangedListener(this);

		ITransBrandingProvider branding = dashboard.getBranding();
		group = new TransComposite("usagegroup", branding, parent);
		GridLayout mainLayout = GridLayoutUtil.toGroupWithTableLayout(new GridLayout());
		group.setLayout(mainLayout);

		// The group fills horizontally but does not grab extra vertical space, so its height
		// follows its content.
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		group.setLayoutData(data);
		
		stackComposite = new TransComposite("usagestack", branding, group);
		data =  new GridData(GridData.FILL_BOTH);
		stackComposite.setLayoutData(data);
		// StackLayout shows only topControl; until a subclass calls one of the set*Active methods,
		// topControl is null and neither page is visible.
		stackLayout = new StackLayout();
		stackComposite.setLayout(stackLayout);

		emptyComposite = new TransComposite("empty", branding, stackComposite);
		data =  new GridData(GridData.FILL_BOTH);
		emptyComposite.setLayoutData(data);
		// Default margins are removed first, then 4-pixel margins are set on each side around the
		// label.
		GridLayout emptyLayout = GridLayoutUtil.toNoMarginLayout(new GridLayout());
		emptyLayout.marginWidth = 4;
		emptyLayout.marginHeight = 4;
		emptyComposite.setLayout(emptyLayout);
		
		TransLabel noUsageLabel= new TransLabel(branding, emptyComposite);
		data =  new GridData(SWT.FILL, SWT.CENTER, true, false);
		// A small preferred width keeps a long message from widening the whole section.
		data.widthHint = 100;
		noUsageLabel.setLayoutData(data);		
		// getNoUsageMessage is abstract and called during construction, so implementations must
		// not rely on the subclass's own fields.
		noUsageLabel.setText(getNoUsageMessage());
		
		tableComposite = new TransComposite("tablecomp", branding, stackComposite);
		data =  new GridData(GridData.FILL_BOTH);
		tableComposite.setLayoutData(data);
		GridLayout tableLayout = GridLayoutUtil.toNoMarginLayout(new GridLayout());
		tableComposite.setLayout(tableLayout);

		// Also called from the constructor; the returned visualization creates the table and its
		// columns inside tableComposite.
		tableViewer = getTableVisualization(branding).createViewer(tableComposite);
		data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 100;
		tableViewer.getTable().setLayoutData(data);
		tableViewer.setContentProvider(new ArrayContentProvider());

		PackagesRevealListener packagesRevealListener = new PackagesRevealListener();
		// A double-click also sends the open event, so only the open listener is added.
		tableViewer.addOpenListener(packagesRevealListener);
	}

	protected void setEmptyCompositeActive() {
		// layout(true, true) discards cached sizes and lays out all descendants, so the newly
		// chosen page is sized and shown at once.
		stackLayout.topControl = emptyComposite;
		stackComposite.layout(true, true);
	}
	
	protected void setTableCompositeActive() {
		stackLayout.topControl = tableComposite;
		stackComposite.layout(true, true);
	}
	
	protected abstract String getNoUsageMessage();

	protected abstract TraditionalTransTableVisualization<?, ?> getTableVisualization(ITransBrandingProvider branding);
	
	public Control getControl() {
		return group;
	}

	protected IAdminDashboard getDashboard() {
		return dashboard;
	}

	private class PackagesRevealListener implements IOpenListener, IDoubleClickListener {

		public void open(OpenEvent event) {
			reveal();
		}

		public void doubleClick(DoubleClickEvent event) {
			reveal();
		}

		private void reveal() {
			// Only the first element of a multi-selection is used; an empty selection yields null,
			// which matches no branch and does nothing.
			Object selected = ((IStructuredSelection)tableViewer.getSelection()).getFirstElement();
			if (selected instanceof DeliveryPackage) {
				DeliveryPackage deliveryPackage = (DeliveryPackage) selected;
				// Deleted packages are not navigated to.
				if (deliveryPackage.isDeleted()) {
					return;
				}
				// The package is revealed under the software pack node and opened on its
				// configuration tab.
				OpenPackageDetailsTab openPackageDetailsTab = new OpenPackageDetailsTab(deliveryPackage, PackageDetailsPage.Tab.CONFIGURATION);
				getDashboard().getNavigationManager().selectAndReveal(SoftwarePackNode.class, openPackageDetailsTab);
			} else if (selected instanceof EnvironmentalPolicy) {
				EnvironmentalPolicy environmentalPolicy = (EnvironmentalPolicy) selected;
				// Deleted policies are skipped, just as deleted packages are.
				if (environmentalPolicy.isDeleted()) {
					return;
				}
				getDashboard().getNavigationManager().selectAndReveal(EnvironmentalPoliciesNode.class, environmentalPolicy);
			} else if (selected instanceof SoftwarePackVersion) {
				SoftwarePackVersion softwarePackVersion = (SoftwarePackVersion)selected;
				// No deleted check is made here; navigation goes to the owning pack, not to the
				// version itself.
				SoftwarePack softwarePack = softwarePackVersion.getSoftwarePack();
				getDashboard().getNavigationManager().selectAndReveal(StandardLibraryNode.class, softwarePack);
			}
		}
		
	}

}
