/*
 * Renders each environmental policy as a table row with a bold title, a subtitle, a fixed 32x32
 * policy icon and, for the system default policy only, a 24x24 default marker on the right. The
 * subtitle lists which configuration areas the policy fills in: extra software, launch arguments,
 * properties and workspace tasks. If none are filled in, the subtitle says no configuration is
 * set. The bold font is made on first use and reused after that.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TitledItemTransTableVisualization;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.config.DefaultPolicies;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public class EnvironmentalPolicyVisualization extends TitledItemTransTableVisualization<EnvironmentalPolicy> {

    /**
     * Sets the row icon size; its width is also passed to the superclass in the constructor.
     */
    private static final ImageSize IMAGE_SIZE = ImageSize.SIZE_32x32;
    private final IAdminDashboard dashboard;

    private Font titleFont;

    public EnvironmentalPolicyVisualization(IAdminDashboard dashboard) {
        super("environmentalpolicies", dashboard.getBranding(), IMAGE_SIZE.getX());
        this.dashboard = dashboard;
    }

    @Override
    protected String getTitle(EnvironmentalPolicy item) {
        return item.getTitle();
    }

    @Override
    protected String getSubtitle(EnvironmentalPolicy item) {

        // The areas are joined in a fixed order. A policy with included software and properties
        // but no launch arguments or tasks gets "Sets software, properties".
        StringBuffer sb = new StringBuffer();

        if (item.getExtraSoftware() != null && (hasContent(item.getExtraSoftware().getIncludedIUs())
                || hasContent(item.getExtraSoftware().getIncludedSoftware()))) {
            append(sb, "software");
        }
        if (item.getLaunching() != null && (hasContent(item.getLaunching().getVmArguments())
                || hasContent(item.getLaunching().getCommandLineArguments()))) {
            append(sb, "launch settings");
        }
        if (item.getProperties() != null && hasContent(item.getProperties().getProperties())) {
            append(sb, "properties");
        }
        if (item.getWorkspaceTasks() != null && hasContent(item.getWorkspaceTasks().getTasks())) {
            append(sb, "workspace tasks");
        }
        if (sb.length() > 0) {
            return "Sets " + sb.toString();
        }
        return "No configuration set";
    }

    /**
     * Null and empty collections both count as having no content.
     */
    private boolean hasContent(Collection<?> collection) {
        if (collection != null && !collection.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * A separator goes in only when text already exists, so the first area has no leading comma.
     */
    private void append(StringBuffer sb, String text) {
        if (sb.length() > 0) {
            sb.append(", ");
        }
        sb.append(text);
    }

    @Override
    protected Image getImage(EnvironmentalPolicy item) {
        return Activator.getImage(IMAGE_SIZE, dashboard.getConfiguration().get(EnvironmentalPoliciesKeys.POLICY_ICON));
    }

    @Override
    protected Image getRightAlignedImage(EnvironmentalPolicy item) {

        DefaultPolicies defaultPolicies = AdminConsoleRoot.getRoot().getSystemConfiguration().getDefaultPolicies();
        // The match is by id, not by instance, so a separate copy of the default policy still gets
        // the marker. With no default policy configured, no row gets it.
        if (defaultPolicies.getEnvironmentalPolicy() != null && item.getId().equals(defaultPolicies.getEnvironmentalPolicy().getId())) {
            return Activator.getImage(ImageSize.SIZE_24x24, dashboard.getConfiguration().get(AdminConsoleKeys.COMMON_DEFAULT_24));
        }
        return null;

    }

    @Override
    protected Font getTitleFont(EnvironmentalPolicy item) {
        // Made once and cached, since it needs the viewer's table, which exists only after the
        // viewer is built.
        if (titleFont == null) {
            titleFont = dashboard.getToolkit().createManagedFont(viewer.getTable(), SWT.NORMAL, SWT.BOLD);
        }
        return titleFont;
    }
}
