/*
 * Builds the platform shortcut definitions for a blueprint being provisioned and passes them to
 * ShortcutServices to sync, with an optional uninstaller shortcut. syncShortcuts chooses between
 * two sources. When the profile carries installer configuration, names, groups, icons and
 * arguments come from the installer model and its text and image keys. Otherwise a legacy path
 * builds them from blueprint branding and stored properties. Icon bytes are written under the
 * install folder's configuration directory with checksum names, so each definition can point at a
 * file. On Mac, coexistent installs get shortcut locations derived from the install folder, and
 * uninstaller executables found on disk are made executable before use.
 */
package com.privavik.pulse2.client.common.p2;

import com.privavik.pulse.client.common.shortcut.InProductOneMetaProvider;
import com.privavik.pulse.client.delivery.platform.shortcut.ShortcutDefinition;
import com.privavik.pulse.client.common.shortcut.ShortcutServices;
import com.privavik.pulse.client.delivery.platform.shortcut.ShortcutType;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.model.MBlueprintFromInstaller;
import com.privavik.pulse.installer.model.MIcon;
import com.privavik.pulse.installer.model.MInstallProfile;
import com.privavik.pulse.installer.model.MPrimaryShortcut;
import com.privavik.pulse.installer.model.MShortcut;
import com.privavik.pulse.installer.model.MValued;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.P2LauncherServices;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.launcher.LauncherOperation;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.engine.IProfile;

/**
 * Every member is static and the constants are the only fields, so calls share nothing but the
 * file system and the singleton services they look up.
 */
@ConfigurationConsumer
public class P2BridgeShortcuts {

	private static final String ILLEGAL_CHARACTERS_REPLACEMENT = "_";
	/**
	 * Matches a run of one or more of backslash, slash, colon, star, question mark, double quote,
	 * less-than, greater-than and pipe; sanitizeProfileName replaces each whole run with a single
	 * underscore, so "A<>B" becomes "A_B".
	 */
	private static final String ILLEGAL_FILENAME_CHARACTERS_REGEX = "[\\\\\\/\\:\\*\\?\\\"\\<\\>\\|]+";
	/**
	 * Folder name under <install folder>/configuration where createIcon writes icon files.
	 */
	private static final String SHORTCUTS_DIR = "com.privavik.pulse.installer.shortcuts";

	/**
	 * Syncs registered shortcuts with the ones being applied by the provisioning
	 * plan.
	 * 
	 * @param withUninstaller
	 *            whether to also generate an uninstaller shortcut
	 */
	public static void syncShortcuts(LauncherProvisioningPlan plan, IProfile profile, boolean withUninstaller,
			PropertyScope scope) {
		InProductOneMetaProvider oneMetaProvider = new InProductOneMetaProvider(profile, P2BridgeShortcuts.class);
		IClientBlueprintMeta blueprintMeta = plan.getBlueprintMetaBeingApplied();
		File installFolder = plan.getInstallDir();
		List<ShortcutDefinition> shortcutDefinitions = null;
		ShortcutDefinition uninstallerShortcutDefinition = null;

		try {
			// The one-meta check runs inside the try, so a failure here is logged below rather
			// than thrown to the caller.
			boolean oneMetaProvided = oneMetaProvider.hasOneMeta();

			// Only operations other than INSTALL and INSTALL_LAUNCH can skip the sync; a fresh
			// install always goes on to build definitions.
			if ((plan.getOperation() != LauncherOperation.INSTALL)
					&& (plan.getOperation() != LauncherOperation.INSTALL_LAUNCH)) {
				// See if it's coexistent install or not
				if ("macosx".equals(Platform.getOS())) {
					// On Mac, a coexistent profile registered for this install folder means the
					// existing shortcuts are left untouched and nothing is synced.
					if (ShortcutServices.getDefault().hasCoexistentProfile(profile.getProperty("org.eclipse.equinox.p2.installFolder"))) {
						// coexistent install on Mac: leave the shortcuts as they are
						return;
					}
				}
			}

			if (oneMetaProvided) {
				try {
					// The provider must stay open while the definitions read its configuration
					// context and images; the finally closes it before syncShortcuts runs, so
					// every definition must already hold its strings and bytes by then.
					oneMetaProvider.open();
					shortcutDefinitions = getShortcutDefinitions(blueprintMeta, profile, oneMetaProvider);
					if (withUninstaller) {
						uninstallerShortcutDefinition = getUninstallerShortcutDefinition(blueprintMeta, profile,
								oneMetaProvider);
					}
				} finally {
					oneMetaProvider.close();
				}
			} else {
				// Legacy path: without installer configuration, branding and the property service
				// in the given scope supply every value.
				shortcutDefinitions = getLegacyShortcutDefinitions(blueprintMeta, profile, installFolder, scope);
				if (withUninstaller) {
					uninstallerShortcutDefinition = getLegacyUninstallerShortcutDefinition(blueprintMeta, profile,
							installFolder, scope);
				}
			}

			// uninstallerShortcutDefinition can be null here, either because withUninstaller is
			// false or because no uninstaller could be found or built.
			ShortcutServices.getDefault().syncShortcuts(blueprintMeta.getPrimaryID(), shortcutDefinitions,
					uninstallerShortcutDefinition);
			return;
		} catch (Throwable e) {
			// Any Throwable, including the IllegalStateException raised for a missing primary
			// icon, is logged and swallowed, so no shortcut change is made and the caller carries
			// on.
			Logger.getLogger(P2BridgeShortcuts.class.getName()).log(Level.WARNING,
					"Could not create shortcuts; unexpected failure", e);
		}
	}

	/**
	 * Returns the primary shortcut first, then one definition per additional installer shortcut
	 * that has an icon; all of them share the profile's launcher executable and a creation time of
	 * now.
	 */
	private static List<ShortcutDefinition> getShortcutDefinitions(IClientBlueprintMeta blueprintMeta,
			IProfile profile, InProductOneMetaProvider oneMetaProvider) throws Exception {
		String executable = P2LauncherServices.getDefault().getExecutableFilename(profile,
				new NullProgressMonitor());
		List<ShortcutDefinition> shortcutDefs = new ArrayList<ShortcutDefinition>();
		String oneMetaShortcutTitle = getOneMetaShortcutTitle(oneMetaProvider, blueprintMeta.getBranding());
		MPrimaryShortcut primaryShortcut = getPrimaryShortcut(oneMetaProvider);
		// hasDesktopShortcut always returns false, so the group always comes from the runtime
		// settings text key and may be null.
		ShortcutDefinition def = new ShortcutDefinition(oneMetaShortcutTitle,
				getDescription(primaryShortcut, oneMetaProvider), profile, executable,
				getShortcutGroup(hasDesktopShortcut(), oneMetaProvider),
				getIconBytes(primaryShortcut, oneMetaProvider), new Date(), ShortcutType.PRIMARY);
		if ("macosx".equals(Platform.getOS())) {
			if (ShortcutServices.getDefault().hasCoexistentProfile(profile.getProperty("org.eclipse.equinox.p2.installFolder"))) {
				// Coexistent Mac installs place the shortcut two directories above the install
				// folder; for example, an install folder of /a/b/c gives /a.
				def.setOverriddenShortcutLocation(
						new File(profile.getProperty("org.eclipse.equinox.p2.installFolder")).getParentFile().getParentFile());
			}
		}
		def.setBlueprintId(blueprintMeta.getPrimaryID());
		def.setArguments(getShortcutArguments(primaryShortcut));
		byte[] iconBytes = def.getIconBytes();
		// The primary shortcut must have an icon for this platform; without one the whole sync
		// fails through the exception caught in syncShortcuts.
		if (iconBytes == null) {
			throw new IllegalStateException(
					"A shortcut image is required and was not found for " + blueprintMeta.getBranding().getTitle());
		}
		// The definition is pointed at the icon file written to disk, in addition to carrying the
		// bytes.
		def.setBrandedIconFile(createIcon(iconBytes, profile));
		shortcutDefs.add(def);
		// getDescription, getIconBytes and getShortcutArguments take an MPrimaryShortcut, so each
		// MShortcut passed to them below must be assignable to that type.
		Set<MShortcut> additionalShortcuts = getShortcuts(oneMetaProvider);
		if (additionalShortcuts != null) {
			for (MShortcut shortcut : additionalShortcuts) {
				def = new ShortcutDefinition(getShortcutName(shortcut, oneMetaProvider),
						getDescription(shortcut, oneMetaProvider), profile, executable,
						getShortcutGroup(hasDesktopShortcut(), oneMetaProvider),
						getIconBytes(shortcut, oneMetaProvider), new Date(), ShortcutType.SECONDARY);
				if ("macosx".equals(Platform.getOS()))
					if (ShortcutServices.getDefault().hasCoexistentProfile(blueprintMeta.getPrimaryID())) {
						def.setOverriddenShortcutLocation(new File(profile.getProperty("org.eclipse.equinox.p2.installFolder"))
								.getParentFile().getParentFile());
					}
				def.setBlueprintId(blueprintMeta.getPrimaryID());
				def.setArguments(getShortcutArguments(shortcut));
				byte[] bytes = def.getIconBytes();
				// A secondary shortcut with no icon for this platform is dropped instead of
				// failing the sync.
				if (bytes == null) {
					continue;
				}
				def.setBrandedIconFile(createIcon(bytes, profile));
				shortcutDefs.add(def);
			}
		}
		return shortcutDefs;
	}

	/**
	 * Title precedence is the installer's primary-name override text, then the branding shortcut
	 * name, then the branding title; the result is null only if all three are null.
	 */
	protected static String getOneMetaShortcutTitle(InProductOneMetaProvider oneMetaProvider,
			ClientBlueprintBranding branding) {
		String title = oneMetaProvider.getConfigurationContext().get(TextKey
				.resolve("%initialize.shortcuts.information.primary.shortcut.name.override"));
		if (title == null) {
			title = branding.getShortcutName();
		}
		if (title == null) {
			title = branding.getTitle();
		}
		return title;
	}

	/**
	 * Returns null when the Uninstaller folder holds no entry whose name starts with
	 * one-uninstall; the shortcut name comes from formatting the installer's uninstaller-shortcut
	 * text with the shortcut title.
	 */
	private static ShortcutDefinition getUninstallerShortcutDefinition(IClientBlueprintMeta blueprintMeta,
			IProfile profile, InProductOneMetaProvider oneMetaProvider) throws Exception {
		File uninstallBaseDir = getUninstallerBaseDir(profile);
		String executable = getUninstallerExecutable(uninstallBaseDir);
		if (executable == null) {
			return null;
		}

		String shortcutName = getUninstallerShortcutName(oneMetaProvider);
		String oneMetaShortcutTitle = getOneMetaShortcutTitle(oneMetaProvider, blueprintMeta.getBranding());
		// The uninstaller text is a MessageFormat pattern that takes the title as {0}, so
		// "Uninstall {0}" with "Acme" gives "Uninstall Acme"; single quotes in the pattern act as
		// MessageFormat quoting.
		String name = MessageFormat.format(shortcutName, oneMetaShortcutTitle);
		String description = getUninstallerDescription(oneMetaProvider);
		// Off Mac, the uninstaller group is prefixed with the main shortcut group; on Mac, no
		// prefix is added.
		String group = getUninstallShortcutGroup(!"macosx".equals(Platform.getOS()), oneMetaProvider);
		ShortcutDefinition def = new ShortcutDefinition(name, description, profile, executable, group,
				getUninstallerIconBytes(oneMetaProvider), new Date(), ShortcutType.SECONDARY);
		if ("macosx".equals(Platform.getOS())) {
			File overriddenLocation = null;
			if (ShortcutServices.getDefault().hasCoexistentProfile(profile.getProperty("org.eclipse.equinox.p2.installFolder"))) {
				// For a coexistent Mac profile, the base is three levels above the install folder;
				// otherwise the base stays null and only the group and the app name form the path.
				overriddenLocation = new File(profile.getProperty("org.eclipse.equinox.p2.installFolder")).getParentFile().getParentFile()
						.getParentFile();
			} else {
				// On a non-coexistent Mac install, the definition's group is replaced by the plain
				// main shortcut group, while the local group value still shapes overriddenLocation
				// below.
				def.setGroup(getShortcutGroup(false, oneMetaProvider));
			}
			if (group != null) {
				overriddenLocation = new File(overriddenLocation, group);
			}
			if (overriddenLocation != null) {
				// The final path is <base>/<group>/<name>.app; for example, base /a, group Tools
				// and name "Uninstall Acme" give /a/Tools/Uninstall Acme.app.
				overriddenLocation = new File(overriddenLocation, name + ".app");
			}
			// The override is applied only when a coexistent profile is registered under the
			// blueprint's primary ID.
			if (ShortcutServices.getDefault().hasCoexistentProfile(blueprintMeta.getPrimaryID())) {
				def.setOverriddenShortcutLocation(overriddenLocation);
			}
		}
		def.setBlueprintId(blueprintMeta.getPrimaryID());
		def.setUninstallNeedArgs(false);
		byte[] bytes = def.getIconBytes();
		// A missing uninstaller icon is allowed; the definition is then returned without a branded
		// icon file.
		if (bytes == null) {
			return def;
		}
		def.setBrandedIconFile(createIcon(bytes, profile));
		return def;
	}

	/**
	 * Follows the same steps as getUninstallerShortcutDefinition, but takes its values from
	 * branding and stored properties instead of installer configuration; the legacy path uses it
	 * when an uninstaller target is already registered for the blueprint.
	 */
	private static ShortcutDefinition getExistingUninstallerShortcutDefinition(IClientBlueprintMeta blueprintMeta,
			IProfile profile, PropertyScope scope) throws IOException {
		File uninstallBaseDir = getUninstallerBaseDir(profile);
		String executable = getUninstallerExecutable(uninstallBaseDir);
		if (executable == null) {
			return null;
		}

		ClientBlueprintBranding branding = blueprintMeta.getBranding();
		String shortcutName = branding.getShortcutName();
		if (shortcutName == null) {
			shortcutName = branding.getTitle();
		}

		// The pattern property defaults to "Uninstall {0}", and the description is the same
		// formatted title.
		String uninstallerShortcutName = getUninstallerPattern(uninstallBaseDir);
		String title = MessageFormat.format(uninstallerShortcutName, shortcutName);
		String description = title;

		// The group reuses the folder name of the blueprint's existing shortcuts root directory.
		String shortcutGroup = ShortcutServices.getDefault().getShortcutsRootDir(blueprintMeta.getPrimaryID()).getName();
		ShortcutDefinition def = new ShortcutDefinition(title, description, profile, executable, shortcutGroup,
				getUninstallerIconBytes(uninstallBaseDir, scope), new Date(), ShortcutType.SECONDARY);
		if ("macosx".equals(Platform.getOS())) {
			File overriddenLocation = null;
			if (ShortcutServices.getDefault().hasCoexistentProfile(profile.getProperty("org.eclipse.equinox.p2.installFolder"))) {
				overriddenLocation = new File(profile.getProperty("org.eclipse.equinox.p2.installFolder")).getParentFile().getParentFile()
						.getParentFile();
			} else {
				def.setGroup(shortcutGroup);
			}
			if (shortcutGroup != null) {
				overriddenLocation = new File(overriddenLocation, shortcutGroup);
			}
			if (overriddenLocation != null) {
				overriddenLocation = new File(overriddenLocation, title + ".app");
			}
			if (ShortcutServices.getDefault().hasCoexistentProfile(blueprintMeta.getPrimaryID())) {
				def.setOverriddenShortcutLocation(overriddenLocation);
			}
		}
		def.setBlueprintId(blueprintMeta.getPrimaryID());
		def.setUninstallNeedArgs(false);
		byte[] bytes = def.getIconBytes();
		if (bytes == null) {
			return def;
		}
		def.setBrandedIconFile(createIcon(bytes, profile));
		return def;
	}

	/**
	 * Reads the uninstall branding image stored for this OS suffix in the given scope, or null
	 * when none is stored.
	 */
	private static byte[] getUninstallerIconBytes(File uninstallBaseDir, PropertyScope scope) {
		String osPostfix = ShortcutServices.getDefault().getBinaryPropertySuffix();
		String key = "com.privavik.pulse.explorer.image.pulse.branding.uninstall." + osPostfix;
		return DelegatingPropertyService.getInstance().getBinaryProperty(key, scope, null);
	}

	private static String getUninstallerPattern(File uninstallBaseDir) {
		return DelegatingPropertyService.getInstance().getStringProperty(
				"com.privavik.pulse.common.uninstall.shortcut.label",
				"Uninstall {0}");
	}

	/**
	 * Builds the primary definition from branding and stored properties, plus a desktop copy when
	 * the blueprint desktop-shortcut property is true.
	 */
	private static List<ShortcutDefinition> getLegacyShortcutDefinitions(IClientBlueprintMeta blueprintMeta,
			IProfile profile, File installFolder, PropertyScope scope) {
		List<ShortcutDefinition> shortcutDefs = new ArrayList<ShortcutDefinition>();
		String id = blueprintMeta.getPrimaryID();
		ClientBlueprintBranding branding = blueprintMeta.getBranding();
		byte[] image = null;
		File rootDir = ShortcutServices.getDefault().getShortcutsRootDir(blueprintMeta.getPrimaryID());
		String group = null;
		// With no shortcuts root directory yet, the group comes from the default group property,
		// replaced by the branded group property when LauncherShortcutFactory says so; both
		// default to "Pulse". An existing root directory keeps its folder name as the group.
		if (rootDir == null) {
			group = DelegatingPropertyService.getInstance().getStringProperty(
					"com.privavik.pulse.common.default.shortcut.group", scope, "Pulse");

			if (LauncherShortcutFactory.shouldUseBrandedProgramGroup(scope)) {
				group = DelegatingPropertyService.getInstance().getStringProperty(
						"com.privavik.pulse.common.branded.shortcut.group", scope, "Pulse");
			}
		} else {
			group = rootDir.getName();
		}
		Date lastUpdate = new Date();
		image = branding.getImage();

		String osPostfix = ShortcutServices.getDefault().getBinaryPropertySuffix();

		// fall back to the stored branding images
		if (image == null) {
			// Image fallback order is the branding image, then the eclipse branding property for
			// this OS suffix, then the pulse branding property.
			String key = "com.privavik.pulse.explorer.image.eclipse.branding." + osPostfix;
			image = DelegatingPropertyService.getInstance().getBinaryProperty(key, scope, null);
			if (image == null) {
				image = DelegatingPropertyService.getInstance().getBinaryProperty(
						"com.privavik.pulse.explorer.image.pulse.branding." + osPostfix, scope, null);
			}
			if (image != null) {
				// The last-update time is read from the eclipse branding key, even when the image
				// came from the pulse key.
				lastUpdate = DelegatingPropertyService.getInstance().getModifiedOn(key, scope);
			}
		}

		String executable = P2LauncherServices.getDefault().getExecutableFilename(profile,
				new NullProgressMonitor());
		String name = branding.getShortcutName();
		if (name == null) {
			name = branding.getTitle();
		}
		String description = branding.getDescription();
		ShortcutDefinition def = new ShortcutDefinition(name, description, profile, executable, group, image,
				lastUpdate, ShortcutType.PRIMARY);
		if ("macosx".equals(Platform.getOS())) {
			if (ShortcutServices.getDefault().hasCoexistentProfile(profile.getProperty("org.eclipse.equinox.p2.installFolder")))
				def.setOverriddenShortcutLocation(
						new File(profile.getProperty("org.eclipse.equinox.p2.installFolder")).getParentFile().getParentFile());
		}
		def.setBlueprintId(id);

		if ("win32".equals(Platform.getOS())) {
			// the executable itself serves as the icon
			def.setBrandedIconFile(new File(executable));
		}

		if ("linux".equals(Platform.getOS())) {
			File installDir = new File(profile.getProperty("org.eclipse.equinox.p2.installFolder"));

			// Any existing .xpm file in the install folder is taken as the icon; listFiles returns
			// null when the folder can't be listed, and the check below handles that.
			File[] iconFiles = installDir.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					if (pathname == null || !pathname.exists())
						return false;
					return pathname.getPath().endsWith(".xpm");
				}
			});

			// With several .xpm files, the first one listFiles returns is used, and File.listFiles
			// defines no order.
			if (iconFiles != null && iconFiles.length > 0 && iconFiles[0] != null) {
				// an icon was already installed
				def.setBrandedIconFile(iconFiles[0]);
			} else if (image != null) {
				// Otherwise, the image bytes are written as icon.xpm in the install folder; a
				// failed write is logged and leaves the definition without an icon file.
				File iconFile = new File(installDir, "icon.xpm");

				try {
					OutputStream bos = new BufferedOutputStream(new FileOutputStream(iconFile));
					bos.write(image);
					bos.close();
					def.setBrandedIconFile(iconFile);
				} catch (IOException e) {
					Logger.getLogger(P2Bridge.class.getName()).log(Level.SEVERE,
							"Could not save an icon for " + id, e);
				}
			}
		}

		if ("macosx".equals(Platform.getOS())) {
			// Info.plist is looked up two levels above the executable, resolved against
			// installFolder; for example, executable Contents/MacOS/app gives
			// <installFolder>/Contents/Info.plist.
			File infoFile = new File(new File(installFolder, executable).getParentFile().getParentFile(), "Info.plist");
			if (infoFile.exists()) {
				try {
					String iconfileName = getMacShortcutFileName(infoFile);

					if (iconfileName != null) {
						// The icon named by CFBundleIconFile is resolved under Resources next to
						// Info.plist; if that file does not exist, the icon stays unset.
						File iconFile = new File(infoFile.getParentFile(), "Resources/" + iconfileName);

						if (iconFile != null && iconFile.exists()) {
							def.setBrandedIconFile(iconFile);
						}
					}
				} catch (Exception e) {
					Logger.getLogger(P2Bridge.class.getName()).log(Level.SEVERE,
							"An error occurred while parsing 'Info.plist' file.", e);
				}
			} else {
				Logger.getLogger(P2Bridge.class.getName()).log(Level.SEVERE,
						"Unable to find 'Info.plist' file - " + infoFile.getAbsolutePath());
			}
		}

		shortcutDefs.add(def);
		// The desktop copy is a clone whose only change is the group "desktop".
		if (DelegatingPropertyService.getInstance().getBooleanProperty(
				"com.privavik.pulse.launcher.create.blueprint.desktop.shortcut", scope, false)) {
			ShortcutDefinition def2 = def.clone();
			def2.setGroup("desktop");
			shortcutDefs.add(def2);
		}
		return shortcutDefs;
	}

	/**
	 * Either reuses getExistingUninstallerShortcutDefinition, or builds a definition that runs the
	 * launcher executable with -uninstallProfile <profile id>.
	 */
	private static ShortcutDefinition getLegacyUninstallerShortcutDefinition(IClientBlueprintMeta blueprintMeta,
			IProfile profile, File installFolder, PropertyScope scope) {
		// Try to get an installed Pulse profile first.
		IProfile pulseProfile = P2Bridge.getLauncherProfile();

		// getUninstallerBaseDir also creates <install folder>/Uninstaller if it is missing, but
		// thanks to && it is only evaluated when an uninstaller target is registered.
		boolean canUseExistingUninstallerShortcutDefinition = ShortcutServices.getDefault()
				.getUninstallerTarget(blueprintMeta.getPrimaryID()) != null
				&& getUninstallerBaseDir(profile) != null;

		// If an existing uninstaller can be reused, it is returned, or null on IOException; with
		// no launcher profile and nothing to reuse, the failure is logged and null is returned;
		// otherwise a new launcher-based definition is built below.
		if (pulseProfile == null || canUseExistingUninstallerShortcutDefinition) {
			if (canUseExistingUninstallerShortcutDefinition) {
				try {
					return getExistingUninstallerShortcutDefinition(blueprintMeta, profile, scope);
				} catch (IOException e) {
					Logger.getLogger(P2Bridge.class.getName()).log(Level.SEVERE,
							"Can not update uninstaller shortcut for blueprint " + blueprintMeta.getPrimaryID());
				}
			} else {
				Logger.getLogger(P2Bridge.class.getName()).log(Level.SEVERE,
						"Could not find launcher profile, cannot create uninstaller shortcut.");
			}

			return null;
		}

		// there is a launcher profile and no existing uninstaller to reuse
		String id = blueprintMeta.getPrimaryID();
		ClientBlueprintBranding branding = blueprintMeta.getBranding();
		byte[] image = null;
		File rootDir = ShortcutServices.getDefault().getShortcutsRootDir(blueprintMeta.getPrimaryID());
		String group = null;
		if (rootDir == null) {
			group = DelegatingPropertyService.getInstance().getStringProperty(
					"com.privavik.pulse.common.default.shortcut.group", scope, "Pulse");

			if (LauncherShortcutFactory.shouldUseBrandedProgramGroup(scope)) {
				group = DelegatingPropertyService.getInstance().getStringProperty(
						"com.privavik.pulse.common.branded.shortcut.group", scope, "Pulse");
			}
		} else {
			group = rootDir.getName();
		}
		Date lastUpdate = new Date();
		image = blueprintMeta.getBranding().getImage();

		String osPostfix = ShortcutServices.getDefault().getBinaryPropertySuffix();

		if (image == null) {
			String key = "com.privavik.pulse.explorer.image.eclipse.branding." + osPostfix;
			image = DelegatingPropertyService.getInstance().getBinaryProperty(key, scope, null);
			if (image == null)
				image = DelegatingPropertyService.getInstance()
						.getBinaryProperty("com.privavik.pulse.explorer.image.pulse.branding." + osPostfix, scope,
								null);
			if (image != null)
				lastUpdate = DelegatingPropertyService.getInstance().getModifiedOn(key, scope);
		}

		// The executable comes from the launcher profile, while the definition itself is still
		// bound to the blueprint profile.
		String executable = P2LauncherServices.getDefault().getExecutableFilename(pulseProfile,
				new NullProgressMonitor());
		String name = branding.getShortcutName();
		if (name == null) {
			name = branding.getTitle();
		}
		// Illegal file-name characters are replaced, so "Acme: Pro" becomes "Acme_ Pro".
		name = sanitizeProfileName(name);
		String description = name;

		byte[] uninstallImage = DelegatingPropertyService.getInstance().getBinaryProperty(
				"com.privavik.pulse.explorer.image.pulse.branding.uninstall." + osPostfix, scope, null);
		// The definition's timestamp is the modification time of the uninstall image key.
		lastUpdate = DelegatingPropertyService.getInstance().getModifiedOn(
				"com.privavik.pulse.explorer.image.pulse.branding.uninstall." + osPostfix, scope);
		ShortcutDefinition def = new ShortcutDefinition(name, description, profile, executable, group, uninstallImage,
				lastUpdate, ShortcutType.SECONDARY);
		def.setBlueprintId(id);

		// Check whether Pulse Explorer is really coexistent or not
		if (!PulseClientPaths.getInstance().isCoexistentPulseExplorer()) {
			// The uninstaller runs from the launcher base directory; for a coexistent Explorer,
			// ".app/Contents/Profile/" is appended, so /x/base becomes
			// /x/base.app/Contents/Profile/.
			def.setInstallDir(PulseClientPaths.getInstance().getLauncherBaseDirectory());
		} else {
			// we have to specify the exact location from where to run the uninstaller if
			// the Pulse is coexistent.
			def.setInstallDir(new File(
					PulseClientPaths.getInstance().getLauncherBaseDirectory().getAbsolutePath() + ".app/Contents/Profile/"));
		}
		def.setArguments(getUninstallArguments(profile.getProfileId()));
		return def;
	}

	/**
	 * Scans the plist line by line and returns the line after the CFBundleIconFile key with its
	 * string tags stripped, so "  <string>app.icns</string>" gives "app.icns"; the value must sit
	 * on the next line, and null is returned when the key is absent.
	 */
	private static String getMacShortcutFileName(File file) throws Exception {
		FileReader fr = new FileReader(file);
		BufferedReader br = new BufferedReader(fr);

		String line = br.readLine();
		while (line != null) {
			if (line.trim().contains("<key>CFBundleIconFile</key>")) {
				String ln = br.readLine();
				return ln.trim().replace("<string>", "").replace("</string>", "");
			}
			line = br.readLine();
		}
		return null;
	}

	/**
	 * Prefers the blueprint embedded in the installer and falls back to the catalog blueprint.
	 */
	private static MPrimaryShortcut getPrimaryShortcut(InProductOneMetaProvider oneMetaProvider) {
		MInstallProfile profile = oneMetaProvider.getInstallerInstanceContext().getInstallerInstance().getProfile();
		MBlueprintFromInstaller blueprintFromInstaller = profile.getBlueprint().getBlueprintFromInstaller();
		if (blueprintFromInstaller != null) {
			return blueprintFromInstaller.getPrimaryShortcut();
		}
		return profile.getBlueprint().getBlueprintFromCatalog().getPrimaryShortcut();
	}

	/**
	 * Uses the same source choice as getPrimaryShortcut; a null result is treated by
	 * getShortcutDefinitions as no additional shortcuts.
	 */
	private static Set<MShortcut> getShortcuts(InProductOneMetaProvider oneMetaProvider) {
		MInstallProfile profile = oneMetaProvider.getInstallerInstanceContext().getInstallerInstance().getProfile();
		MBlueprintFromInstaller blueprintFromInstaller = profile.getBlueprint().getBlueprintFromInstaller();
		if (blueprintFromInstaller != null) {
			return blueprintFromInstaller.getShortcuts();
		}
		return profile.getBlueprint().getBlueprintFromCatalog().getShortcuts();
	}

	/**
	 * The runtime setting holds a text key, which is resolved through the configuration context; a
	 * null or empty setting gives null, meaning no group.
	 */
	private static String getShortcutGroup(boolean desktop, InProductOneMetaProvider oneMetaProvider) {
		if (desktop) {
			return "desktop";
		}

		MValued shortcutGroup = oneMetaProvider.getInstallerInstanceContext().getInstallerInstance()
				.getRuntimeSettings().getShortcutGroup();
		if (shortcutGroup == null || shortcutGroup.getValue().length() == 0) {
			return null;
		}
		TextKey shortcutGroupKey = TextKey.resolve(shortcutGroup.getValue());
		return oneMetaProvider.getConfigurationContext().get(shortcutGroupKey);
	}

	private static String getShortcutName(MShortcut shortcut, InProductOneMetaProvider oneMetaProvider) {
		return oneMetaProvider.getConfigurationContext().get(TextKey.resolve(shortcut.getName()));
	}

	private static String getDescription(MPrimaryShortcut primaryShortcut, InProductOneMetaProvider oneMetaProvider) {
		return oneMetaProvider.getConfigurationContext().get(TextKey.resolve(primaryShortcut.getDescription()));
	}

	/**
	 * Always false, so one-meta primary and secondary shortcuts never use the desktop group.
	 */
	private static boolean hasDesktopShortcut() {
		return false;
	}

	/**
	 * Each argument is trimmed and the results are joined with single spaces, so [" -clean",
	 * "-data x "] gives "-clean -data x"; an empty list gives "" and null gives null.
	 */
	private static String getShortcutArguments(MPrimaryShortcut primaryShortcut) {
		if (primaryShortcut.getArguments() == null) {
			// no arguments
			return null;
		}
		// have arguments
		StringBuffer argumentsLine = new StringBuffer();

		for (String anArgument : primaryShortcut.getArguments()) {
			argumentsLine.append(anArgument.trim()).append(" ");
		}

		return argumentsLine.toString().trim();
	}

	/**
	 * For example, profile id P1 gives "-uninstallProfile P1".
	 */
	private static String getUninstallArguments(String profileId) {
		return "-uninstallProfile " + profileId;
	}

	private static String sanitizeProfileName(String name) {
		return name.replaceAll(ILLEGAL_FILENAME_CHARACTERS_REGEX, ILLEGAL_CHARACTERS_REPLACEMENT);
	}

	/**
	 * getUninstallerDescription returns this same text, so the description is the raw pattern,
	 * without the title formatted in.
	 */
	private static String getUninstallerShortcutName(InProductOneMetaProvider oneMetaProvider) {
		MInstallProfile profile = oneMetaProvider.getInstallerInstanceContext().getInstallerInstance().getProfile();
		return oneMetaProvider.getConfigurationContext()
				.get(TextKey.resolve(profile.getUninstaller().getShortcut().getName()));
	}

	private static String getUninstallerDescription(InProductOneMetaProvider oneMetaProvider) {
		return getUninstallerShortcutName(oneMetaProvider);
	}

	/**
	 * Returns null when the profile has no install folder property; otherwise returns the
	 * Uninstaller subfolder, creating it if missing.
	 */
	private static File getUninstallerBaseDir(IProfile profile) {
		String installDirPath = profile.getProperty("org.eclipse.equinox.p2.installFolder");
		if (installDirPath == null || installDirPath.length() == 0) {
			return null;
		}
		File uninstallDir = new File(installDirPath, "Uninstaller");
		if (!uninstallDir.exists()) {
			uninstallDir.mkdirs();
		}
		return uninstallDir;
	}

	private static byte[] getUninstallerIconBytes(InProductOneMetaProvider oneMetaProvider) throws IOException {
		MIcon icon = getIcon(oneMetaProvider.getInstallerInstanceContext().getInstallerInstance().getProfile()
				.getUninstaller().getShortcut());
		return getImage(icon, oneMetaProvider);
	}

	/**
	 * Joins the optional prefix and the resolved uninstall group with "/", so prefix Acme and
	 * group Tools give "Acme/Tools"; with no prefix the result is "Tools"; an empty or unset group
	 * returns the prefix alone, which may be null.
	 */
	private static String getUninstallShortcutGroup(boolean shortcutShouldInRootShortcutGroupWhenNoExcepical,
			InProductOneMetaProvider oneMetaProvider) {
		String groupPrefix = null;
		if (shortcutShouldInRootShortcutGroupWhenNoExcepical) {
			groupPrefix = getShortcutGroup(false, oneMetaProvider);
		}
		MValued uninstallShortcutGroup = oneMetaProvider.getInstallerInstanceContext().getInstallerInstance()
				.getRuntimeSettings().getUninstallShortcutGroup();
		if (uninstallShortcutGroup == null || uninstallShortcutGroup.getValue().length() == 0) {
			return groupPrefix;
		}
		TextKey shortcutGroupKey = TextKey.resolve(uninstallShortcutGroup.getValue());
		String group = oneMetaProvider.getConfigurationContext().get(shortcutGroupKey);
		if (group == null || group.length() == 0) {
			return groupPrefix;
		}
		return (groupPrefix == null ? "" : groupPrefix + "/") + group;
	}

	/**
	 * Skips .ini files and takes the first entry whose name starts with one-uninstall. A .app
	 * bundle that contains Contents/MacOS/one-uninstall gives a path relative to the install
	 * folder, such as Uninstaller/one-uninstall.app/Contents/MacOS/one-uninstall. Any other match,
	 * including a bundle without that inner file, gives its absolute path.
	 */
	private static String getUninstallerExecutable(File uninstallDir) {
		File uninstaller = null;
		for (File f : uninstallDir.listFiles()) {
			if (f.getAbsolutePath().endsWith(".ini")) {
				continue;
			}
			if (f.getName().startsWith("one-uninstall")) {
				if (f.getName().endsWith(".app")) {
					File executable = new File(f, "Contents/MacOS/one-uninstall");
					if (executable.exists()) {
						makeExecutable(executable);
						return uninstallDir.getName() + "/" + f.getName() + "/Contents/MacOS/one-uninstall";
					}
				}
				uninstaller = f;
				break;
			}
		}
		if (uninstaller == null) {
			return null;
		}
		makeExecutable(uninstaller);
		return uninstaller.getAbsolutePath();
	}

	/**
	 * Does nothing on win32; elsewhere it runs chmod u+x, waits for it to finish, and logs any
	 * failure without rethrowing.
	 */
	private static void makeExecutable(File uninstaller) {
		if ("win32".equals(Platform.getOS())) {
			return;
		}
		ProcessBuilder builder = new ProcessBuilder("chmod", "u+x", uninstaller.getAbsolutePath());
		try {
			builder.start().waitFor();
		} catch (Exception e) {
			Logger.getLogger(P2BridgeShortcuts.class.getName()).log(Level.WARNING, "Unable to set executable permission",
					e);
		}
	}

	/**
	 * Writes the icon into <install folder>/configuration/com.privavik.pulse.installer.shortcuts
	 * and returns that file. The name is the checksum plus an extension for the platform: .ico on
	 * Windows, .xpm on Linux, .icns otherwise. Identical bytes always give the same name, so
	 * writing the same icon again overwrites one file instead of adding copies.
	 */
	private static File createIcon(byte[] iconBytes, IProfile profile) throws IOException {
		// writes the icon into the shortcuts directory, named by its checksum

		File shortcutsDir = null;
		FileOutputStream os = null;

		try {
			String name;
			if (iconBytes != null && getPlatformString().equals("windows"))
				name = getIconChecksum(iconBytes) + ".ico";
			else if (iconBytes != null && getPlatformString().equals("linux"))
				name = getIconChecksum(iconBytes) + ".xpm";
			else
				name = getIconChecksum(iconBytes) + ".icns";

			shortcutsDir = new File(getShortcutsDirectory(profile), name);
			os = new FileOutputStream(shortcutsDir);
			os.write(iconBytes);
		} finally {
			if (os != null)
				os.close();
		}

		return shortcutsDir;
	}

	/**
	 * Combines the decimal CRC-32 value with the byte count, so a 1024-byte icon with CRC
	 * 305419896 gives "305419896-1024"; including the length makes two different icons less likely
	 * to share a name.
	 */
	private static String getIconChecksum(byte[] iconBytes) {
		CRC32 crc32 = new CRC32();
		crc32.update(iconBytes);
		return crc32.getValue() + "-" + iconBytes.length;
	}

	private static byte[] getIconBytes(MPrimaryShortcut primaryShortcut, InProductOneMetaProvider oneMetaProvider)
			throws IOException {
		MIcon icon = getIcon(primaryShortcut);
		if (icon == null) {
			return null;
		}
		return getImage(icon, oneMetaProvider);
	}

	/**
	 * Allocates a buffer of the stream's stated length and fills it with one read call; returns
	 * null when the image key resolves to no stream.
	 */
	private static byte[] getImage(MIcon icon, InProductOneMetaProvider oneMetaProvider) throws IOException {
		NamedInputStream imageStream = oneMetaProvider.getConfigurationContext().get(ImageKey.resolve(icon.getSrc()));
		if (imageStream == null) {
			return null;
		}
		byte[] imageBytes = new byte[(int) imageStream.getLength()];
		imageStream.read(imageBytes);
		return imageBytes;
	}

	/**
	 * When several icons match the platform, the last one wins; if none match, the result is null.
	 * On an OS that getPlatformString doesn't map, it returns null and no icon matches.
	 */
	private static MIcon getIcon(MPrimaryShortcut primaryShortcut) {
		MIcon iconForOS = null;
		for (MIcon icon : primaryShortcut.getIcons()) {
			if (icon.getOs().equals(getPlatformString())) {
				iconForOS = icon;
			}
		}
		return iconForOS;
	}

	/**
	 * Creates the directory when it is missing, so createIcon can open a file in it straight away.
	 */
	private static File getShortcutsDirectory(IProfile profile) {
		File shortcutsDir = new File(getInstallDir(profile), "configuration");
		shortcutsDir = new File(shortcutsDir, SHORTCUTS_DIR);
		if (!shortcutsDir.exists()) {
			shortcutsDir.mkdirs();
		}
		return shortcutsDir;
	}

	private static File getInstallDir(IProfile profile) {
		return new File(profile.getProperty("org.eclipse.equinox.p2.installFolder"));
	}

	/**
	 * Translates Eclipse OS constants into the names used by installer icons and createIcon; any
	 * other OS gives null.
	 */
	private static String getPlatformString() {
		String platform = Platform.getOS();
		if (platform.equals("win32"))
			return "windows";
		if (platform.equals("macosx"))
			return "macosx";
		if (platform.equals("linux"))
			return "linux";

		return null;
	}

}
