/*
 * A typed context that stores the admin tool's ID, ID qualifier, install folder and launch choice
 * in the inherited data map, one string key per value. Each getter casts whatever was stored under
 * its key back to the declared type. validate always accepts.
 */
package com.privavik.pulse.installer.admintool.delivery.contexts;

import com.privavik.pulse.installer.context.TypedContext;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DeliveryAdminToolContextImpl extends TypedContext implements IDeliveryAdminToolContext {

	private static final String ID = "id"; //$NON-NLS-1$
	private static final String FOLDER = "folder"; //$NON-NLS-1$
	private static final String LAUNCH = "launch"; //$NON-NLS-1$

	private static final String QUALIFIER = "qualifier";

	@Override
	public IStatus validate() {
		return Status.OK_STATUS;
	}

	@Override
	public String getAdminToolID() {
		// Returns null if setAdminToolID has not run yet.
		return (String) data.getData(ID);
	}

	@Override
	public void setAdminToolID(String id) {
		data.setData(ID, id);
	}

	@Override
	public File getInstallFolder() {
		return (File) data.getData(FOLDER);
	}

	@Override
	public void setInstallFolder(File dir) {
		data.setData(FOLDER, dir);
	}

	@Override
	public boolean shouldLaunch() {
		// If the launch choice was never set, it counts as true.
		if (data.getData(LAUNCH) == null) {
			return true;
		}
		return (Boolean) data.getData(LAUNCH);
	}

	@Override
	public void setShouldLaunch(boolean shouldLaunch) {
		data.setData(LAUNCH, shouldLaunch ? Boolean.TRUE : Boolean.FALSE);
	}

	@Override
	public String getToolIDQualifier() {
		return (String) data.getData(QUALIFIER);
	}

	@Override
	public void setToolIDQualifier(String qualifier) {
		data.setData(QUALIFIER, qualifier);
	}
}
