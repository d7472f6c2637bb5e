/*
 * Renders each access policy as a titled row with a bold title, a 32x32 policy icon, a subtitle
 * built from the policy's features, and a 24x24 marker on the policy that the system configuration
 * names as the default. getSubtitle joins phrases for portal, online installer, offline installer,
 * restricted OS and installer branding, and setupBuffer inserts the separators. The title font is
 * created on first use and reused after that.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TitledItemTransTableVisualization;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.config.DefaultPolicies;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicyRestrictOS;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public class AccessPolicyVisualization extends
		TitledItemTransTableVisualization<AccessPolicy> {

	private static final ImageSize IMAGE_SIZE = ImageSize.SIZE_32x32;
	private final IAdminDashboard dashboard;

	public AccessPolicyVisualization(IAdminDashboard dashboard) {
		// The superclass gets the X value of the 32x32 size, the same size getImage uses for the
		// policy icon.
		super("accesspolicies", dashboard.getBranding(), IMAGE_SIZE.getX());
		this.dashboard = dashboard;
	}

	@Override
	protected String getTitle(AccessPolicy instance) {
		return instance.getTitle();
	}

	@Override
	protected String getSubtitle(AccessPolicy instance) {
		IConfigurationContext configuration = dashboard.getConfiguration();
		// For example, a policy with only the portal and offline installer yields "<portal
		// phrase>, <offline phrase>", and a policy with no features yields an empty string.
		StringBuffer subtitleBuffer = new StringBuffer();
		if (instance.hasAvailableOnPortal()) {
			setupBuffer(subtitleBuffer);
			subtitleBuffer.append(configuration
					.get(AccessPoliciesKeys.POLICY_SUBTITLE_PORTAL));
		}

		if (instance.hasOnlineInstaller()) {
			setupBuffer(subtitleBuffer);
			subtitleBuffer.append(configuration
					.get(AccessPoliciesKeys.POLICY_SUBTITLE_ONLINE));
		}

		if (instance.hasOfflineInstaller()) {
			setupBuffer(subtitleBuffer);
			subtitleBuffer.append(configuration
					.get(AccessPoliciesKeys.POLICY_SUBTITLE_OFFLINE));
		}

		if (instance.hasRestrictOS()) {
			AccessPolicyRestrictOS restrictOs = instance.getRestrictOS();
			// The restricted-OS phrase is added only when at least one of the three platforms is
			// missing; a restriction that allows all three adds nothing.
			if (!restrictOs.hasLinux() || !restrictOs.hasMac()
					|| !restrictOs.hasWindows()) {
				setupBuffer(subtitleBuffer);
				subtitleBuffer
						.append(configuration
								.get(AccessPoliciesKeys.POLICY_SUBTITLE_RESTRICTED_OS));
			}
		}

		if (hasInstallerBranding(instance)) {
			setupBuffer(subtitleBuffer);
			// Unlike the other segments, this text is a literal and is not read from
			// configuration.
			subtitleBuffer.append("Installer branding");
		}

		return subtitleBuffer.toString();
	}

	private boolean hasInstallerBranding(AccessPolicy instance) {
		// Any one of the six fields being non-null counts as branding; only null is checked, so an
		// empty string still counts.
		if (instance.getCompanyName() == null
				&& instance.getInstallerWelcomeTitle() == null
				&& instance.getInstallerWelcomeMessage() == null
				&& instance.getInstallerBackgroundImage() == null
				&& instance.getShortcutPath() == null
				&& instance.getInstallerLicenseText() == null) {
			return false;
		}
		return true;
	}

	private void setupBuffer(StringBuffer buffer) {
		// A separator goes before every segment except the first, so there is never a leading or
		// trailing ", ".
		if (buffer.length() > 0)
			buffer.append(", ");
	}

	@Override
	protected Image getImage(AccessPolicy instance) {
		return Activator.getImage(IMAGE_SIZE,
				dashboard.getConfiguration().get(
						AccessPoliciesKeys.POLICY_ICON));
	}

	@Override
	protected Image getRightAlignedImage(AccessPolicy instance) {
		DefaultPolicies policies = AdminConsoleRoot.getRoot()
				.getSystemConfiguration().getDefaultPolicies();
		// The policies are matched by id rather than by object identity, so a different instance
		// of the default policy is still marked.
		if (instance.getId().equals(policies.getAccessPolicy().getId())) {
			return Activator.getImage(ImageSize.SIZE_24x24,
					dashboard.getConfiguration().get(
							AdminConsoleKeys.COMMON_DEFAULT_24));
		} else
			return null;
	}

	private Font titleFont;

	@Override
	protected Font getTitleFont(AccessPolicy instance) {
		// The font is created once on the first call and then cached. It is built on
		// viewer.getTable(), so the viewer must already exist by then.
		if (titleFont == null)
			titleFont = dashboard.getToolkit().createManagedFont(
					viewer.getTable(), SWT.NONE,
					SWT.BOLD);
		return titleFont;
	}

}
