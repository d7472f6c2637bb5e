/*
 * Dialog for choosing a new principal package for a given secondary package. The table lists
 * active packages marked as principal, kept only if the user may access them (or is a system
 * admin) and they share the secondary package's primary pack, and it opens with the current
 * principal selected. Each selection change is recorded by SelectPackageListener, which then calls
 * updateButton; OK is enabled only when the selected package's id differs from currentPrincipalId.
 * The chosen package is exposed through getSelectedPackage.
 */
package com.privavik.pulse.tools.delivery.admin.delegation;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransTableRenderer;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransDialog;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.policy.DelegationPolicy;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.DeliveryPackageAccessControlUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsDecorator;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.PackagesTableRenderer;

import java.util.Iterator;
import java.util.SortedSet;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ChangePrincipalDialog extends TransDialog {

	private IAdminDashboard dashboard;
	/**
	 * Set only by the selection listener, so it stays null until the viewer reports a package
	 * selection; clearing the selection does not reset it.
	 */
	private DeliveryPackage selectedPackage;
	/**
	 * Must be non-null: updateButton calls equals on it, and createDialogArea looks the initial
	 * selection up by it.
	 */
	private String currentPrincipalId;
	/**
	 * Only its primary pack id is used, as the filter key for the candidate list, so it must be
	 * non-null with a non-null primary pack.
	 */
	private DeliveryPackage secondary;
	private Button okButton;
	
	public ChangePrincipalDialog(IAdminDashboard dashboard, ITransDialogBrandingProvider branding,
			Shell parentShell, String currentPrincipalId, DeliveryPackage secondary) {
		super(branding, parentShell);
		this.dashboard = dashboard;
		this.currentPrincipalId = currentPrincipalId;
		this.secondary = secondary;
	}


	@Override
	protected void buttonPressed(int buttonId) {
		super.buttonPressed(buttonId);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// The title text comes from the dashboard configuration, not from the branding provider.
		newShell.setText(dashboard.getConfiguration().get(TeamDelegationKeys.CHANGE_PRINCIPAL_PACKAGE_TITLE));
	}
	
	/**
	 * Outer margins are zeroed so that only the 12-pixel margin on each side applies; cells are
	 * spaced 10 pixels apart both ways.
	 */
	private GridLayout createGridLayout() {
		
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

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createButton(parent, IDialogConstants.OK_ID,
				getDialogBranding().getOKButtonLabel(), true);
		// The dialog area is built before the button bar, so the initial selection has already
		// been recorded. This call therefore sets OK's first state, which is disabled while the
		// current principal is still selected.
		updateButton();
		createButton(parent, IDialogConstants.CANCEL_ID,
				getDialogBranding().getCancelButtonLabel(), false);
	}
	
	protected Control createDialogArea(Composite parent) {
		TransComposite composite = new TransComposite("changePrincipalPackage",
				getBranding(), parent);
		composite.setLayout(createGridLayout());
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The composite is 200 pixels wider than the 300 DLUs given to the message label, leaving
		// room for the table's three columns.
		gridData.widthHint = convertHorizontalDLUsToPixels(300)+200;
		composite.setLayoutData(gridData);

		TransLabel label = new TransLabel(getBranding(), composite);
		label.setText(dashboard.getConfiguration().get(TeamDelegationKeys.CHANGE_PRINCIPAL_PACKAGE_MESSAGE));
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.widthHint = convertHorizontalDLUsToPixels(300);
		label.setLayoutData(gridData);
		
		
		TraditionalTransTableVisualization<DeliveryPackage, ?> visualization = createPackagesVisualization();
		TransTableViewer viewer = visualization.createViewer(composite);
		
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.heightHint = 135;
		viewer.getControl().setLayoutData(gridData);
		viewer.getTable().setBackgroundContributor(this);
		
		viewer.setContentProvider(new ArrayContentProvider());
		// The rows follow the iteration order of the filtered SortedSet.
		viewer.setInput(getPrincipalCandidates().toArray());
		viewer.addSelectionChangedListener(new SelectPackageListener(this));
		
		// Selecting the current principal fires the listener while okButton is still null, so only
		// selectedPackage is set here.
		DeliveryPackage currentPrincipal = AdminConsoleRoot.getRoot().getPackageByID(currentPrincipalId, 
				AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
		viewer.setSelection(new StructuredSelection(currentPrincipal));

		applyDialogFont(composite);
		return composite;
	}
	

	/**
	 * Protected so that a subclass can supply a different table visualization.
	 */
	protected TraditionalTransTableVisualization<DeliveryPackage, ?> createPackagesVisualization() {
		return new PackagesVisualization();
	}
	
	protected Button getOkButton() {
		return this.okButton;
	}
	
	/**
	 * Each constant carries its header text and a column weight. The weights 80, 60 and 60 share
	 * the table width proportionally, so NAME gets 80/200, or 40%. The field named width holds
	 * that weight.
	 */
	private enum TableColumn {

		NAME ("Name", 80),
		BASEDON ("Based On", 60),
		DELEGATION_POLICY ("Delegation Policy", 60);
		
		private String name;
		private int width;
		
		private TableColumn(String name, int weight) {
			this.name = name;
			this.width = weight;
		}
		
		public String getName() { return name; }
		
		public int getWeight() { return width; }
		
	}
	
	/**
	 * An inner, non-static class so that its constructor can read the enclosing dialog's dashboard
	 * branding.
	 */
	public class PackagesVisualization extends
			TraditionalTransTableVisualization<DeliveryPackage, TableColumn> {

		public PackagesVisualization() {
			super("packagelist", dashboard.getBranding(), TableColumn.class);
		}

		@Override
		protected Image getImage(DeliveryPackage element,
				TableColumn column) {
			// Only the NAME column shows an icon; its 24x24 size fits inside the 26-pixel row
			// height.
			switch (column) {
			case NAME:
				PackageDetailsDecorator decorator = element
						.getDecorator(PackageDetailsDecorator.class, element);
				return decorator.getPackageImage(ImageSize.SIZE_24x24);
			default:
				return null;
			}
		}

		@Override
		protected String getText(DeliveryPackage element,
				TableColumn column) {
			switch (column) {
			case NAME:
				PackageDetailsDecorator decorator = element
					.getDecorator(PackageDetailsDecorator.class, element);
				return decorator.getName();
			case BASEDON:
				PackageDetailsDecorator basedOnDecorator = element
					.getDecorator(PackageDetailsDecorator.class, element);
				return basedOnDecorator.getBasedOn();
			case DELEGATION_POLICY:
				// The policy is resolved in two steps: the principal package for this element's id
				// gives a policy id, which is then looked up to get its title.
				String policyId = AdminConsoleRoot.getRoot().getPrincipalPackage(element.getId()).getDelegationPolicy().getId();
				DelegationPolicy policy = AdminConsoleRoot.getRoot().getDelegationPolicy(policyId);
				return policy.getTitle();
			default:
				return "";
			}
		}

		/**
		 * Titles are compared ignoring case, with the id breaking ties. For example, "alpha" and
		 * "Alpha" compare as equal, so their ids decide the order, which keeps it total.
		 */
		@Override
		protected int compare(DeliveryPackage element1, DeliveryPackage element2) {
			int value = element1.getBranding().getTitle().compareToIgnoreCase(element2.getBranding().getTitle());
			if (value != 0)
				return value;
			return element1.getId().compareTo(element2.getId());
		}

		@Override
		protected ColumnLayoutData getColumnLayoutData(
				TableColumn column, TransTableViewer viewer) {
			return new ColumnWeightData(column.getWeight());
		}

		@Override
		protected String getColumnHeader(TableColumn column) {
			return column.getName();
		}
		
		@Override
		protected int getRowHeight() {
			return 26;
		}
		
		@Override
		protected ITransTableRenderer getRenderer() {
			// The renderer gets the same row height as the visualization so that the two agree.
			return new PackagesTableRenderer(getRowHeight());
		}
		
		protected int getStyleBits() {
			return super.getStyleBits() | SWT.BORDER;
		}
	}

	/**
	 * Removes non-matching entries in place through the iterator from the set that
	 * getPackagesMarkedAsPrincipal returned.
	 */
	private SortedSet<DeliveryPackage> getPrincipalCandidates() {
		SortedSet<DeliveryPackage> packages = AdminConsoleRoot.getRoot().getPackagesMarkedAsPrincipal(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
		// keep only accessible packages sharing the secondary package's primary pack
		for (Iterator<DeliveryPackage> iter = packages.iterator(); iter.hasNext();) {
			DeliveryPackage dp = iter.next();
			// A system admin skips the per-package access check.
			boolean keep = AdminConsoleRoot.getRoot().isSystemAdmin() || DeliveryPackageAccessControlUtil.canAccessDeliveryPackage(dp);
			// The primary-pack match applies to every user, including system admins.
			keep = keep && dp.getPrimaryPack().getId().equals(secondary.getPrimaryPack().getId());
			
			if (!keep)
				iter.remove();
		}
		return packages;
	}
	
	/**
	 * Shows the package id as the cell text. Cells whose element is not a DeliveryPackage are left
	 * unchanged.
	 */
	public class TargetColumnLabelProvider extends CellLabelProvider {
		
		@Override
		public void update(ViewerCell cell) {
			Object element = cell.getElement();
			if (element instanceof DeliveryPackage) {
				cell.setText(((DeliveryPackage) element).getId());
			}
		}
	}
	
	/**
	 * Static nested class that holds its dialog explicitly rather than through an implicit outer
	 * reference.
	 */
	private static final class SelectPackageListener implements
			ISelectionChangedListener {
		private ChangePrincipalDialog dialog;

		public SelectPackageListener(ChangePrincipalDialog dialog) {
			this.dialog = dialog;
		}

		public void selectionChanged(SelectionChangedEvent event) {
			ISelection selection = event.getSelection();
			// Assumes a structured selection and uses only its first element.
			Object selectedObject = ((IStructuredSelection) selection)
				.getFirstElement();
			// An empty selection yields null here, so nothing is updated and the previous package
			// stays recorded.
			if (selectedObject instanceof DeliveryPackage) {
				DeliveryPackage dp = (DeliveryPackage) selectedObject;
				dialog.setSelectedPackage(dp);
				dialog.updateButton();
			}
		}
	}	
	
	public void setSelectedPackage(DeliveryPackage selectedPackage) {
		this.selectedPackage = selectedPackage;
	}
	
	/**
	 * Does nothing until the OK button exists. The enable step is posted with asyncExec, so it
	 * runs later on the UI thread and reads selectedPackage at that time, which means the latest
	 * selection decides the state.
	 */
	public void updateButton() {
		if (okButton == null)
			return;
		Display display = okButton.getDisplay();
		if (display != null && !display.isDisposed()) {
			display.asyncExec(new Runnable() {
				 public void run(){
					 // For example, if the selected id equals currentPrincipalId, OK stays
					 // disabled, so confirming requires choosing a different package.
					 okButton.setEnabled(selectedPackage != null && !currentPrincipalId.equals(selectedPackage.getId()));
				 }
			 });
		}
	}
	
	/**
	 * Returns null if no selection event has delivered a package.
	 */
	public DeliveryPackage getSelectedPackage() {
		return selectedPackage;
	}
	
}
