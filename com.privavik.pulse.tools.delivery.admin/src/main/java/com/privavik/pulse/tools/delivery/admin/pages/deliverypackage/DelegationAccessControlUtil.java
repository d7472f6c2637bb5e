/*
 * Decides which sections of a delivery package the current console user may administer, using the
 * AdminConsoleRoot singleton and the package's DelegationPolicy. Checks run in a fixed order: the
 * system admin bypass, then standalone packages, then the principal-package block for non system
 * admins, and finally the policy flag that getValueFor maps each section to.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.policy.DelegationPolicy;

public class DelegationAccessControlUtil {
    
    public enum PackageDelegationSettings {
        /**
         * Only INSTALL_PRINCIPAL passes true, so it is the one section a system admin cannot
         * bypass; the others keep the default false.
         */
        SOFTWARE, WORKSPACE_TASKS, BRANDING, NOTIFICATIONS, GROUPS, SNAPSHOTS, RELINK_SECONDARY, PROMOTE, INSTALL_PRINCIPAL(true), AUTO_PROMOTE_SECONDARY, CONTROL_AUTHENTICATION;
        
        private boolean systemAdminEnforce;
        
        private PackageDelegationSettings(boolean systemAdminEnforce) {
            this.systemAdminEnforce = systemAdminEnforce;
        }
        
        private PackageDelegationSettings() {            
        }
        
        public boolean isSystemAdminEnforce() {
            return systemAdminEnforce;
        }
    }
    
    /**
     * Every listed section must be allowed; the first refusal returns false, and an empty argument
     * list returns true.
     */
    public static boolean isPackageSectionAllowed(DeliveryPackage pack, PackageDelegationSettings... sectionEnum) {
        for (PackageDelegationSettings setting : sectionEnum) {
            if (!isPackageSectionAllowed(pack, setting))
                return false;
        }
        return true;
    }
    
    public static boolean isPackageSectionAllowed(DeliveryPackage pack, PackageDelegationSettings sectionEnum) {
        AdminConsoleRoot root = AdminConsoleRoot.getRoot();
        
        // System admin account can do everything on every package.
        if (root.isSystemAdmin() && !sectionEnum.isSystemAdminEnforce())
            return true;
        
        // Every section of a stand alone package is always accessible
        if (root.isStandalonePackage(pack)) {
            return true;
        }        

        // Sub package owners can not administer the master package
        if (!root.isSystemAdmin() && root.isPrincipalPackage(pack.getId())) {
            return false;
        }
        
        if (sectionEnum == null) {
            return false;
        }        
        
        // Example: a system admin asking for INSTALL_PRINCIPAL on a non-standalone package skips
        // both the bypass and the principal block, so the answer comes from the policy's install
        // flag; no policy means false.
        DelegationPolicy policy = root.getDelegationPolicyForPackage(pack);
        
        if (policy == null) {
            return false;
        }
        
        return getValueFor(sectionEnum, policy);
    }
    
    /**
     * Unlike isPackageSectionAllowed, this consults no policy: only non system admins on a
     * non-standalone principal package are refused.
     */
    public static boolean isPrincipalSectionEnabled(DeliveryPackage pack) {
        AdminConsoleRoot root = AdminConsoleRoot.getRoot();
        if (root.isSystemAdmin())
            return true;
        
        if (root.isStandalonePackage(pack)) {
            return true;
        }
        
        return !root.isPrincipalPackage(pack.getId());
    }
    
    public static boolean getValueFor(PackageDelegationSettings sectionEnum, DelegationPolicy policy){
        // Each of the eleven constants maps to one policy getter; the trailing false is reached
        // only for a constant that has no case here.
        switch (sectionEnum) {
        case BRANDING:
            return policy.hasBranding();
        case NOTIFICATIONS:
            return policy.hasNotifications();
        case GROUPS:
            return policy.hasGroupAssignment();
        case SNAPSHOTS:
            return policy.hasManageSnapshots();
        case RELINK_SECONDARY:
            return policy.hasRelinkSecondary();
        case PROMOTE:
            return policy.hasPromotePackages();
        case SOFTWARE:
            return policy.hasSoftware();
        case WORKSPACE_TASKS:
            return policy.hasWorkspaceTasks();
        case INSTALL_PRINCIPAL:
            return policy.hasInstallPrimaryPackage();
        case AUTO_PROMOTE_SECONDARY:
            return policy.hasPromoteSecondaryPackages();
        case CONTROL_AUTHENTICATION:
            return policy.hasControlAuthenticationLevel();
        }
        return false;
    }

    public static boolean isSecondaryRelinkAllowed(DeliveryPackage pack) {
        // The secondary-package check comes first, so even a system admin is refused for a package
        // that is not secondary.
        if (!pack.isSecondaryPackage())
            return false;
        AdminConsoleRoot root = AdminConsoleRoot.getRoot();
        if (root.isSystemAdmin())
            return true;
        DelegationPolicy policy = root.getDelegationPolicyForPackage(pack);
        return policy != null && policy.hasRelinkSecondary();
    }
}
