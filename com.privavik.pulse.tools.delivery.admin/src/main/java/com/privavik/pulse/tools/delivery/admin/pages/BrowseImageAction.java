/*
 * Lets the user pick an image file with a native open dialog. When the file's extension is
 * accepted, it asks the section to apply the configured model changes, then refreshes the UI if
 * the section is one of two known types. The chosen path stays in a field, so getfileSelected can
 * read it after run returns. The enabled state is a plain flag that callers set.
 */
package com.privavik.pulse.tools.delivery.admin.pages;

import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.DropTargetCanvas;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsKeys;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageImagerySection;
import com.privavik.pulse.tools.delivery.admin.pages.policies.DeliveryGroupDetailsSection;

import java.util.logging.Level;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.FileDialog;

public class BrowseImageAction<E extends VersionedModelObject> implements
		ITransAction {

	private final IAdminDashboard dashboard;
	private final IApplyModelChanges<E> applyModelChanges;
	private DropTargetCanvas target;
	/**
	 * A single semicolon-separated pattern used as one filter entry in the dialog; it is applied
	 * only on Windows.
	 */
	final String[] extensionsFilter = { "*.jpeg;*.jpg;*.png;*.gif;*.bmp;" };
	private String fileSelected;
	private final ConsoleVersionedModelObjectSection<E> section;
	/**
	 * Suffixes that isValidImageFile accepts, each including the leading dot and compared ignoring
	 * case.
	 */
	private final String[] extensions = { ".jpeg", ".jpg", ".png", ".gif",
			".bmp", ".gif", };
	private boolean isEnabled = true;

	public BrowseImageAction(final DropTargetCanvas target,
			final IAdminDashboard dashboard,
			final IApplyModelChanges<E> applyModelChanges,
			final ConsoleVersionedModelObjectSection<E> section) {
		this.target = target;
		this.dashboard = dashboard;
		this.applyModelChanges = applyModelChanges;
		this.section = section;
	}

	public Image getImage() {
		return dashboard.getImages().get(AdminConsoleKeys.COMMON_BROWSE_16);
	}

	public String getfileSelected() {
		return fileSelected;
	}

	@Override
	public String getText() {
		return dashboard.getConfiguration().get(
				PackageDetailsKeys.IMAGERY_BROWSE_ACTION);
	}

	public void setEnabled(boolean enabled) {
		this.isEnabled = enabled;
	}

	@Override
	public void run(int x, int y) {
		FileDialog selectImageFileDialog = new FileDialog(target.getShell(),
				SWT.OPEN);
		// Filter extensions and names are set only on win32; other platforms list every file and
		// rely on the extension check below.
		if (Platform.getOS().equals(Platform.OS_WIN32)) {
			selectImageFileDialog.setFilterExtensions(extensionsFilter);
			selectImageFileDialog.setFilterNames(new String[] { dashboard
					.getConfiguration().get(
							PackageDetailsKeys.IMAGERY_FILTER_NAME) });
		}
		// Null when the user cancels the dialog. It is assigned before applyChanges, so
		// getfileSelected returns the new path during that call.
		fileSelected = selectImageFileDialog.open();

		if (fileSelected == null) {
			return;
		}

		if (!isValidImageFile(fileSelected)) {
			DeliveryLog.io().log(Level.WARNING,
					"Selected file not supported");
			TransMessageDialog.openWarning(new TransDialogBrandingProvider(
					dashboard.getBranding(), dashboard), target.getShell(),
					dashboard.getConfiguration().get(
							PackageDetailsKeys.IMAGERY_NOT_SUPPORTED_FILE_TITLE),
					dashboard.getConfiguration().get(
							PackageDetailsKeys.IMAGERY_NOT_SUPPORTED_FILE_ERROR));
			return;
		}

		// applyChanges receives only the change object, not the chosen path.
		section.applyChanges(applyModelChanges);

		// Only these two section types get an explicit UI refresh; any other section is left as it
		// is.
		if (section instanceof PackageImagerySection) {
			((PackageImagerySection) section).updateUI();
		} else if (section instanceof DeliveryGroupDetailsSection) {
			((DeliveryGroupDetailsSection) section).updateUI();
		}
	}

	public boolean isValidImageFile(String fileName) {

		// The extension is everything from the last dot, so "a.b.PNG" gives ".PNG", which matches
		// ".png"; a name with no dot returns false.
		int lpos = fileName.lastIndexOf('.');
		if (lpos == -1 | lpos == fileName.length()) {
			return false;
		}
		String extension = fileName.substring(lpos);

		for (String ext : extensions) {
			if (extension.equalsIgnoreCase(ext)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isEnabled() {
		return isEnabled;
	}
}
