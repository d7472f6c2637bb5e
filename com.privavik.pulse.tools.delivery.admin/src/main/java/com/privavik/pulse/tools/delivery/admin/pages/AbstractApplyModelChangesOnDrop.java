/*
 * Turns an SWT drop event into model changes for an image. setEvent must store the event before
 * apply runs, because apply reads it with no null check. apply picks a branch by the event's
 * current data type and asks the subclass whether the dropped path or URL is an acceptable image.
 * It then opens that location as a stream and returns whatever processImageInput builds from it.
 * Each failure logs a warning, shows a branded dialog with the subclass's title and message texts,
 * and returns null.
 */
package com.privavik.pulse.tools.delivery.admin.pages;

import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChangesOnDrop;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.DropTargetCanvas;
import com.privavik.pulse2.common.http.CommunicationsServices;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;
import java.util.logging.Level;

import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.URLTransfer;

public abstract class AbstractApplyModelChangesOnDrop<E extends VersionedModelObject>
		implements IApplyModelChangesOnDrop<E> {

	protected final IAdminDashboard dashboard;
	protected final DropTargetCanvas target;
	/**
	 * Holds the most recent drop event; each setEvent call replaces it and apply reads it.
	 */
	private DropTargetEvent event;

	protected AbstractApplyModelChangesOnDrop(final IAdminDashboard dashboard,
			final DropTargetCanvas target) {
		this.dashboard = dashboard;
		this.target = target;
	}

	public abstract ModelObject[] processImageInput(InputStream dataStream,
			E object);

	public abstract boolean isValidImage(String uri);

	public abstract String getOpenFileWarningTitle();

	public abstract String getOpenFileWarningMessage();

	public abstract String getOpenFileWarningNotSupportedTitle();

	public abstract String getOpenFileWarningNotSupportedMessage();

	public abstract String getOpenFileWarningWebFileMessage();

	private IAdminDashboard getDashboard() {
		return dashboard;
	}

	@Override
	public ModelObject[] apply(final E modelObject) {
		// Stays empty until one of the two transfer branches reads the dropped location.
		String uri = "";
		FileTransfer fileTransfer = FileTransfer.getInstance();
		URLTransfer urlTransfer = URLTransfer.getInstance();
		if (fileTransfer.isSupportedType(event.currentDataType)) {
			// For file drops the data is an array of paths; only the first entry is used, so other
			// files dropped with it are ignored.
			String[] fileName = (String[]) event.data;
			uri = fileName[0];
			if (isValidImage(uri)) {
				File file = new File(uri);
				// A missing path or a directory cannot be streamed, so the drop is rejected before
				// any open is tried.
				if (!file.exists() | file.isDirectory()) {
					DeliveryLog.io().log(Level.WARNING,
							"Unable to read the specified file");
					TransMessageDialog
							.openWarning(new TransDialogBrandingProvider(
									getDashboard().getBranding(),
									getDashboard()), target.getShell(),
									getOpenFileWarningTitle(),
									getOpenFileWarningMessage());
					return null;
				}

				DataInputStream stream = null;
				try {
					stream = new DataInputStream(new FileInputStream(file));
				} catch (FileNotFoundException e) {
					DeliveryLog.io().log(Level.WARNING,
							"Unable to read the specified file", e);
					TransMessageDialog
							.openWarning(new TransDialogBrandingProvider(
									getDashboard().getBranding(),
									getDashboard()), target.getShell(),
									getOpenFileWarningTitle(),
									getOpenFileWarningMessage());
					return null;
				}
				// The open stream goes to the subclass, and its result array is returned
				// unchanged.
				return processImageInput(stream, modelObject);
			}

		} else if (urlTransfer.isSupportedType(event.currentDataType)) {
			uri = event.data.toString();
			if (isValidImage(uri)) {
				// Counts failed download attempts; the check in the catch block decides when to
				// stop.
				int failureCount = 0;
				// retry the download a few times before giving up
				while (true) {
					try {
						String url = uri;
						// The whole expression sits inside the try, so a malformed URI, a failed
						// download or an exception from processImageInput all lead to another
						// attempt.
						return processImageInput(CommunicationsServices.getContents(
								new URI(url), getDashboard()
										.getProgressProvider()
										.newProgressMonitor()), modelObject);
					} catch (Exception e) {
						// This is a post-increment check: failures seen at counts 0, 1 and 2
						// retry, and the fourth failure falls through, so there are four attempts
						// in total.
						if (failureCount++ < 3) {
							continue;
						}
						DeliveryLog.io().log(Level.WARNING,
								"Unable to read the specified file");
						// The web-specific text is appended to the usual open-file message.
						TransMessageDialog
								.openWarning(
										new TransDialogBrandingProvider(
												getDashboard().getBranding(),
												getDashboard()),
										target.getShell(),
										getOpenFileWarningTitle(),
										getOpenFileWarningMessage()
												+ getOpenFileWarningWebFileMessage());
						return null;
					}
				}
			}
		}

		// Reached when the data type is neither a file nor a URL, or when isValidImage rejects the
		// location.
		DeliveryLog.io().log(Level.WARNING,
				"Selected file not supported");
		TransMessageDialog.openWarning(new TransDialogBrandingProvider(
				getDashboard().getBranding(), getDashboard()), target
						.getShell(), getOpenFileWarningNotSupportedTitle(),
				getOpenFileWarningNotSupportedMessage());

		return null;
	}

	@Override
	public void setEvent(DropTargetEvent event) {
		this.event = event;
	}
}
