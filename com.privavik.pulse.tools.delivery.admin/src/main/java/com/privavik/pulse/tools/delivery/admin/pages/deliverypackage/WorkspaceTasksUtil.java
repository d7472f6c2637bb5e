/*
 * Two static, dialog-driven operations on the files behind workspace tasks. replaceWorkspaceTask
 * asks for a file with the task's extension. It stops early if that file's binary signature equals
 * the stored checksum. Otherwise it writes the file through the content provider under workspace/,
 * or under workspace/<os>/ for an OS-specific policy task. It then removes the old local file when
 * the stored path changed, and updates the list entry matching the old path with the new path,
 * checksum and time. exportWorkspaceTask copies a task's stored content to a file the user
 * chooses. Both operations log failures through DeliveryLog, report through message dialogs, and
 * close streams in finally blocks, ignoring close errors.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.IVersionedRoot;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTask;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTasks;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse2.common.util.BinarySignatureService;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;

import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public final class WorkspaceTasksUtil {

	/**
	 * Returns true only after the file is written and an entry in workspaceTasks with the task's
	 * path is updated. Cancelling, an unchanged file, a missing extension, no matching entry and
	 * any exception all return false.
	 */
	public static boolean replaceWorkspaceTask(IVersionedRoot root,
			IVersionedContentProvider contentProvider,
			DeliveryPackageWorkspaceTasks workspaceTasks,
			DeliveryPackageWorkspaceTask task, IAdminDashboard dashboard,
			Shell shell) {
		Path taskPath = new Path(task.getPath());
		String fileExtension = taskPath.getFileExtension();
		// The extension is required because the open dialog filter is built from it; a task at
		// workspace/prefs.epf gives the filter *.epf.
		if (fileExtension == null) {
			DeliveryLog
					.io()
					.log(Level.WARNING,
							"Invalid workspace task " + task.getPath() //$NON-NLS-1$
									+ ". Workpsace task must have an extension."); //$NON-NLS-1$
			TransMessageDialog
					.openWarning(
							new TransDialogBrandingProvider(dashboard),
							shell,
							"Invalid Workspace Task",
							"The selected workspace task is invalid because it doesn't have an extension. You should remove it from the package.");
			return false;
		}

		FileDialog fileDialog = new FileDialog(shell, SWT.OPEN);
		fileDialog.setText("Replace Workspace Task");
		fileDialog.setFilterExtensions(new String[] { "*." + fileExtension }); //$NON-NLS-1$
		String targetPath = fileDialog.open();
		// The dialog returns null when the user cancels.
		if (targetPath == null)
			return false;

		// Only the chosen file's name is kept, and the new stored path is built from it. Picking a
		// file with a different name therefore changes the task's path.
		String sourceFile = new Path(targetPath).lastSegment();

		// copy into the content provider
		InputStream input = null;
		OutputStream output = null;

		try {
			File source = new File(targetPath);
			String hash = BinarySignatureService.calculateBinarySignature(source);
			// An identical signature means the content has not changed, so nothing is written and
			// the stored path stays as it is.
			if (hash.equals(task.getChecksum())) {
				TransMessageDialog
						.openInformation(
								new TransDialogBrandingProvider(dashboard),
								shell,
								"Replace Workspace Task",
								"No changes have been detected in the new workspace task file, no need to replace current workspace task.");
				return false;
			}
			input = new FileInputStream(source);
			String wsPath;
			// The OS subfolder is used only for policy tasks that carry an OS. For example, OS
			// value linux with the chosen file tasks.psf gives workspace/linux/tasks.psf; any
			// other task gives workspace/tasks.psf.
			if (!task.isFromPolicy() || task.getOs() == null) {
				wsPath = "workspace/" + sourceFile; //$NON-NLS-1$
			} else {
				wsPath = "workspace/" + task.getOs() + "/" + sourceFile; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			output = contentProvider.getOutputStream(wsPath);
			StreamServices.copy(input, output);
			// Closed here before the old file is removed and the model is updated. The finally
			// block may close it again and ignores any error.
			output.close();

			// remove the previous workspace task file
			if (!task.getPath().equals(wsPath)) {
				DataService.getInstance().removeLocalFile(root,
						new Path(task.getPath()));
			}

			// update workspace item
			boolean updated = false;
			// The entry is found by the task's old path, and only the first match is changed. If
			// none matches, the method returns false without a success message.
			for (DeliveryPackageWorkspaceTask wsTask : workspaceTasks
					.getTasks()) {
				if (wsTask.getPath().equals(task.getPath())) {
					wsTask.setPath(wsPath);
					wsTask.setChecksum(hash);
					wsTask.setModifiedOn(System.currentTimeMillis());
					updated = true;
					break;
				}
			}
			if (!updated)
				return false;

			TransMessageDialog.openInformation(
					new TransDialogBrandingProvider(dashboard), shell,
					"Workspace Replaced",
					"The selected workspace have been replaced correctly.");
		} catch (Exception e) {
			DeliveryLog
					.io()
					.log(Level.WARNING,
							"Unable to replace workspace task " + targetPath, e); //$NON-NLS-1$
			TransMessageDialog.openError(new TransDialogBrandingProvider(
					dashboard), shell, "Error Replacing",
					"Unable to replace the selected workspace task.");
			return false;
		} finally {
			if (input != null)
				try {
					input.close();
				} catch (IOException e) {
				}
			if (output != null)
				try {
					output.close();
				} catch (IOException e) {
				}
		}

		return true;
	}

	public static void exportWorkspaceTask(DeliveryPackageWorkspaceTask task,
			Shell shell, IVersionedContentProvider contentProvider,
			IAdminDashboard dashboard) {
		// The default export name is the part after the last '/', so workspace/linux/tasks.psf
		// becomes tasks.psf, and a path with no '/' is used whole.
		String taskName = task.getPath();
		int lastPathSegment = taskName.lastIndexOf('/');
		if (lastPathSegment == -1) {
			taskName = task.getPath();
		} else {
			taskName = task.getPath().substring(lastPathSegment + 1);
		}
		FileDialog fileDialog = new FileDialog(shell, SWT.SAVE);
		fileDialog.setText("Export Workspace Task");
		fileDialog.setFileName(taskName);
		// Makes the save dialog ask for confirmation before it overwrites an existing file.
		fileDialog.setOverwrite(true);
		String targetPath = fileDialog.open();
		if (targetPath == null) {
			return;
		}

		// The outcome dialog is shown only after both streams are closed, with this flag choosing
		// between the error and success messages.
		boolean errors = false;
		InputStream input = null;
		OutputStream output = null;

		try {
			input = contentProvider.getStream(task.getPath());
			output = new FileOutputStream(new File(targetPath));
			StreamServices.copy(input, output);
		} catch (Exception e) {
			DeliveryLog
					.io()
					.log(Level.WARNING,
							"Unable to export workspace task " + taskName, e); //$NON-NLS-1$
			errors = true;
		} finally {
			if (input != null)
				try {
					input.close();
				} catch (IOException e) {
				}
			if (output != null)
				try {
					output.close();
				} catch (IOException e) {
				}
		}
		if (errors) {
			TransMessageDialog
					.openError(
							new TransDialogBrandingProvider(dashboard),
							shell,
							"Error Exporting",
							"Unable to export the selected workspace task. Please check if you have the permissions to write to the selected location and try again.");
		} else {
			TransMessageDialog.openInformation(
					new TransDialogBrandingProvider(dashboard), shell,
					"Task Exported",
					"The selected workspace task have been exported successfully");
		}
	}

}
