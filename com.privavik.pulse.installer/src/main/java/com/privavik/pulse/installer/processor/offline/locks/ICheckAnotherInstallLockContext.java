package com.privavik.pulse.installer.processor.offline.locks;

import com.privavik.pulse.installer.context.ITypedContext;

/**
 * Whether this installer holds the lock that keeps other installers from running.
 */
public interface ICheckAnotherInstallLockContext extends ITypedContext {

	boolean isLockHeld();

	void setLockHeld(boolean held);
}
