package com.privavik.pulse.installer.admintool.delivery.contexts;

import com.privavik.pulse.installer.context.ITypedContext;

import java.io.File;

/**
 * Carries the admin tool's ID, qualifier, install folder and launch choice between installer
 * modules. The shown implementation treats an unset launch choice as true.
 */
public interface IDeliveryAdminToolContext extends ITypedContext {

	/**
	 * @return ID of the admin tool
	 */
	String getAdminToolID();
	
	/**
	 * @param adminToolID ID of the admin tool
	 */
	void setAdminToolID(String adminToolID);

	/**
	 * @return admin tool ID qualifier
	 */
	String getToolIDQualifier();

	/**
	 * @param qualifier admin tool ID qualifier
	 */
	void setToolIDQualifier(String qualifier);

	/**
	 * @return folder where the admin tool will be installed
	 */
	File getInstallFolder();
	
	/**
	 * @param installDir folder where the admin tool will be installed
	 */
	void setInstallFolder(File installDir);
	
	/**
	 * @return whether the admin tool should be launched when done
	 */
	boolean shouldLaunch();
	
	/**
	 * @param shouldLaunch whether the admin tool should be launched when done
	 */
	void setShouldLaunch(boolean shouldLaunch);
}
