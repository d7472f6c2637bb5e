package com.privavik.pulse.installer.context.delivery;

import com.privavik.pulse.installer.context.ITypedContext;
import java.io.File;

/**
 * The folder the package is (or gets) installed in.
 */
public interface IDeliveryPackageInstallationFolderContext extends ITypedContext {

	File getFolder();

	void setFolder(File folder);
}
