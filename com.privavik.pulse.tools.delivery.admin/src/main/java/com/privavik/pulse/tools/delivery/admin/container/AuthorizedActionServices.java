/*
 * Process-wide singleton that labels actions for the current user. System admins get the title
 * unchanged, and everyone else gets it prefixed with "(System Admins only) ". initialize must run
 * before the TextKey overload is used, because that overload reads the title from the dashboard's
 * configuration.
 */
package com.privavik.pulse.tools.delivery.admin.container;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

public class AuthorizedActionServices {

    private static AuthorizedActionServices instance = new AuthorizedActionServices();
    private IAdminDashboard dashboard;

    private AuthorizedActionServices() {
    }
    
    public void initialize(IAdminDashboard dashboard) {
        this.dashboard = dashboard;
    }

    public static AuthorizedActionServices getDefault() {
        return instance;
    }

    public String getActionTitle(TextKey textKey) {
        return getActionTitle(dashboard.getConfiguration().get(textKey));
    }

    public String getActionTitle(String action) {
        if (AdminConsoleRoot.getRoot().isSystemAdmin())
            return action;
        // For example, a non-admin sees "Export" as "(System Admins only) Export".
        return new StringBuilder("(System Admins only) ").append(action)
                .toString();
    }

}
