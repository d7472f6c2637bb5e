/*
 * Builds the group where the user picks an Eclipse .product file for a delivery package and keeps
 * it in step with the package's RCP product. Browse copies the chosen file into the package and
 * puts its name into a read-only field. The field's modify listener runs
 * ApplyProductDefinitionChange, which validates the field and writes the name and PRODUCT mode to
 * the model. Model notifications come back through modelUpdated, modelChanged and updateFromModel
 * into updateValues. validateProductDefinition keeps the PendingErrors entry, the field's
 * decoration and the group's error state in agreement.
 */
package com.privavik.pulse.tools.delivery.admin.eclipsestd.softwarepack.rcp;

import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransHyperlink;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.CancellableOutputStream;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPProduct;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPProductMode;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsKeys;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PendingErrors;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.File;
import java.util.logging.Level;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;

/**
 * Section for the product mode. Browse copies an Eclipse product definition file into the
 * package's productdef folder; its file name is stored as the product definition, which must not
 * be empty.
 */
public class RCPProductModeProductSection extends
		ConsoleVersionedModelObjectSection<DeliveryPackage> {

	/**
	 * Key under which the missing product definition error is recorded in the package's
	 * PendingErrors.
	 */
	public static final String ECLIPSE_CUSTOM_PRODUCT_MISSING = "eclipse.custom.product.missing";

	/**
	 * The error keys that setGroupError checks for this group; the only key is the
	 * missing-definition key.
	 */
	private static final String[] sectionErrors = new String[] { ECLIPSE_CUSTOM_PRODUCT_MISSING };

	TransGroup group;
	TransText productDefinitionText;
	private ControlDecoration productDefinitionError;
	/**
	 * True only while updateFromModel writes the field; isRefreshing reports it together with the
	 * superclass state.
	 */
	private boolean refreshing;
	/**
	 * Owning section; modelChanged acts only while it reports PRODUCT as the package's active
	 * mode.
	 */
	private RCPProductModeSection parentSection;

	public RCPProductModeProductSection(RCPProductModeSection parentSection, IAdminDashboard dashboard) {
		super(dashboard);
		this.parentSection = parentSection;
	}

	@Override
	protected Control doCreateControls(Composite parent) {
		group = new TransGroup("productconfiggroup", getDashboard().getBranding(), parent);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		// Four columns: the image in the first, and three columns for the title, the description
		// and the label, field and link row.
		GridLayout groupLayout = GridLayoutUtil.toGroupLayout(new GridLayout(4, false));
		groupLayout.horizontalSpacing = 4;
		groupLayout.verticalSpacing = 0;
		group.setLayout(groupLayout);
		group.setText("RCP Delivered via Eclipse Product Definition");
		group.addAction(new DeliveryHelpAction(getDashboard(), AdminHelpLink.rcp_delivery_options));

		TransLabel usageImage = new TransLabel(getDashboard().getBranding(), group);
		usageImage.setBackgroundContributor(group);
		usageImage.setImage(getDashboard().getImages().get(PackageDetailsKeys.RCP_MODE_PRODUCT));
		// Spanning seven rows keeps the image column beside every row that follows.
		usageImage.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 7));

		TransLabel titleLabel = new TransLabel(getDashboard().getBranding(), group);
		titleLabel.setText("Choose Eclipse Product Definition");
		titleLabel.setBackgroundContributor(group);
		GridData gridData = new GridData(SWT.FILL, SWT.TOP, false, false, 3, 1);
		gridData.widthHint = 400;
		titleLabel.setLayoutData(gridData);
		getDashboard().getToolkit().makeBold(titleLabel);

		TransLabel pDesc = new TransLabel(getDashboard().getBranding(), group);
		pDesc.setText("Configure the Eclipse product definition (.product file) that describes your RCP product. The file is stored with the package.");
		pDesc.setBackgroundContributor(group);
		gridData = new GridData(SWT.FILL, SWT.TOP, false, false, 3, 1);
		gridData.widthHint = 400;
		gridData.verticalIndent = 6;
		pDesc.setLayoutData(gridData);

		TransLabel label = new TransLabel(getDashboard().getBranding(), group);
		label.setText("Product definition:");
		label.setBackgroundContributor(group);
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.verticalIndent = 8;
		label.setLayoutData(gridData);

		// Read-only, so its text changes only through Browse or updateValues.
		productDefinitionText = new TransText("productdefinition", getDashboard().getBranding(), group, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.verticalIndent = 8;
		gridData.horizontalIndent = 5;
		productDefinitionText.setLayoutData(gridData);
		// Every text change, including the one made after Browse, runs
		// ApplyProductDefinitionChange through the base class.
		addApplyingModifyListener(productDefinitionText, new ApplyProductDefinitionChange());
		productDefinitionError = new ControlDecoration(productDefinitionText, SWT.TOP | SWT.LEFT);

		TransHyperlink browse = new TransHyperlink("browseproductdef", getDashboard().getBranding(), group);
		browse.setBackgroundContributor(group);
		browse.setText("Browse...");
		gridData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		gridData.verticalIndent = 8;
		browse.setLayoutData(gridData);
		browse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// open() returns null when the dialog is cancelled, and the null check below
				// handles that case.
				FileDialog dialog = new FileDialog(group.getShell(), SWT.OPEN);
				dialog.setFilterExtensions(new String[] { "*.product" });
				String selected = dialog.open();
				// Only a copied file reaches the field; the model changes through its modify
				// listener.
				if (selected != null && copyProductDefinition(new File(selected))) {
					productDefinitionText.setText(new File(selected).getName());
				}
			}
		});
		return group;
	}

	private boolean copyProductDefinition(File file) {
		DeliveryPackage dp = getModelObject();
		try {
			CancellableOutputStream out = DataService.getInstance().getOutputStreamToLocalFile(dp.getRoot(),
					new Path("productdef/" + file.getName()));
			try {
				StreamServices.copy(file, out);
			} catch (Exception e) {
				// On a failed copy the stream is cancelled instead of closed, and the exception is
				// passed on to the outer handler, which logs it.
				out.cancel();
				throw e;
			}
			// A failure in close also reaches the outer handler and gives false.
			out.close();
			return true;
		} catch (Exception e) {
			DeliveryLog.io().log(Level.SEVERE, "Unable to store product definition " + file, e);
			return false;
		}
	}

	/**
	 * Records or clears the missing product definition error; false when the field is empty.
	 */
	protected boolean validateProductDefinition() {
		// The PendingErrors decorator of the package, which updateValues reads as well; the
		// recorded error survives after this section has run.
		PendingErrors intent = getModelObject().getDecorator(
				PendingErrors.class, getModelObject());
		boolean valid = productDefinitionText.getText().length() > 0;
		if (!valid) {
			intent.addError(ECLIPSE_CUSTOM_PRODUCT_MISSING, "Must provide an Eclipse product definition");
			showErrorDecorator(productDefinitionError, "Must provide an Eclipse product definition");
		} else {
			intent.removeError(ECLIPSE_CUSTOM_PRODUCT_MISSING);
			productDefinitionError.hide();
		}
		// Updates the group's error display from the keys in sectionErrors, after the entry above
		// has been added or removed.
		setGroupError(intent, group, sectionErrors);
		return valid;
	}

	@Override
	protected void modelUpdated(ModelObject... affectedObjects) {
		// Stops at the first DeliveryPackage, so one notification triggers modelChanged at most
		// once.
		for (ModelObject mo : affectedObjects) {
			if (mo instanceof DeliveryPackage) {
				modelChanged();
				break;
			}
		}
	}

	@Override
	protected void modelChanged() {
		DeliveryPackageRCPProduct rcp = getModelObject().getRCPProduct();
		// With no RCP product, or with another mode active, the field, the decoration and the
		// errors are left as they are.
		if (rcp == null || parentSection.getActiveMode(getModelObject()) != DeliveryPackageRCPProductMode.PRODUCT) {
			return;
		}
		updateValues(rcp);
		validateProductDefinition();
	}

	@Override
	public void updateFromModel() {
		// The finally block resets the flag even when updateValues throws.
		refreshing = true;
		try {
			updateValues(getModelObject().getRCPProduct());
		} finally {
			refreshing = false;
		}
	}

	@Override
	protected boolean isRefreshing() {
		return refreshing || super.isRefreshing();
	}

	/**
	 * Clears the field when there is no RCP product, no stored definition, or a pending
	 * missing-definition error. For example, a stored "app.product" with that error recorded gives
	 * an empty field.
	 */
	protected void updateValues(DeliveryPackageRCPProduct rcp) {
		PendingErrors errors = getModelObject()
				.getDecorator(PendingErrors.class, getModelObject());
		String definition = rcp != null ? rcp.getProductDefinition() : null;
		if (definition != null && !errors.getErrors().containsKey(ECLIPSE_CUSTOM_PRODUCT_MISSING)) {
			productDefinitionText.setText(definition);
		} else {
			productDefinitionText.setText("");
		}
	}

	/**
	 * A non-empty field switches the product to PRODUCT mode and stores the definition's file name.
	 */
	public class ApplyProductDefinitionChange implements IApplyModelChanges<VersionedModelObject> {
		@Override
		public ModelObject[] apply(VersionedModelObject modelObject) {
			// An empty field records the error and returns null, and the model is left unchanged.
			// Otherwise the mode and the file name are written, and the given object is returned
			// as the affected object.
			if (validateProductDefinition()) {
				DeliveryPackageRCPProduct rcp = getModelObject().getRCPProduct();
				rcp.setProductMode(DeliveryPackageRCPProductMode.PRODUCT);
				rcp.setProductDefinition(productDefinitionText.getText());
				return new ModelObject[] { modelObject };
			}
			return null;
		}
	}
}
