/*
 * Adds an "RCP delivery" checkbox to the package branding section that turns a package's RCP
 * product on or off, and keeps the details page's RCP tab in step with it. A tick or untick runs
 * ApplyRCPCheckboxChange through the base class's applying listener. That class edits the package
 * model and then queues UpdateRCPTab on the display thread. modelChanged copies the model's
 * enabled flag into the checkbox and runs UpdateRCPTab directly. The rcpTab field records whether
 * this section has asked the details page for the tab, so UpdateRCPTab only shows or hides the tab
 * when that record and the model disagree.
 */
package com.privavik.pulse.tools.delivery.admin.eclipsestd.softwarepack;

import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPProduct;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageBrandingOverviewSection;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PendingErrors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class EclipseStdPackageBrandingOverviewSection extends
		PackageBrandingOverviewSection {
	
	protected CTabFolder tabFolder;
	private TransCheckbox rcpCheckbox;
	/**
	 * Non-null while a tab created through detailsPage.showRCPTab is present. UpdateRCPTab
	 * compares it with the model's enabled flag, so it neither adds a second tab nor hides one
	 * that isn't there.
	 */
	private CTabItem rcpTab=null;
	private final EclipseStdPackageDetailsPage detailsPage;

	public EclipseStdPackageBrandingOverviewSection(IAdminDashboard dashboard,
			CTabFolder tabFolder, EclipseStdPackageDetailsPage detailsPage) {
		super(dashboard, true);
		this.tabFolder=tabFolder;
		this.detailsPage=detailsPage;
	}

	@Override
	protected Control doCreateControls(Composite parent) {
		// The cast relies on the base section's root control being a TransGroup; the label and
		// checkbox are appended to it as one more row.
		TransGroup rootElement = (TransGroup) super.doCreateControls(parent);

		TransLabel transLabel = new TransLabel(getDashboard().getBranding(), rootElement);
		transLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		transLabel.setText("RCP delivery:");
		rcpCheckbox = new TransCheckbox("eclipsercp", getDashboard().getBranding(), rootElement);
		rcpCheckbox.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Starts unticked; modelChanged sets the real value once a package is loaded.
		rcpCheckbox.setSelection(false);
		rcpCheckbox.setText("Deliver a custom Eclipse RCP product");
		addApplyingSelectionListener(rcpCheckbox, new ApplyRCPCheckboxChange());

		return rootElement;
	}

	@Override
	protected void modelChanged() {
		super.modelChanged();
		rcpCheckbox.setSelection(getModelObject().isRCPProductEnabled());
		// Runs at once, so a newly loaded package with RCP enabled gets its tab, and one without
		// loses it.
		new UpdateRCPTab().run();
	}
	
	public class ApplyRCPCheckboxChange implements IApplyModelChanges<VersionedModelObject> {
		public ModelObject[] apply(VersionedModelObject object) {
			DeliveryPackage pack=getModelObject();
			// The checkbox state, not the passed object, decides which way the package from
			// getModelObject is edited.
			if (rcpCheckbox.getSelection())
			{
				//enable RCP
				DeliveryPackageRCPProduct rcpProduct = pack.getRCPProduct();
				// Re-enabling clears the disabled flag on an existing product, so its earlier
				// settings come back after an off/on toggle. A new empty product is created only
				// when none exists.
				if (rcpProduct==null)
					pack.setRCPProduct(new DeliveryPackageRCPProduct());
				else
					rcpProduct.setDisabled(null);
			} else
			{
				//disable RCP, dropping it if nothing else is set
				DeliveryPackageRCPProduct rcpProduct = pack.getRCPProduct();
				if (rcpProduct!=null)
				{
					// Disabling only flags the product, so its settings are kept. The product is
					// detached from the package only when it holds nothing else.
					rcpProduct.setDisabled(new FlagValue());
					if (rcpProduct.isModelEmpty())
						pack.setRCPProduct(null);
				}
				// These three RCP validation errors are dropped because they no longer apply once
				// RCP delivery is off.
				PendingErrors pendingErrors = pack.getDecorator(PendingErrors.class, pack);
				pendingErrors.removeError("eclipse.application.id.missing");
				pendingErrors.removeError("eclipse.product.id.missing");
				pendingErrors.removeError("rcp.os.missing");
			}
			//defer
			tabFolder.getDisplay().asyncExec(new UpdateRCPTab());
			return new ModelObject[] {object};
		}
	}
	
	public class UpdateRCPTab implements Runnable {

		@Override
		public void run() {
			DeliveryPackage pack=getModelObject();
			// The run may be deferred, so by then the package can be gone or deleted; in that case
			// the tab is left as it is.
			if (pack==null || pack.isDeleted())
				return;
			if (rcpTab!=null)
			{
				// The tab is shown but the model says RCP is off, so it is removed and the record
				// cleared.
				if (!pack.isRCPProductEnabled())
				{
					detailsPage.hideRCPTab();
					rcpTab=null;
				}
			} else
			{
				// No tab yet and RCP is on, so the tab is added and remembered.
				if (pack.isRCPProductEnabled())
				{
					rcpTab=detailsPage.showRCPTab();
				}
			}
		}
		
	}

}
