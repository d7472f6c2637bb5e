/*
 * Declares typed-context accessors that read and replace the MInstallerInstance model of the
 * installer run in progress.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.installer.model.MInstallerInstance;

/**
 * The installer instance being run.
 */
public interface IInstallerInstanceContext extends ITypedContext {

	MInstallerInstance getInstallerInstance();

	void setInstallerInstance(MInstallerInstance instance);
}
