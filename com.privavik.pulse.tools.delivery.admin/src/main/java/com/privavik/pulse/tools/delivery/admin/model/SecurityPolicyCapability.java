/*
 * Describes the security policy capability of one delivery package. The title, icon and enabled
 * image come from dashboard configuration keys, and the subtitle names the policy assigned to the
 * package.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.text.MessageFormat;

import org.eclipse.swt.graphics.Image;

public class SecurityPolicyCapability extends PackageCapability {

    public SecurityPolicyCapability(IAdminDashboard dashboard,
            DeliveryPackage deliveryPackage) {
        super(dashboard, deliveryPackage);
    }

    public String getTitle() {
        return dashboard.getConfiguration()
                .get(PackageCapabilityKeys.SECURITY_POLICY_TITLE);
    }

    @Override
    public String getSubtitle() {
        String detailsSubTitle = dashboard.getConfiguration()
        .get(PackageCapabilityKeys.SECURITY_POLICY_DETAILS);
        // Stays null when the package has no policies object or no security policy; the lookup
        // below is then made with null.
        String policyId = null;
        if(this.deliveryPackage.getPolicies() != null && this.deliveryPackage.getPolicies().getSecurityPolicy() != null)
        {
            policyId = this.deliveryPackage.getPolicies().getSecurityPolicy().getId();
        }
        SecurityPolicy sp = AdminConsoleRoot.getRoot().getSecurityPolicy(policyId);
        // Used when the lookup finds no policy, so a details pattern "Policy: {0}" yields "Policy:
        // Default".
        String name = "Default";
        if(sp!=null)
        {
            name = sp.getTitle();
        }
        // MessageFormat puts the name in place of {0}; a single quote in the configured pattern is
        // read as a quoting character, not printed literally.
        return MessageFormat.format(detailsSubTitle, name);
    }

    public Image getIconImage(ImageSize size) {
        return Activator.getImage(size,
                dashboard.getConfiguration()
                        .get(PackageCapabilityKeys.SECURITY_POLICY_ICON));
    }

    public Image getEnablementImage() {
        return dashboard.getImages()
                .get(PackageCapabilityKeys.ENABLED_IMAGE);
    }

}
