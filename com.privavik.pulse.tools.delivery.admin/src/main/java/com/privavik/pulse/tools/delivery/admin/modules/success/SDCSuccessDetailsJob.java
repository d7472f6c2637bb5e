/*
 * Runs in the background to get the stats archive, unzip its entries into one text, and open the
 * details dialog on the UI thread. The archive bytes are cached in the success context, so later
 * runs skip the download. The built text is kept in this job, so running the same instance again
 * skips both steps. An archive that cannot be read is removed from the cache, so the next run
 * downloads it again.
 */
package com.privavik.pulse.tools.delivery.admin.modules.success;

import com.privavik.pulse.client.trans.ui.TransHyperlink;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.tools.delivery.admin.contexts.ISDCSuccessContext;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class SDCSuccessDetailsJob extends Job {

	private final TransHyperlink label;
	private SDCSuccessDetailsDialog detailsDialog;
	private String content;
	private ISDCSuccessContext context;
	
	
	public SDCSuccessDetailsJob(TransHyperlink label, SDCSuccessDetailsDialog detailsDialog, ISDCSuccessContext context) {
		super("Success details job");
		this.label = label;
		this.detailsDialog = detailsDialog;
		this.context = context; 
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {

		// grab stats file description
		if (content == null) {
			try {
				buildContent(monitor);
			} catch (Exception e) {
				// Any download or extraction failure ends the job quietly with OK and no dialog;
				// buildContent has already logged the cause.
				return Status.OK_STATUS;
			}
		}

		// Checked after the possibly slow download, since the hyperlink may have been disposed
		// meanwhile and its display is needed to reach the UI thread.
		if (label == null || label.isDisposed()) // label is no longer there, abort
			return Status.OK_STATUS;

		// SWT widgets may be used only on their display thread, so filling and opening the dialog
		// goes through asyncExec.
		label.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				detailsDialog.setContent(content);
				detailsDialog.open();				
			}
		});
		return Status.OK_STATUS;
	}

	/**
	 * Composes content from the stats file, downloading it if not yet cached
	 * 
	 * @param monitor
	 */
	private void buildContent(IProgressMonitor monitor) throws Exception {

		byte[] statsFile = context.getStatsFile();
		// A fresh download is cached before it is parsed; if parsing then fails, the catch below
		// removes it again.
		if (statsFile == null) {			
			try {
				statsFile = SDCSuccessServices.downloadStats(monitor);
				context.setStatsFile(statsFile);
			} catch (Exception e) {
				DeliveryLog.io().log(Level.SEVERE, "Can not download stats from Delivery Hub", e);
				throw e;
			}
		}
		
		StringBuilder result = new StringBuilder();
		try {
			copyFileEntry(result, new ByteArrayInputStream(statsFile));
			content = result.toString();			
		} catch (Exception e) {
			DeliveryLog.io().log(Level.SEVERE, "Error while extracting stats file", e);
			// erase file
			context.setStatsFile(null);
			throw e;
		}		 
	}

	/**
	 * Appends each non-directory entry, decoded as UTF-8, to sdc in archive order with no
	 * separator, so entries "a" and "b" give "ab". Any IOException is rethrown wrapped, with the
	 * original as its cause, and the input is closed through the zip stream.
	 */
	public static void copyFileEntry(StringBuilder sdc, InputStream inputStream) throws IOException, FileNotFoundException {
		try {
			ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(inputStream));
			try {
				ZipEntry entry;
				while ((entry = zipStream.getNextEntry()) != null) {
					if (!entry.isDirectory()) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						OutputStream output = new BufferedOutputStream(baos);
						// Closing the buffered stream in finally flushes it, so baos holds every
						// byte of the entry before it is decoded.
						try {
							StreamServices.copy(zipStream, output);
						} finally {
							output.close();
						}
						String fileSection = new String(baos.toByteArray(), "UTF-8");						
						sdc.append(fileSection);
					}
				}
			} finally {
				zipStream.close();
			}
		} catch (IOException x) {
			IOException e = new IOException("Could not extract sdc success contents");
			e.initCause(x);
			throw e;
		}
	}
}
