/*
 * Table visualization of ResolvedUser rows with two columns: an id column and an extra column.
 * What the extra column holds depends on the UsersMode given at construction: the user's name in
 * USERS mode, or a computed role string in ADMINS mode. The overrides supply per-cell text and
 * icons, per-column headers and width weights, and row ordering. getText and getColumnHeader
 * branch on the same mode, so the header always matches the cell contents. Both the role text and
 * the ID icon ask the global AdminConsoleRoot whether the user administers any group.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.ws.user.ResolvedUser;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.graphics.Image;

public class DeliveryUsersVisualization extends TraditionalTransTableVisualization<ResolvedUser, DeliveryUsersVisualization.AdministratorsColumn> {

    private final IAdminDashboard dashboard;

    /**
     * Column set handed to the base class as its enum type. Every switch below covers both
     * constants, so the default branches are reached only if a constant is added.
     */
    public static enum AdministratorsColumn {
        ID, EXTRA;
    }

    public static enum UsersMode {
        ADMINS, USERS;
    }

    private final UsersMode mode;

    public DeliveryUsersVisualization(String preferenceKey, IAdminDashboard dashboard, UsersMode mode) {
        super(preferenceKey, dashboard.getBranding(), AdministratorsColumn.class);
        this.dashboard = dashboard;
        this.mode = mode;
    }

    @Override
    protected String getText(ResolvedUser element, AdministratorsColumn id) {
        switch (id) {
        case ID:
            return element.getUser().getId();
        case EXTRA:
            if (mode == UsersMode.USERS) {
                return element.getUser().getName(); 
            }
            else {
                return calculateRole(element);
            }
        default:
            return null;
        }
    }

    /**
     * Joins the applicable roles with a comma. A system admin who also administers a group yields
     * "System Admin, Group Admin", a user with one role yields that label alone, and a user with
     * neither yields the empty string.
     */
    private String calculateRole(ResolvedUser user) {
        String role = "";
        if ( user.isSystemAdmin() ) {
            role = "System Admin";
        }
        if ( AdminConsoleRoot.getRoot().isAdminOfAnyGroup(user.getUser().getId()) ) {
            // The separator is added only when a role is already present, so a user who is only a
            // group admin gets no leading comma.
            if ( role.length() != 0 ) {
                role += ", ";
            }
            role += "Group Admin";
        }
        return role;
    }
    
    @Override
    protected Image getImage(ResolvedUser element, AdministratorsColumn id) {
        switch (id) {
        case ID:
            // Icon priority is system admin, then group admin, then plain user. The image name
            // comes from configuration and is loaded at 16x16; only the ID column gets an icon.
            if (element.isSystemAdmin()) {
                return Activator.getImage(ImageSize.SIZE_16x16, dashboard.getConfiguration().get(
                    SystemKeys.SYSTEM_ADMIN_IMAGE));
            } else if ( AdminConsoleRoot.getRoot().isAdminOfAnyGroup(element.getUser().getId()) ) {
                return Activator.getImage(ImageSize.SIZE_16x16, dashboard.getConfiguration().get(
                    SystemKeys.GROUP_ADMIN_IMAGE));
            } else {
                return Activator.getImage(ImageSize.SIZE_16x16, dashboard.getConfiguration().get(SystemKeys.USER_IMAGE));
            }
        default:
            return null;
        }
    }

    @Override
    protected int compare(ResolvedUser elem1, ResolvedUser elem2) {
        return elem1.compareTo(elem2);
    }

    @Override
    protected ColumnLayoutData getColumnLayoutData(AdministratorsColumn id, TransTableViewer tableViewer) {
        switch (id) {
        case ID:
            // Weights 40 and 60 split the table width roughly 40% to 60% between the two columns,
            // and true lets the user resize both.
            return new ColumnWeightData(40, true);
        case EXTRA:
            return new ColumnWeightData(60, true);
        default:
            return null;
        }
    }

    @Override
    protected String getColumnHeader(AdministratorsColumn id) {
        switch (id) {
        case ID:
            return dashboard.getConfiguration().get(SystemKeys.ADMINISTRATORS_HEADER_ID);
        case EXTRA:
            if (mode == UsersMode.ADMINS) {
                return "Role";
            }
            else {
                return "Name";
            }
        default:
            return "";
        }
    }

}
