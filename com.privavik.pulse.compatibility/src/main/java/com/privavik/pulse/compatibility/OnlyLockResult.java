package com.privavik.pulse.compatibility;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The answer of {@link ProfileLock#verifyOnlyLock()}: OK when no other process holds a lock on the
 * same folder, else an error that counts the other holders.
 */
public class OnlyLockResult extends Status {

	private final int otherHolders;

	OnlyLockResult(int otherHolders) {
		super(otherHolders == 0 ? IStatus.OK : IStatus.ERROR, "com.privavik.pulse.compatibility",
				otherHolders == 0 ? "" : otherHolders + " other process(es) hold the lock");
		this.otherHolders = otherHolders;
	}

	public int getOtherHolders() {
		return otherHolders;
	}
}
