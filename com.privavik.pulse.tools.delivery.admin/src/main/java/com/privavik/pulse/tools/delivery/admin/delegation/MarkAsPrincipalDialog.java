/*
 * Shows a resizable dialog where the user picks one standalone delivery package from a table and
 * one promoted delegation policy from a drop-down, and keeps the chosen pair in selectedPackage
 * and selectedPolicy behind public getters. Two selection listeners write those fields and enable
 * OK only when both are set. createButtonsForButtonBar sets the first OK state, because JFace
 * builds the dialog area before the button bar. The inner PackagesVisualization fills the table
 * with each package's name, the package it is based on and a usage summary taken from version
 * history and global metrics. A default policy from the system configuration is preselected when
 * one is configured.
 */
package com.privavik.pulse.tools.delivery.admin.delegation;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransTableRenderer;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransDialog;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.config.DefaultPolicies;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.metavc.History;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntity;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValue;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValueType;
import com.privavik.pulse.common.delivery.model.policy.DelegationPolicy;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsDecorator;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.PackagesTableRenderer;

import java.util.SortedSet;
import java.util.logging.Level;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboViewer;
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
import org.eclipse.swt.widgets.Shell;

public class MarkAsPrincipalDialog extends TransDialog {
	/**
	 * Stays null until createButtonsForButtonBar runs, so every listener checks it before use.
	 */
	private Button okButton;
	private IAdminDashboard dashboard;
	private ComboViewer comboViewer;
	/**
	 * Written only by SelectPackageListener; an empty selection never clears it.
	 */
	private DeliveryPackage selectedPackage;
	private DelegationPolicy selectedPolicy;
	/**
	 * Supplied by the caller and copied into the table as an array once, when the dialog area is
	 * built.
	 */
	private SortedSet<DeliveryPackage> standalonePackages;
	private SortedSet<DelegationPolicy> delegationPolicies;

	public MarkAsPrincipalDialog(IAdminDashboard dashboard,
			ITransDialogBrandingProvider branding,
			Shell parentShell, SortedSet<DeliveryPackage> standalonePackages) {
		super(branding, parentShell);
		this.dashboard = dashboard;
		this.standalonePackages = standalonePackages;
	}

	/**
	 * Only delegates, so OK and Cancel keep the standard JFace behaviour of setting the return
	 * code and closing.
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		super.buttonPressed(buttonId);
	}
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// The title comes from the dashboard configuration rather than a literal, as do the header
		// and messages below.
		newShell.setText(dashboard.getConfiguration().get(TeamDelegationKeys.MARK_PRINCIPAL_DIALOG_TITLE));
	}
	
	
	/**
	 * Two columns let full-width rows span both cells, while the policy label and combo share a
	 * single row.
	 */
	private GridLayout createGridLayout() {
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
    	layout.marginHeight = 0;
        layout.marginBottom = 12;
        layout.marginLeft = 12;
        layout.marginRight = 12;
        layout.marginTop = 12;
        layout.horizontalSpacing = 10;
        layout.verticalSpacing = 20;
        return layout;
    }
	
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createButton(parent, IDialogConstants.OK_ID, getDialogBranding().getOKButtonLabel(), true);
		// The dialog area already exists at this point, so a preselected default policy is
		// counted, but the package is still null and OK starts disabled.
		okButton.setEnabled(getSelectedPackage() != null && getSelectedPolicy() != null);
		createButton(parent, IDialogConstants.CANCEL_ID, getDialogBranding().getCancelButtonLabel(), false);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		TransComposite transComposite = new TransComposite("markPrincipalPackage", getBranding(),parent);
		transComposite.setLayout(createGridLayout());
        GridData data = new GridData(GridData.FILL_BOTH);
        // Preferred size of 700 by 400 pixels; the user can still resize because getShellStyle
        // adds SWT.RESIZE.
        data.widthHint = 700;
        data.heightHint =400;
        transComposite.setLayoutData(data);
        
        TransLabel label = new TransLabel(getBranding(), transComposite);
        label.setText(dashboard.getConfiguration().get(TeamDelegationKeys.MARK_PRINCIPAL_DIALOG_SELECT_PACKAGE_HEADER));
        // The bold font is created through the dashboard toolkit and tied to the label, which owns
        // its lifetime.
        label.setFont(dashboard.getToolkit().createManagedFont(label, SWT.NORMAL, SWT.BOLD));
        label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));

        
        //selectPackageLabel
        TransLabel selectPackageLabel = new TransLabel(getBranding(), transComposite);
        selectPackageLabel.setText(dashboard.getConfiguration().get(TeamDelegationKeys.MARK_PRINCIPAL_DIALOG_SELECT_PACKAGE_MESSAGE));
        GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        // 300 horizontal dialog units are converted using the dialog font, so the wrap width
        // scales with font size.
        gridData.widthHint = convertHorizontalDLUsToPixels((300));
        selectPackageLabel.setLayoutData(gridData);
        
        //List of packages
        TransTableViewer packagesViewer = createPackagesVisualization().createViewer(transComposite);
		GridData tableGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		packagesViewer.getControl().setLayoutData(tableGridData);
		packagesViewer.getTable().setBackgroundContributor(this);
		packagesViewer.setContentProvider(new ArrayContentProvider());
		// The viewer gets a snapshot array, so later changes to standalonePackages do not appear
		// in the table.
		packagesViewer.setInput(standalonePackages.toArray());
		packagesViewer.addSelectionChangedListener(new SelectPackageListener(this));

		TransLabel selectDelegationLabel = new TransLabel(getBranding(), transComposite);
        selectDelegationLabel.setText(dashboard.getConfiguration().get(TeamDelegationKeys.MARK_PRINCIPAL_DIALOG_SELECT_POLICY_MESSAGE));
        gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        gridData.widthHint = convertHorizontalDLUsToPixels((300));
        selectDelegationLabel.setLayoutData(gridData);

        
		TransLabel delegationPolicyLabel = new TransLabel(getBranding(), transComposite);
		delegationPolicyLabel.setText("Delegation policy: ");
		GridData gridDataLabel = new GridData(SWT.LEFT, SWT.CENTER,false, false);
		delegationPolicyLabel.setLayoutData(gridDataLabel);
		
		comboViewer = new ComboViewer(transComposite,
				SWT.DROP_DOWN | SWT.BORDER | SWT.READ_ONLY);
		comboViewer.setContentProvider(new ArrayContentProvider());
		comboViewer.setLabelProvider(new ComboLabelProvider());
		// Only promoted policies are offered, so a policy that is not promoted cannot be chosen
		// here.
		delegationPolicies = AdminConsoleRoot.getRoot().getDelegationPolicies(AdminConsoleRoot.VersionedModelObjectFilter.PROMOTED);
		comboViewer.setInput(delegationPolicies.toArray());
		comboViewer
				.addSelectionChangedListener(new DelegationPolicySelectionListener(this));
		// The listener is registered first because StructuredViewer.setSelection notifies
		// listeners, which is how the preselected default reaches selectedPolicy.
		selectDefaultPolicy();
		GridData comboViewerGridData = new GridData(SWT.FILL, SWT.CENTER,false, false);
		comboViewer.getCombo().setLayoutData(comboViewerGridData);


		applyDialogFont(transComposite);
		return transComposite;
	}

	/**
	 * Does nothing when no default can be resolved, which leaves the combo empty and OK disabled
	 * until the user picks a policy.
	 */
	private void selectDefaultPolicy() {
		DelegationPolicy defaultDelegationPolicy = getDefaultDelegationPolicy();
		if(defaultDelegationPolicy != null) {
			comboViewer.setSelection(new StructuredSelection(defaultDelegationPolicy));
		}
	}

	/**
	 * Returns null and logs a warning when no default policies exist or none names a delegation
	 * policy; otherwise it resolves the stored id through the admin console root, and that
	 * lookup's result is returned as is.
	 */
	private DelegationPolicy getDefaultDelegationPolicy() {
		DefaultPolicies defaultPolicies = AdminConsoleRoot.getRoot().getSystemConfiguration().getDefaultPolicies();
		IDValue delegationPolicy = defaultPolicies != null ? defaultPolicies.getDelegationPolicy() : null;
		if(defaultPolicies != null && delegationPolicy != null) {
			return AdminConsoleRoot.getRoot().getDelegationPolicy(delegationPolicy.getId());
		} else {
			DeliveryLog.io().log(Level.WARNING,"Cannot find default delegation policy");
			return null;
		}
	}

	/**
	 * Overridable factory; createDialogArea builds the package table from whatever visualization
	 * this returns.
	 */
	protected TraditionalTransTableVisualization<DeliveryPackage, ?> createPackagesVisualization() {
		return new PackagesVisualization();
	}

	
	/**
	 * Renders DeliveryPackage rows using the TableColumn constants as columns, with the header,
	 * weight, image and text for each.
	 */
	public class PackagesVisualization extends TraditionalTransTableVisualization<DeliveryPackage, TableColumn> {

		public PackagesVisualization() {
			super("packagelist", dashboard.getBranding(), TableColumn.class);
		}

		@Override
		protected Image getImage(DeliveryPackage dp, TableColumn column) {
			// Only the name column shows an image, the package icon at 24x24, which fits the
			// 26-pixel row height.
			if (column == TableColumn.NAME) {
				PackageDetailsDecorator packageDetails = dp.getDecorator(
						PackageDetailsDecorator.class, dp);
				return packageDetails.getPackageImage(ImageSize.SIZE_24x24);
			}
			return null;
		}

		@Override
		protected String getText(DeliveryPackage dp, TableColumn column) {
			switch (column) {
			case NAME:
				PackageDetailsDecorator packageDetails = dp.getDecorator(PackageDetailsDecorator.class, dp);
				return packageDetails.getName();
			case BASEDON:
				PackageDetailsDecorator packageDetails1 = dp.getDecorator(PackageDetailsDecorator.class, dp);
				return packageDetails1.getBasedOn();
			case USAGE:
				return calculateUsage(dp);
			default:
				return "";
			}
		}

		/**
		 * Checks in order: no history, no latest commit, or latest version "0.0.0" gives "Not yet
		 * live"; no metrics gives "Never used"; zero recent usage gives "Never used" if all-time
		 * installs are also zero, otherwise "None recently". For example, usage 0 with installs 5
		 * gives "None recently", usage 1 gives "1 system" and usage 3 gives "3 systems".
		 */
		private String calculateUsage(DeliveryPackage dp) {
			History history = DeliveryDataService.getInstance().getVersionHistoryFor(dp);
			if (history == null || history.getLatestCommit() == null
					|| history.getLatestCommit().getVersion().equals("0.0.0")) {
				return "Not yet live";
			}
			GlobalMetricsEntity metrics = AdminConsoleRoot.getRoot().getMetrics(GlobalMetricsEntityType.PACKAGE, dp.getId());

			// Never installed?
			if (metrics == null) {
				return "Never used";
			}

			GlobalMetricsEntityValue usage = metrics.getValue(GlobalMetricsEntityValueType.USAGE);
			// A missing usage value counts as zero, so all-time installs decide between never used
			// and merely idle.
			if (usage == null || usage.getCount() == 0) {
				GlobalMetricsEntityValue installs = metrics.getValue(GlobalMetricsEntityValueType.INSTALL_ALLTIME);
				if (installs == null || installs.getCount() == 0) {
					return "Never used";
				}
				return "None recently";
			}
			int count = usage.getCount();
			if (count == 1) {
				return String.valueOf(count) + " system";
			}
			return String.valueOf(count) + " systems";

		}

		@Override
		protected int compare(DeliveryPackage dp0, DeliveryPackage dp1) {
			int cmp = dp0.getBranding().getTitle().compareToIgnoreCase(dp1.getBranding().getTitle());
			if (cmp != 0) return cmp;
			return dp0.getId().compareTo(dp1.getId());
		}

		
		@Override
		protected ColumnLayoutData getColumnLayoutData(TableColumn column, TransTableViewer viewer) {
			// Weights are relative shares of table width: 80, 60 and 35 out of 175, so the name
			// column gets about 46 percent.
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
			// The renderer gets the same row height as the table so its drawing matches the
			// 26-pixel rows.
			return new PackagesTableRenderer(this.getRowHeight());
		}

		@Override
		protected int getStyleBits() {
			return super.getStyleBits() | SWT.BORDER;
		}
	
	}
	
	/**
	 * Static and given the dialog explicitly; it records a chosen DelegationPolicy and refreshes
	 * the OK state from both selections.
	 */
	private static final class DelegationPolicySelectionListener implements
			ISelectionChangedListener {
		private MarkAsPrincipalDialog dialog;

		public DelegationPolicySelectionListener(MarkAsPrincipalDialog dialog){
			this.dialog = dialog;
		}
		
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			Object object = event.getSelection();
			IStructuredSelection selection = (IStructuredSelection) object;
			Object selectedObject = selection.getFirstElement();
			// An empty selection yields a null first element, fails this check and leaves the
			// stored policy unchanged.
			if(selectedObject instanceof DelegationPolicy) {
				DelegationPolicy policy = (DelegationPolicy) selectedObject;
				dialog.setSelectedPolicy(policy);
				// Null while the dialog area is still being built, for example during the
				// default-policy preselection.
				if(dialog.getOkButton() != null) {
					dialog.getOkButton().setEnabled(policy != null && dialog.getSelectedPackage() != null);
				}
			}
		}

	}
	
	/**
	 * Mirror of the policy listener for the package table; only a DeliveryPackage element updates
	 * the stored package.
	 */
	private static final class SelectPackageListener implements
				ISelectionChangedListener {
			private MarkAsPrincipalDialog dialog;

			public SelectPackageListener(MarkAsPrincipalDialog dialog){
				this.dialog = dialog;
			}
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				Object object = event.getSelection();
				IStructuredSelection selection = (IStructuredSelection) object;
				Object selectedObject = selection.getFirstElement();
				if(selectedObject instanceof DeliveryPackage) {
					DeliveryPackage deliveryPackage = (DeliveryPackage) selectedObject;
					dialog.setSelectedPackage(deliveryPackage);
					if(dialog.getOkButton() != null) {
						dialog.getOkButton().setEnabled(deliveryPackage != null && dialog.getSelectedPolicy() != null);
					}
				}
			}

		}
	
	

	/**
	 * Writes the package id into a cell and leaves cells for any other element type untouched.
	 */
	public class TargetColumnLabelProvider extends CellLabelProvider {

		public void update(ViewerCell cell) {
			Object element = cell.getElement();
			if (element instanceof DeliveryPackage) {
				cell.setText(((DeliveryPackage) element).getId());
			}

		}

	}
	
	/**
	 * Header text and relative column weight for the package table; the field named width is
	 * returned as the weight.
	 */
	private enum TableColumn {
		NAME("Name", 80), BASEDON("Based On", 60), USAGE("Recent Usage", 35), ;

		private String name;
		private int width;

		TableColumn(String name, int width) {
			this.name = name;
			this.width = width;
		}

		public String getName() {
			return name;
		}

		public int getWeight() {
			return this.width;
		}
	}


	/**
	 * Returns null before the button bar exists.
	 */
	protected Button getOkButton() {
		return okButton;
	}
	
	public void setSelectedPackage(DeliveryPackage selectedPackage) {
		this.selectedPackage = selectedPackage;
	}
	
	@Override
	protected int getShellStyle() {
		return super.getShellStyle() | SWT.RESIZE;
	}
		
	public DeliveryPackage getSelectedPackage() {
		return selectedPackage;
	}

	public void setSelectedPolicy(DelegationPolicy selectedPolicy) {
		this.selectedPolicy = selectedPolicy;
	}
	
	public DelegationPolicy getSelectedPolicy() {
		return selectedPolicy;
	}
}
