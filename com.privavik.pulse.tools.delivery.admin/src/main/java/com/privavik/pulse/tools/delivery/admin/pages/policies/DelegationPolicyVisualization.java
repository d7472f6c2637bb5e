/*
 * Renders delegation policies as table rows with a bold title, a 32x32 policy icon and a subtitle
 * summarizing permissions. A right-aligned marker appears on the system's default policy.
 * getSubtitle builds two buffers with the setupBuffer helper and shows the deny list when any
 * capability is missing, otherwise the allow label alone. All labels and icon keys are read from
 * the dashboard configuration when each row is drawn.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TitledItemTransTableVisualization;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.config.DefaultPolicies;
import com.privavik.pulse.common.delivery.model.policy.DelegationPolicy;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * Table visualization of delegation policies.
 */
public class DelegationPolicyVisualization extends
        TitledItemTransTableVisualization<DelegationPolicy> {

	/**
	 * The size used for the policy icon. Its width is also passed to the superclass constructor.
	 */
	private static final ImageSize IMAGE_SIZE = ImageSize.SIZE_32x32;
	
	private IAdminDashboard dashboard;
	/**
	 * Created on first use in getTitleFont and reused for every row after that.
	 */
	private Font titleFont;

	public DelegationPolicyVisualization(IAdminDashboard dashboard) {
		super("delegationpolicies", dashboard.getBranding(), IMAGE_SIZE.getX());
		this.dashboard = dashboard;
	}

	@Override
	protected String getTitle(final DelegationPolicy obj) {
		return obj.getTitle();
	}


	@Override
	protected String getSubtitle(final DelegationPolicy obj) {
	    final IConfigurationContext cfg = dashboard.getConfiguration();
		// The subtitle shows the denied capabilities if there are any. Example: a policy lacking
		// branding and groups gets the deny label, the branding text, ", ", then the groups text.
		StringBuffer allow = new StringBuffer();
		StringBuffer deny = new StringBuffer();
		
		// The allow buffer only ever holds the allow label, since nothing is appended to it after
		// this call.
		setupBuffer(allow, true);
		if (!obj.hasSoftware()) {
			setupBuffer(deny, false);		
			deny.append(cfg.get(DelegationPoliciesKeys.POLICY_SUBTITLE_SOFTWARE));
		}
		if (!obj.hasWorkspaceTasks()) {
			setupBuffer(deny, false);
			deny.append(cfg.get(DelegationPoliciesKeys.POLICY_SUBTITLE_WORKSPACE_TASK));
		}
		if (!obj.hasBranding()) {
			setupBuffer(deny, false);
			deny.append(cfg.get(DelegationPoliciesKeys.POLICY_SUBTITLE_BRANDING));
		}
		if (!obj.hasNotifications()) {
			setupBuffer(deny, false);
			deny.append(cfg.get(DelegationPoliciesKeys.POLICY_SUBTITLE_NOTIFICATIONS));
		}
		if (!obj.hasGroupAssignment()) {
			setupBuffer(deny, false);
			deny.append(cfg.get(DelegationPoliciesKeys.POLICY_SUBTITLE_GROUPS));
		}
		if (!obj.hasRelinkSecondary()) {
			setupBuffer(deny, false);
			deny.append(cfg.get(DelegationPoliciesKeys.POLICY_SUBTITLE_RELINK));
		}
		if (!obj.hasManageSnapshots()) {
			setupBuffer(deny, false);
			deny.append(cfg.get(DelegationPoliciesKeys.POLICY_SUBTITLE_SNAPSHOTS));
		}
		if (!obj.hasPromotePackages()) {
			setupBuffer(deny, false);
			deny.append(cfg.get(DelegationPoliciesKeys.POLICY_SUBTITLE_PROMOTE));
		}
		if (!obj.hasInstallPrimaryPackage()) {
			setupBuffer(deny, false);
			deny.append(cfg.get(DelegationPoliciesKeys.POLICY_SUBTITLE_INSTALL));
		}
		if (!obj.hasPromoteSecondaryPackages()) {
			setupBuffer(deny, false);
			deny.append(cfg.get(DelegationPoliciesKeys.POLICY_SUBTITLE_PROMOTE_SECONDARY));
		}
		if (!obj.hasControlAuthenticationLevel()) {
			setupBuffer(deny, false);
			deny.append(cfg.get(DelegationPoliciesKeys.POLICY_SUBTITLE_CONTROL_AUTHENTICATION));
		}
        // Denials win: the allow label appears only when every capability check above passed.
        StringBuffer sb = new StringBuffer();
		if (deny.length() > 0) {
            sb.append(deny.toString());
		} else {
            sb.append(allow.toString());
        }
		return sb.toString();
	}

	/**
	 * On the first call into an empty buffer, this writes the allow or deny label chosen by the
	 * flag. On later calls it writes a ", " separator, so the flag matters only while the buffer
	 * is empty.
	 */
	private void setupBuffer(final StringBuffer buffer,
	                         final boolean allow) {
	    final IConfigurationContext cfg = dashboard.getConfiguration();
		if (buffer.length() > 0) {
			buffer.append(", ");
		} else {
			if (allow) {
				buffer.append(cfg.get(DelegationPoliciesKeys.POLICY_SUBTITLE_ALLOW));
			} else {
				buffer.append(cfg.get(DelegationPoliciesKeys.POLICY_SUBTITLE_DENY));
			}
		}
	}

	@Override
	protected Image getImage(final DelegationPolicy obj) {
	    final IConfigurationContext cfg = dashboard.getConfiguration();
	    // Every policy gets the same configured icon, whatever its permissions.
	    return Activator.getImage(IMAGE_SIZE, cfg.get(DelegationPoliciesKeys.POLICY_ICON));
	}

	@Override
    protected Image getRightAlignedImage(final DelegationPolicy obj) {
		AdminConsoleRoot root = AdminConsoleRoot.getRoot();
		final DefaultPolicies defaultPolicies = root.getSystemConfiguration().getDefaultPolicies();
		// With no default delegation policy configured, no row gets the marker.
		if (defaultPolicies.getDelegationPolicy() == null)
			return null;
		
	    // Policies are matched by id, not by object identity, so a different instance of the
	    // default policy still gets the marker.
	    if (obj.getId().equals(defaultPolicies.getDelegationPolicy().getId())) {
            final IConfigurationContext cfg = dashboard.getConfiguration();
            return Activator.getImage(ImageSize.SIZE_24x24, cfg.get(AdminConsoleKeys.COMMON_DEFAULT_24));
        }
		return null;
	}
	
	@Override
    protected Font getTitleFont(DelegationPolicy obj) {
		// The bold font is created once, through the dashboard toolkit, against the inherited
		// viewer's table. That viewer must exist before the first row is drawn.
		if (titleFont == null) {
			titleFont = dashboard.getToolkit().createManagedFont(viewer.getTable(), SWT.NONE, SWT.BOLD);
		}
		return titleFont;
	}
	
}
