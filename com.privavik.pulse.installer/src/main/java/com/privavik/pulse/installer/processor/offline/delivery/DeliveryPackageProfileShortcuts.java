/*
 * Builds the single primary shortcut for an installed package and passes it to
 * ShortcutServices.syncShortcuts under the package GUID. The uninstall processor passes an empty
 * list for the same GUID when it removes the shortcuts. Subclasses decide where the launcher file
 * is, and readLauncherName reads a launcher name out of a configure instruction body.
 */
package com.privavik.pulse.installer.processor.offline.delivery;

import com.privavik.pulse.client.delivery.platform.shortcut.ShortcutDefinition;
import com.privavik.pulse.client.common.shortcut.ShortcutServices;
import com.privavik.pulse.client.delivery.platform.shortcut.ShortcutType;
import com.privavik.pulse.installer.context.base.IDeliveryPackageVersionArchitectureContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.delivery.IDeliveryPackageMetaContext;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.equinox.p2.engine.IProfile;

/**
 * The desktop shortcut of an installed delivery package: it starts the package's launcher.
 */
public abstract class DeliveryPackageProfileShortcuts {

	/**
	 * Captures the text after "name:" up to the first ")" or ";", allowing spaces around the
	 * parenthesis and the colon.
	 */
	private static final Pattern LAUNCHER_NAME = Pattern.compile("setLauncherName\\s*\\(\\s*name\\s*:\\s*([^);]*)\\)");

	protected final IProfile profile;
	protected final IInstallerDataSourceContext dataSource;
	protected final IDeliveryPackageMetaContext metaContext;
	protected final IDeliveryPackageVersionArchitectureContext architectureContext;

	public DeliveryPackageProfileShortcuts(IProfile profile, IInstallerDataSourceContext dataSource,
			IDeliveryPackageMetaContext metaContext, IDeliveryPackageVersionArchitectureContext architectureContext) {
		this.profile = profile;
		this.dataSource = dataSource;
		this.metaContext = metaContext;
		this.architectureContext = architectureContext;
	}

	protected abstract File getLauncherFile(IProfile profile) throws CoreException;

	/**
	 * The launcher name that a p2 "configure" touchpoint instruction sets
	 * (setLauncherName(name:x)), or null if it sets none.
	 */
	public static String readLauncherName(String instructionBody) {
		// Example: "setLauncherName(name: pulse );" matches with group 1 as "pulse ", which is
		// trimmed to "pulse". find() takes the first call when several appear; no match gives
		// null.
		Matcher m = LAUNCHER_NAME.matcher(instructionBody);
		return m.find() ? m.group(1).trim() : null;
	}

	/**
	 * Creates (or updates) the shortcut of the package's launcher.
	 */
	public void createShortcuts() throws Exception {
		String guid = metaContext.getPackage().getGUID();
		File launcher = getLauncherFile(profile);
		String name = profile.getProperty(IProfile.PROP_NAME);
		// Example: install folder /opt/pkg and launcher /opt/pkg/bin/run give "bin/run".
		String executable = new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER)).toPath().relativize(launcher.toPath()).toString();
		// Without a profile name, the launcher's file name becomes the shortcut name.
		ShortcutDefinition definition = new ShortcutDefinition(name == null ? launcher.getName() : name, null, profile,
				executable, null, null, new Date(), ShortcutType.PRIMARY);
		definition.setBlueprintId(guid);
		ShortcutServices.getDefault().syncShortcuts(guid, Collections.singletonList(definition), null);
	}
}
