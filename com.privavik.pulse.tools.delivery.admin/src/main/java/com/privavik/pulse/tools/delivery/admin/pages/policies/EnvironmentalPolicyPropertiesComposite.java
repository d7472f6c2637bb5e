/*
 * Adapts the shared PropertiesComposite editor to an environmental policy for one OS scope. The
 * editable set of properties comes from the parent section, and the saved set comes from the
 * policy itself. Applying hands an ApplyPropertyChange to the parent section, which writes the
 * result of doApply back into the policy. createControls puts a header with actions above the
 * inherited controls. addHeaderAction and doActionsRedraw both work on that header, so they depend
 * on createControls having built it first.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransHeaderWithActions;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.OSScope;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageProperties;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageProperty;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.tools.delivery.admin.api.PropertiesComposite;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.SortedSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Sub-tab composite for Environmental Policy Details
 * 
 */
public class EnvironmentalPolicyPropertiesComposite extends PropertiesComposite implements EnvironmentalPolicyTabComposite {
    
    private EnvironmentalPolicyDetailsSection parentSection;
    /**
     * Null until createControls runs; the header action and redraw methods use it.
     */
    private TransHeaderWithActions propertiesHeader;
    
    public EnvironmentalPolicyPropertiesComposite(OSScope scope, IAdminDashboard dashboard,
            EnvironmentalPolicyDetailsSection parentSection) {
        
        super(scope, dashboard);
        this.parentSection = parentSection;
    }
    
    @Override
    protected void applyChanges() {
        // The change is passed to the parent section as an IApplyModelChanges instead of being
        // written to the policy here.
        this.parentSection.applyChanges(new ApplyPropertyChange());
    }
    
    @Override
    protected SortedSet<DeliveryPackageProperty> getWorkingProperties() {
        return this.parentSection.getProperties();
    }
    
    @Override
    protected DeliveryPackageProperties getPersistedProperties() {
        // Calls getProperties on the model object directly, so a policy must be loaded.
        return this.parentSection.getModelObject().getProperties();
    }
    
    @Override
    protected void addHeaderAction(ITransAction action) {
        propertiesHeader.addAction(action);
    }
    
    @Override
    protected void doActionsRedraw() {
        propertiesHeader.redraw();
    }
    
    public void createControls(Composite composite, ITransBackgroundContributor backgroundContributor) {
        // create composite for properties        
        TransComposite propertiesComposite = new TransComposite("epropertiescomp",
                this.getDashboard().getBranding(), composite);
        propertiesComposite.setLayout(new GridLayout());
        propertiesComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
                true, true));
        propertiesComposite.setBackgroundContributor(backgroundContributor);

        // properties header
        propertiesHeader = new TransHeaderWithActions("propertiesheader", this.getDashboard().getBranding(),
                propertiesComposite, true);
        propertiesHeader.setText("Config.ini properties:");
        GridData propertiesHeaderData = new GridData(SWT.FILL, SWT.FILL, false,
                false);
        propertiesHeader.setLayoutData(propertiesHeaderData);
        propertiesHeader.setBackgroundContributor(backgroundContributor);
        
        // The header is created first, so it sits above the inherited controls and already exists
        // for actions added to it.
        super.createControls(propertiesComposite, backgroundContributor);
        
        // The outer composite, holding the header, is what this tab shows.
        setControl(propertiesComposite);
    }

    private final class ApplyPropertyChange implements IApplyModelChanges<EnvironmentalPolicy> {
        
        /**
         * The policy's current properties go through doApply, its result replaces them on the
         * policy, and the policy is returned as the changed object.
         */
        public ModelObject[] apply(EnvironmentalPolicy ip) {
            DeliveryPackageProperties properties = ip.getProperties();
            ip.setProperties(doApply(properties));
            return new ModelObject[] { ip };
        }
    }
}
