package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Interface fields are implicitly public static final, so each key is a single shared instance.
 */
public interface PackageCapabilityKeys extends ConsumedKeySet {

	/**
	 * Read through dashboard.getImages(), unlike the icon keys, which go through
	 * getConfiguration().
	 */
	@KeyMeta(name = "package.capability.enabled.image")
	static ImageKey ENABLED_IMAGE = new ImageKey();

	@KeyMeta(name = "package.capability.disabled.image")
	static ImageKey DISABLED_IMAGE = new ImageKey();

	@KeyMeta(name = "package.capability.disabled.details")
	static TextKey DISABLED_DETAILS = new TextKey();

	/**
	 * Policy keys come in title, details and icon triples, one triple each for the access,
	 * environmental, security and licensing policies.
	 */
	@KeyMeta(name = "package.capability.access.policy.title")
	static TextKey ACCESS_POLICY_TITLE = new TextKey();

	@KeyMeta(name = "package.capability.access.policy.details")
	static TextKey ACCESS_POLICY_DETAILS = new TextKey();

	@KeyMeta(name = "package.capability.access.policy.icon")
	static ImageKey ACCESS_POLICY_ICON = new ImageKey();

	@KeyMeta(name = "package.capability.environmental.policy.title")
	static TextKey ENVIRONMENTAL_POLICY_TITLE = new TextKey();

	@KeyMeta(name = "package.capability.environmental.policy.details")
	static TextKey ENVIRONMENTAL_POLICY_DETAILS = new TextKey();

	@KeyMeta(name = "package.capability.environmental.policy.icon")
	static ImageKey ENVIRONMENTAL_POLICY_ICON = new ImageKey();

	@KeyMeta(name = "package.capability.security.policy.title")
	static TextKey SECURITY_POLICY_TITLE = new TextKey();

	@KeyMeta(name = "package.capability.security.policy.details")
	static TextKey SECURITY_POLICY_DETAILS = new TextKey();

	@KeyMeta(name = "package.capability.security.policy.icon")
	static ImageKey SECURITY_POLICY_ICON = new ImageKey();

	/**
	 * LicensingPolicyCapability reads the title and details keys for its title and subtitle.
	 */
	@KeyMeta(name = "package.capability.licensing.policy.title")
	static TextKey LICENSING_POLICY_TITLE = new TextKey();

	@KeyMeta(name = "package.capability.licensing.policy.details")
	static TextKey LICENSING_POLICY_DETAILS = new TextKey();

	/**
	 * Looked up in the configuration, then passed with a size to Activator.getImage.
	 */
	@KeyMeta(name = "package.capability.licensing.policy.icon")
	static ImageKey LICENSING_POLICY_ICON = new ImageKey();

	/**
	 * Preferences and projects have only title and icon keys here; their detail text is formatted
	 * from PackageDetailsKeys in readDetails.
	 */
	@KeyMeta(name = "package.capability.preferences.title")
	static TextKey PREFERENCES_TITLE = new TextKey();

	@KeyMeta(name = "package.capability.preferences.icon")
	static ImageKey PREFERENCES_ICON = new ImageKey();

	@KeyMeta(name = "package.capability.projects.title")
	static TextKey PROJECTS_TITLE = new TextKey();

	@KeyMeta(name = "package.capability.projects.icon")
	static ImageKey PROJECTS_ICON = new ImageKey();

	/**
	 * These last three icon keys have no matching title or details key.
	 */
	@KeyMeta(name = "package.capability.arbitrary.file.icon")
	static ImageKey ARBITRARY_FILE_ICON = new ImageKey();

	@KeyMeta(name = "package.capability.git.icon")
	static ImageKey GIT_ICON = new ImageKey();

	@KeyMeta(name = "package.capability.target.platform.icon")
	static ImageKey TARGET_PLATFORM_ICON = new ImageKey();
}
