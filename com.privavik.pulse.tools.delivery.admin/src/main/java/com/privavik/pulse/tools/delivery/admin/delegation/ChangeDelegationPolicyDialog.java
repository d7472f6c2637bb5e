/*
 * Lets an administrator replace a delegation policy by choosing one of the promoted policies from
 * a read-only combo, with OK enabled only when the choice differs from the policy passed in.
 * createDialogArea fills the combo and seeds it with the current policy. The selection listener
 * stores each pick on the dialog and queues an update of the OK button on the display thread.
 * createButtonsForButtonBar reads the stored pick to set the button's first state. A nested
 * package table visualization derives name, origin and usage text for delivery packages.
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
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.metavc.History;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntity;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValue;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValueType;
import com.privavik.pulse.common.delivery.model.policy.DelegationPolicy;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsDecorator;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.PackagesTableRenderer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ChangeDelegationPolicyDialog extends TransDialog {

	private IAdminDashboard dashboard;
	private DelegationPolicy selectedPolicy;
	private DelegationPolicy currentDelegationPolicy;
	private Button okButton;
	private ComboViewer comboViewer;
	private TransLabel label;

	/**
	 * The current policy is the baseline for the initial combo selection, the initial OK state and
	 * every later comparison in the listener.
	 */
	public ChangeDelegationPolicyDialog(IAdminDashboard dashboard,
			ITransDialogBrandingProvider brandingPorvider,
			Shell parent,
			DelegationPolicy currentDelegationPolicy) {
		super(brandingPorvider, parent);
		this.dashboard = dashboard;
		this.currentDelegationPolicy = currentDelegationPolicy;
	}

	protected void buttonPressed(int buttonId) {
		super.buttonPressed(buttonId);
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// The shell title comes from the dashboard configuration rather than a literal string.
		shell.setText(dashboard.getConfiguration().get(TeamDelegationKeys.CHANGE_DELEGATION_POLICY_DIALOG_TITLE));
	}

	/**
	 * Two columns: the message label spans both, and the "Delegation policy" label and the combo
	 * share the second row. Zero base margins are replaced by an explicit 12-pixel margin on each
	 * side.
	 */
	private GridLayout createGridLayout() {
		GridLayout ret = new GridLayout(2, false);
		ret.marginWidth = 0;
		ret.marginHeight = 0;
		ret.marginBottom = 12;
		ret.marginLeft = 12;
		ret.marginRight = 12;
		ret.marginTop = 12;
		ret.horizontalSpacing = 10;
		ret.verticalSpacing = 10;
		return ret;

	}

	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createButton(parent, IDialogConstants.OK_ID,
				getDialogBranding().getOKButtonLabel(), true);
		// JFace builds the dialog area before the button bar, so seeding the combo has already set
		// selectedPolicy through the listener. Seeded with current policy P, the selection equals
		// P and OK starts disabled.
		okButton.setEnabled(getSelectedPolicy() != null
				&& !getSelectedPolicy().equals(currentDelegationPolicy));
		createButton(parent, IDialogConstants.CANCEL_ID,
				getDialogBranding().getCancelButtonLabel(), false);
	}

	protected Control createDialogArea(Composite parent) {
		TransComposite composite = new TransComposite("markPrincipalPolicy",
				getBranding(), parent);
		composite.setLayout(createGridLayout());
		GridData data = new GridData(GridData.FILL_BOTH);
		// 300 dialog units are converted using the dialog font, so the width scales with font
		// size.
		data.widthHint = convertHorizontalDLUsToPixels(300);
		composite.setLayoutData(data);
		label = new TransLabel(getBranding(), composite);
		label.setText(dashboard.getConfiguration().get(
				TeamDelegationKeys.MARK_PRINCIPAL_DIALOG_SELECT_POLICY_MESSAGE));
		// Spans both grid columns so the message sits alone above the label and combo row.
		data = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		data.widthHint = convertHorizontalDLUsToPixels(300);
		label.setLayoutData(data);
		label = new TransLabel(getBranding(), composite);
		label.setText("Delegation policy: ");
		data = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		label.setLayoutData(data);
		comboViewer = new ComboViewer(composite, SWT.READ_ONLY | SWT.BORDER | SWT.DROP_DOWN);
		comboViewer.setContentProvider(new ArrayContentProvider());
		comboViewer.setLabelProvider(new ComboLabelProvider());
		// Only promoted policies are offered. If the current policy is not among them, seeding the
		// selection leaves the combo empty.
		comboViewer.setInput(AdminConsoleRoot
				.getRoot()
				.getDelegationPolicies(AdminConsoleRoot.VersionedModelObjectFilter.PROMOTED)
				.toArray());
		// The listener is added before setSelection, so the seeded selection reaches it and
		// records selectedPolicy.
		comboViewer.addSelectionChangedListener(new DelegationPolicySelectionListener(
				this));
		// The default sorter orders entries by the label text from the label provider.
		comboViewer.setSorter(new ViewerSorter());
		comboViewer.setSelection(new StructuredSelection(currentDelegationPolicy));
		data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		comboViewer.getCombo().setLayoutData(data);
		applyDialogFont(composite);
		return composite;
	}

	public ComboViewer getComboViewer() {
		return comboViewer;
	}

	public Display getDisplay() {
		return label.getDisplay();
	}

	private enum TableColumn {

		/**
		 * Weights are relative, not pixels: Name gets 80 of 175 parts of the table width.
		 */
		NAME("Name", 80), BASEDON("Based On", 60), USAGE("Recent Usage", 35);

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
			return width;
		}
	}

	protected TraditionalTransTableVisualization<DeliveryPackage, ?> createPackagesVisualization() {
		return new PackagesVisualization();
	}

	private static final class DelegationPolicySelectionListener implements
			ISelectionChangedListener {

		/**
		 * Deferred to the display queue, so it runs after the button bar exists even when
		 * triggered while the dialog area is still being built.
		 */
		private final class RefreshButtonRunnable implements Runnable {

			private boolean policyChanged;

			public RefreshButtonRunnable(boolean policyChanged) {
				this.policyChanged = policyChanged;
			}

			@Override
			public void run() {
				dialog.getOkButton().setEnabled(policyChanged);
			}
		}

		private ChangeDelegationPolicyDialog dialog;

		public DelegationPolicySelectionListener(
				ChangeDelegationPolicyDialog dialog) {
			this.dialog = dialog;
		}

		public void selectionChanged(SelectionChangedEvent event) {
			ISelection selection = event.getSelection();
			// A viewer selection is structured. An empty selection yields a null first element,
			// which the instanceof check below ignores.
			Object selectedObj = ((IStructuredSelection) selection)
					.getFirstElement();
			if (selectedObj instanceof DelegationPolicy) {
				DelegationPolicy policy = (DelegationPolicy) selectedObj;
				dialog.setSelectedPolicy(policy);
				Display display = dialog.getDisplay();
				// Equality with the current policy drives the button: choosing back the original
				// policy disables OK again.
				boolean policyChanged = policy != null
						&& !policy.equals(dialog.getCurrentDelegationPolicy());
				// The update is skipped once the display is disposed, because queuing work on a
				// disposed display is not possible.
				if (display != null && !display.isDisposed()) {
					display.asyncExec(new RefreshButtonRunnable(policyChanged));
				}
			}
		}
	}

	public class PackagesVisualization
			extends
			TraditionalTransTableVisualization<DeliveryPackage, TableColumn> {

		public PackagesVisualization() {
			super("packagelist", dashboard.getBranding(), TableColumn.class);
		}

		/**
		 * Only the Name column carries an icon. The 24x24 image fits the 26-pixel row height.
		 */
		protected Image getImage(DeliveryPackage o, TableColumn column) {
			if (column == TableColumn.NAME) {
				return o.getDecorator(
						PackageDetailsDecorator.class, o)
						.getPackageImage(ImageSize.SIZE_24x24);
			}
			return null;
		}

		protected String getText(DeliveryPackage o, TableColumn column) {
			switch (column) {
			case NAME:
				return o.getDecorator(
						PackageDetailsDecorator.class, o).getName();
			case BASEDON:
				return o.getDecorator(
						PackageDetailsDecorator.class, o).getBasedOn();
			case USAGE:
				return calculateUsage(o);
			}
			return "";
		}

		/**
		 * Checks run in a fixed order. A package with no history, no latest commit or a latest
		 * version of "0.0.0" is "Not yet live". A package with no metrics is "Never used". A
		 * nonzero recent USAGE count gives "1 system" or, for example, "3 systems". If that count
		 * is zero but all-time installs are nonzero, the result is "None recently". Otherwise it
		 * is "Never used".
		 */
		private String calculateUsage(DeliveryPackage o) {
			History ph = DeliveryDataService.getInstance()
					.getVersionHistoryFor(o);
			if (ph == null || ph.getLatestCommit() == null
					|| ph.getLatestCommit().getVersion().equals("0.0.0")) {
				return "Not yet live";
			}

			GlobalMetricsEntity metrics = AdminConsoleRoot.getRoot().getMetrics(
					GlobalMetricsEntityType.PACKAGE, o.getId());
			if (metrics == null) {
				return "Never used";
			}
			GlobalMetricsEntityValue value = metrics
					.getValue(GlobalMetricsEntityValueType.USAGE);
			if (value != null && value.getCount() != 0) {
				int cnt = value.getCount();
				return cnt == 1 ? cnt + " system" : cnt + " systems";
			}
			value = metrics
					.getValue(GlobalMetricsEntityValueType.INSTALL_ALLTIME);
			if (value != null && value.getCount() != 0) {
				return "None recently";
			}
			return "Never used";
		}

		/**
		 * Titles are compared ignoring case. Equal titles fall back to the id, so packages with
		 * distinct ids never compare as equal.
		 */
		protected int compare(DeliveryPackage o1, DeliveryPackage o2) {
			int result = o1.getBranding().getTitle()
					.compareToIgnoreCase(o2.getBranding().getTitle());
			if (result != 0) {
				return result;
			}
			return o1.getId().compareTo(o2.getId());
		}

		protected ColumnLayoutData getColumnLayoutData(TableColumn column,
				TransTableViewer<? extends Object> viewer) {
			return new ColumnWeightData(column.getWeight());
		}

		protected String getColumnHeader(TableColumn column) {
			return column.getName();
		}

		/**
		 * The same value is passed to the renderer, keeping row drawing and the table's row height
		 * in step.
		 */
		protected int getRowHeight() {
			return 26;
		}

		protected ITransTableRenderer<?> getRenderer() {
			return new PackagesTableRenderer(getRowHeight());
		}

		protected int getStyleBits() {
			return super.getStyleBits() | SWT.BORDER;
		}
	}

	public class TargetColumnLabelProvider extends CellLabelProvider {

		/**
		 * Only delivery packages get text, which is their id. Cells for other elements are left
		 * unchanged.
		 */
		public void update(ViewerCell cell) {
			Object element = cell.getElement();
			if (element instanceof DeliveryPackage) {
				cell.setText(((DeliveryPackage) element).getId());
			}
		}
	}

	protected Button getOkButton() {
		return okButton;
	}

	public void setSelectedPolicy(DelegationPolicy selectedPolicy) {
		this.selectedPolicy = selectedPolicy;
	}

	/**
	 * Returned as Object, which is enough for the listener's equals comparison.
	 */
	public Object getCurrentDelegationPolicy() {
		return currentDelegationPolicy;
	}

	public DelegationPolicy getSelectedPolicy() {
		return selectedPolicy;
	}
}
