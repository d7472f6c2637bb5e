/*
 * Keeps an ordered list of undo runnables that undo runs newest first and commit releases. A
 * restore entry copies the file or directory into a new temp directory when it is added. Its
 * runnable deletes the current path, copies the kept copy back and removes the temp directory; a
 * delete entry only removes its path. Both undo and commit clear the list, so each change is
 * reverted or released once.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.TypedContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.core.helpers.FileUtils;

/**
 * Files to restore are copied aside when added; every change becomes an undo runnable.
 */
public class UndoInstallContextImpl extends TypedContext implements IUndoInstallContext {

	private static final String PLUGIN_ID = "com.privavik.pulse.installer";

	private final List<IUndoRunnable> runnables = new ArrayList<IUndoRunnable>();

	public void addFileToRestore(File file) {
		add(file, false);
	}

	public void addDirectoryToRestore(File directory, IProgressMonitor monitor) {
		add(directory, true);
	}

	private void add(final File original, final boolean directory) {
		final File copy;
		try {
			// Each entry gets its own temp directory, so two files with the same name never share
			// a copy; if the copy fails, the method throws and nothing is registered.
			copy = Files.createTempDirectory("undo").toFile();
			if (directory) {
				FileUtils.copy(original, copy, new File("."), true);
			} else {
				Files.copy(original.toPath(), new File(copy, original.getName()).toPath());
			}
		} catch (IOException e) {
			throw new IllegalStateException("Unable to keep a copy of " + original, e);
		}
		addUndoRunnable(new IUndoRunnable() {
			public int getWorkEstimate() {
				return 1;
			}

			public IStatus run(IProgressMonitor monitor) {
				try {
					// The current file or tree is removed first, so the restored copy does not mix
					// with what the installation wrote.
					FileUtils.deleteAll(original);
					if (directory) {
						FileUtils.copy(copy, original, new File("."), true);
					} else {
						Files.copy(new File(copy, original.getName()).toPath(), original.toPath());
					}
					return Status.OK_STATUS;
				} catch (IOException e) {
					return new Status(IStatus.ERROR, PLUGIN_ID, "Unable to restore " + original, e);
				} finally {
					// The kept copy is deleted whether or not the restore worked.
					FileUtils.deleteAll(copy);
				}
			}

			public void cleanup(IProgressMonitor monitor) {
				FileUtils.deleteAll(copy);
			}
		});
	}

	public void addFileToDelete(final File file) {
		addUndoRunnable(new IUndoRunnable() {
			public int getWorkEstimate() {
				return 1;
			}

			public IStatus run(IProgressMonitor monitor) {
				FileUtils.deleteAll(file);
				// A path that still exists after deletion gives a WARNING, not an ERROR.
				return file.exists() ? new Status(IStatus.WARNING, PLUGIN_ID, "Unable to delete " + file) : Status.OK_STATUS;
			}

			public void cleanup(IProgressMonitor monitor) {
			}
		});
	}

	public synchronized void addUndoRunnable(IUndoRunnable runnable) {
		runnables.add(runnable);
	}

	public synchronized IStatus undo(IProgressMonitor monitor) {
		int work = 0;
		for (IUndoRunnable r : runnables) {
			work += r.getWorkEstimate();
		}
		// Total work is the sum of the estimates; the built-in entries count 1 each, so three
		// entries give three ticks.
		SubMonitor sub = SubMonitor.convert(monitor, work);
		MultiStatus result = new MultiStatus(PLUGIN_ID, 0, "Undo of the installation", null);
		// Going from the end reverts the latest change first: with entries A then B, B runs before
		// A.
		for (int i = runnables.size() - 1; i >= 0; i--) {
			IUndoRunnable r = runnables.get(i);
			result.add(r.run(sub.newChild(r.getWorkEstimate())));
		}
		runnables.clear();
		return result;
	}

	public synchronized void commit(IProgressMonitor monitor) {
		for (IUndoRunnable r : runnables) {
			// A null monitor is replaced, so runnables always receive a non-null one.
			r.cleanup(monitor == null ? new NullProgressMonitor() : monitor);
		}
		runnables.clear();
	}
}
