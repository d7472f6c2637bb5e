/*
 * Decides which rows of a delivery-package editor may be edited. Entries inherited from a policy
 * or from the principal are disabled. For a secondary package set as input, components required by
 * its principal package's primary pack are disabled too. Types the method does not recognise are
 * enabled. setInput must be called first for the requirement check to apply.
 */
package com.privavik.pulse.tools.delivery.admin.pages;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.IEnablementProvider;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageNotification;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackRequirements;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTask;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicyComponent;

import java.util.Iterator;

public class InheretedSettingsEnablementProvider implements IEnablementProvider
{

    /**
     * Only reported through isAllowSelectDisabled; isEnabled never reads it.
     */
    private boolean allowSelectDisabled = false;
    /**
     * Read only for IDValue elements, and only when it is a DeliveryPackage.
     */
    private Object input;

    public InheretedSettingsEnablementProvider()
    {
    }

    public InheretedSettingsEnablementProvider(boolean allowSelectDisabled)
    {
        this.allowSelectDisabled = allowSelectDisabled;
    }

    public boolean isEnabled(Object element)
    {
        if (element instanceof DeliveryPackageIncludeExposedIU)
        {
            DeliveryPackageIncludeExposedIU ie = (DeliveryPackageIncludeExposedIU) element;
            if (ie.isFromPolicy() || ie.isFromPrincipal())
            {
                return false;
            }
            return true;
        }

        if (element instanceof DeliveryPackageIncludeExposedSoftware)
        {
            DeliveryPackageIncludeExposedSoftware ie = (DeliveryPackageIncludeExposedSoftware) element;
            if (ie.isFromPolicy() || ie.isFromPrincipal())
            {
                return false;
            }
            return true;
        }

        // An IDValue under exposed software is decided here by its parent's origin. Any other
        // IDValue passes the next checks, which test other types, and reaches the requirements
        // check.
        if (element instanceof IDValue)
        {
            IDValue idValue = (IDValue) element;
            if (idValue.getParent() instanceof DeliveryPackageIncludeExposedSoftware)
            {
                DeliveryPackageIncludeExposedSoftware ie = (DeliveryPackageIncludeExposedSoftware) idValue.getParent();
                if (ie.isFromPolicy() || ie.isFromPrincipal())
                {
                    return false;
                }
                return true;
            }
        }

        if (element instanceof DeliveryPackageWorkspaceTask)
        {
            DeliveryPackageWorkspaceTask task = (DeliveryPackageWorkspaceTask) element;
            if (task.isFromPolicy() || task.isFromPrincipal())
            {
                return false;
            }
            return true;
        }

        // Components flagged for the package are locked; other policy components stay enabled.
        if (element instanceof EnvironmentalPolicyComponent)
        {
            return !((EnvironmentalPolicyComponent) element).isForPackage();
        }

        if (element instanceof DeliveryGroup)
        {
            return !((DeliveryGroup) element).isFromPrincipal();
        }

        if (element instanceof DeliveryPackageNotification)
        {
            return !((DeliveryPackageNotification) element).isFromPrincipal();
        }

        // Example: with a secondary package as input, an IDValue equal to one listed in the
        // principal's primary-pack requirements returns false. The same value with a non-secondary
        // package, no input, or no principal returns true.
        if (element instanceof IDValue)
        {
            if (input instanceof DeliveryPackage)
            {
                DeliveryPackage deliveryPackage = (DeliveryPackage) input;
                if (deliveryPackage.isSecondaryPackage())
                {
                    // The principal is looked up through the global AdminConsoleRoot; if none is
                    // found the value stays enabled.
                    DeliveryPackage principal = AdminConsoleRoot.getRoot().getPrincipalPackageFor(deliveryPackage);
                    if (principal != null)
                    {
                        DeliveryPackagePackRequirements requirements = principal.getPrimaryPack().getRequirements();
                        // Missing requirements or a missing component list leave the value
                        // enabled.
                        if (requirements != null && requirements.getComponents() != null)
                        {
                            for (Iterator iterator = requirements.getComponents().iterator(); iterator.hasNext();)
                            {
                                IDValue value = (IDValue) iterator.next();
                                // Matching uses equals, so a distinct but equal IDValue also
                                // counts.
                                if (value.equals(element))
                                {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }

        }

        // Reached by unmatched types and by null, since instanceof is false for null.
        return true;
    }

    public boolean isAllowSelectDisabled()
    {
        return allowSelectDisabled;
    }

    public void setInput(Object input)
    {
        this.input = input;
    }

}
