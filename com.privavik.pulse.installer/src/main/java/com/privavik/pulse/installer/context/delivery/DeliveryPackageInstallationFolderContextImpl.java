package com.privavik.pulse.installer.context.delivery;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IUnattendedSettingsContext;

import java.io.File;

/**
 * The package's folder: the one found or installed into, else, unattended, the response file's
 * install.folder.
 */
public class DeliveryPackageInstallationFolderContextImpl extends TypedContext implements IDeliveryPackageInstallationFolderContext {

	/** The setting of the unattended response file that names the folder of a new install. */
	public static final String UNATTENDED_FOLDER = "install.folder";

	private static final String FOLDER = "folder";

	public File getFolder() {
		File folder = (File) data.getData(FOLDER);
		if (folder == null) {
			String setting = contexts.getContext(IUnattendedSettingsContext.class).getSetting(UNATTENDED_FOLDER);
			folder = setting == null ? null : new File(setting).getAbsoluteFile();
		}
		return folder;
	}

	public void setFolder(File folder) {
		data.setData(FOLDER, folder);
	}
}
