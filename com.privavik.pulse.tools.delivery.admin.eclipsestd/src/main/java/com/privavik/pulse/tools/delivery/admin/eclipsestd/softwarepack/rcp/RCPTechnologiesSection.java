/*
 * Admin section that edits an RCP product's base technology and in-product update mode through two
 * policy combos and keeps that pair valid. modelChanged copies the product's values into the
 * combos, restores any pending invalid pair through checkErrors, and then calls
 * validateCombinations. The appliers attached to each combo write both selections back to the
 * product only when validateCombinations passes. Otherwise they return null and leave the model
 * unwritten. The pair that is rejected is SWT_JFACE_BASED with UPDATES_UI. It is recorded on the
 * package's PendingErrors decorator and flagged on the updates combo.
 */
package com.privavik.pulse.tools.delivery.admin.eclipsestd.softwarepack.rcp;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPProduct;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPTechnology;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPUpdatesMode;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PendingErrors;
import com.privavik.pulse.tools.delivery.admin.pages.policies.SecurityPoliciesKeys;
import com.privavik.pulse.tools.delivery.admin.pages.policies.TransPolicyComboWithDetails;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class RCPTechnologiesSection extends ConsoleVersionedModelObjectSection<DeliveryPackage> {

	/**
	 * Key under which the invalid pair is stored in PendingErrors; checkErrors looks it up, and
	 * validateCombinations adds or removes it.
	 */
	private static final String RCP_JFACE_WITH_UPDATES_ERROR = "rcp.jface.with.updates.error";

	private TransPolicyComboWithDetails rcpTechnology;
    private TransPolicyComboWithDetails rcpUpdates;
    /**
     * Marker on the updates combo, shown only while the selected pair is invalid.
     */
    private ControlDecoration updatesError;

	public RCPTechnologiesSection(IAdminDashboard dashboard) {
		super(dashboard);
	}

	@Override
	protected Control doCreateControls(Composite parent) {
        TransComposite composite = new TransComposite("rcpcharacteristicsgroup", getDashboard().getBranding(), parent);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		layoutData.heightHint = 40;
		composite.setLayoutData(layoutData);
		GridLayout layout = new GridLayout(1, false);
		layout = GridLayoutUtil.toTabLayout(layout);
		layout.verticalSpacing = 14;
		composite.setLayout(layout);
		
		rcpTechnology = new TransPolicyComboWithDetails("rcptechcomposite", getDashboard(), composite, SecurityPoliciesKeys.END_USER_CHANGE_COMPONENTS_IMAGE, "RCP Technology Base", "Select the most applicable base technology for the RCP application. If not workbench based, only the simple SDC updates API will be available.", null);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        rcpTechnology.setLayoutData(gridData);
        rcpTechnology.setContentProvider(new ArrayContentProvider());
        rcpTechnology.setLabelProvider(new TechnologyLabelProvider());
        // Both combos list every constant of their enum, so the invalid pair can be chosen and is
        // caught only at validation.
        rcpTechnology.setInput(DeliveryPackageRCPTechnology.values());
        
        addApplyingSelectionListener(rcpTechnology, new ApplyTechnologyChange());

        rcpUpdates = new TransPolicyComboWithDetails("rcpupdatescomposite", getDashboard(), composite, SecurityPoliciesKeys.ON_UPDATE_IMAGE, "RCP In-Product Updates", "Select the desired level of integrated in-product update services provided by SDC. Choose either an easy-to-use API or a pre-integrated user interface model.", null);
        GridData gridData2 = new GridData(SWT.FILL, SWT.FILL, true, false);
        rcpUpdates.setLayoutData(gridData2);
        rcpUpdates.setContentProvider(new ArrayContentProvider());
        rcpUpdates.setLabelProvider(new UpdatesLabelProvider());
        rcpUpdates.setInput(DeliveryPackageRCPUpdatesMode.values());
        
        addApplyingSelectionListener(rcpUpdates, new ApplyUpdatesChange());
        
        updatesError = new ControlDecoration(rcpUpdates, SWT.TOP | SWT.LEFT);
        // Starts hidden; validateCombinations decides whether it is visible.
        updatesError.hide();
        
        return composite;
	}
	
	@Override
	protected void modelUpdated(ModelObject... objects) {
        // Any DeliveryPackage in the batch triggers one refresh; break stops a second refresh when
        // several packages arrive together.
        for (ModelObject object : objects)
            if (object instanceof DeliveryPackage) {
            	modelChanged();
            	break;
            }
	}
	
	@Override
	protected void modelChanged() {
		DeliveryPackageRCPProduct product = getModelObject().getRCPProduct();
		// A package with no RCP product leaves the combos as they are.
		if (product == null)
			return;
		rcpTechnology.setSelected(new StructuredSelection(product.getTechnology()));
		rcpUpdates.setSelected(new StructuredSelection(product.getUpdatesMode()));
        // checkErrors has to run between loading the stored values and validating. Otherwise the
        // stored, valid pair would pass validation and clear the pending error the user still has
        // to correct.
        checkErrors();
		validateCombinations();
	}
	
	public void checkErrors() {
        // a pending invalid combination is shown again in the combos so the user can correct it
        if (getModelObject().getDecorator(PendingErrors.class, getModelObject()).getErrors().containsKey(RCP_JFACE_WITH_UPDATES_ERROR)) {
        	rcpTechnology.setSelected(new StructuredSelection(DeliveryPackageRCPTechnology.SWT_JFACE_BASED));
        	rcpUpdates.setSelected(new StructuredSelection(DeliveryPackageRCPUpdatesMode.UPDATES_UI));
        }
	}
	
    public boolean validateCombinations() {
    	// getFirstElement gives null for an empty selection, and a null never matches the rejected
    	// pair, so it passes.
    	DeliveryPackageRCPTechnology technology = (DeliveryPackageRCPTechnology) ((IStructuredSelection) rcpTechnology.getSelection()).getFirstElement();
    	DeliveryPackageRCPUpdatesMode updatesMode = (DeliveryPackageRCPUpdatesMode) ((IStructuredSelection) rcpUpdates.getSelection()).getFirstElement();
		PendingErrors decorator = getModelObject().getDecorator(PendingErrors.class, getModelObject());
		// Example: technology SWT_JFACE_BASED with mode UPDATES_UI records the error, shows the
		// marker and returns false. Any other pair, including one with a null side, clears both
		// and returns true.
		if (technology == DeliveryPackageRCPTechnology.SWT_JFACE_BASED && updatesMode == DeliveryPackageRCPUpdatesMode.UPDATES_UI) {
			decorator.addError(RCP_JFACE_WITH_UPDATES_ERROR, "Invalid combination");
			showErrorDecorator(updatesError, "The seamless UI option is only available for workbench-based RCPs");
			return false;
		}
		decorator.removeError(RCP_JFACE_WITH_UPDATES_ERROR);
		updatesError.hide();
		return true;
    }

    
	public class TechnologyLabelProvider extends LabelProvider {
		@Override
		public String getText(Object element) {
			return ((DeliveryPackageRCPTechnology)element).getLabel();
		}
	}
	
	public class UpdatesLabelProvider extends LabelProvider {
		@Override
		public String getText(Object element) {
			return ((DeliveryPackageRCPUpdatesMode)element).getLabel();
		}
	}

	public class ApplyTechnologyChange implements IApplyModelChanges<DeliveryPackage> {
	
		@Override
		public ModelObject[] apply(DeliveryPackage modelObject) {
			// Both combos are written back, not only the one that changed, so a pair that becomes
			// valid stores the other side too. A null result means nothing was written.
			if (validateCombinations()) {
				writeRcpTechnologyOnModel(modelObject);
				writeUpdatesModeOnModel(modelObject);
				return new ModelObject[] {modelObject};
			}
			
			return null;
		}
	}

	private void writeRcpTechnologyOnModel(DeliveryPackage modelObject) {
		DeliveryPackageRCPTechnology technology = (DeliveryPackageRCPTechnology) ((IStructuredSelection) rcpTechnology.getSelection()).getFirstElement();
		modelObject.getRCPProduct().setTechnology(technology);
	}
	
	private void writeUpdatesModeOnModel(DeliveryPackage modelObject) {
		DeliveryPackageRCPUpdatesMode updatesMode = (DeliveryPackageRCPUpdatesMode) ((IStructuredSelection) rcpUpdates.getSelection()).getFirstElement();
		modelObject.getRCPProduct().setUpdatesMode(updatesMode);
	}
	
	public class ApplyUpdatesChange implements IApplyModelChanges<DeliveryPackage> {
		@Override
		public ModelObject[] apply(DeliveryPackage modelObject) {
			// Mirrors ApplyTechnologyChange for the updates combo, under the same validation gate.
			if (validateCombinations()) {
				writeUpdatesModeOnModel(modelObject);
				writeRcpTechnologyOnModel(modelObject);
				return new ModelObject[] {modelObject};
			}
			return null;
		}
	}

}
