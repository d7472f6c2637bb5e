/*
 * Blocks until the admin-tool install folder can be locked and verified as holding the only lock,
 * so that an install does not proceed while the tool is running. On macOS the folder checked is
 * Contents/AdminTool inside the install folder. Each pass that still finds the folder locked runs
 * the "admintool-locked" branch and then tries again. A missing folder is logged and skipped, and
 * the processor always ends with a next result.
 */
package com.privavik.pulse.installer.admintool.delivery.processors;

import com.privavik.pulse.compatibility.LockFailedException;
import com.privavik.pulse.compatibility.ProfileLock;
import com.privavik.pulse.installer.admintool.delivery.contexts.IDeliveryAdminToolContext;
import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.annotation.Branches;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;

import java.io.File;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;

@ContextConsumer(IDeliveryAdminToolContext.class)
@Branches(required = { DeliveryCheckAdminToolLockProcessor.LockedBranch.class })
public class DeliveryCheckAdminToolLockProcessor extends Processor {

	@Override
	public SequenceResult run(IProgressMonitor monitor) {
		SubMonitor progress = SubMonitor.convert(monitor, "Check Package Lock Processor...", 10);
		try {
			// Repeat until the install folder is not locked by a running instance
			boolean lock = true;
			while (lock) {
				// Read from the context on every pass rather than once before the loop.
				File profileLocation = getContextProvider().getContext(IDeliveryAdminToolContext.class).getInstallFolder();
				if (Platform.getOS().equals(Platform.OS_MACOSX)) {
					profileLocation = new File(profileLocation, "Contents/AdminTool");
				}
				if (!profileLocation.exists()) {
					InstallLog.install().log(Level.WARNING,
							"Profile installation directory does not exist: " + profileLocation);
					break;
				}
				ProfileLock lockFile = null;
				// A LockFailedException is ignored, leaving lock true, so the loop retries at once
				// without running the branch.
				try {
					lockFile = ProfileLock.getProfileLock(profileLocation, 1);
					progress.worked(1);
					// A null lock also leaves lock true, so it is handled like a lock held
					// elsewhere.
					if (lockFile != null) {
						try {
							if (lockFile.verifyOnlyLock().isOK()) {
								lock = false;
							}
						} finally {
							// Released in finally so this probe never keeps the lock, whether
							// verification passes or throws.
							lockFile.release();
						}
					}
					progress.worked(1);
					if (lock) {
						// The branch runs synchronously within this pass; the loop then checks the
						// lock again.
						branch(new LockedBranch());
					}
				} catch (LockFailedException e) {
				}
				monitor.worked(1);
			}
		} finally {
			// Called in finally so the progress is completed even if a lock call throws.
			progress.done();
		}

		return SequenceResult.createNext();
	}

	// Branch raised while the folder stays locked; it hands out this processor's context provider
	// so its handlers see the same scoped contexts.
	@BranchID("admintool-locked")
	public final class LockedBranch implements IBranch {
		public IScopedContextProvider getContextProvider() {
			return DeliveryCheckAdminToolLockProcessor.this.getContextProvider();
		}
	}
}
