/*
 * Loads the stats archive, turns its file entries into one text and opens the details dialog with
 * that text. Each job instance builds the content only once: statsFile caches the downloaded bytes
 * and content caches the decoded text, so scheduling the same job again reuses them. The dialog is
 * filled and opened through the hyperlink's display with asyncExec, because the job runs off the
 * UI thread.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.trans.ui.TransHyperlink;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.tools.delivery.admin.modules.success.SDCSuccessDetailsDialog;
import com.privavik.pulse.tools.delivery.admin.modules.success.SDCSuccessServices;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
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

    byte[] statsFile = null;

    public SDCSuccessDetailsJob(TransHyperlink label,
            SDCSuccessDetailsDialog detailsDialog) {
        super("Success details job");
        this.label = label;
        this.detailsDialog = detailsDialog;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        // When building fails, the job ends with OK status and the dialog is not opened. content
        // stays null, so the next schedule retries.
        if (content == null) {
            try {
                buildContent(monitor);
            } catch (Exception e) {
                return Status.OK_STATUS;
            }
        }

        // A null or disposed hyperlink skips the dialog entirely, since its display is needed to
        // post the UI work.
        if (label != null && !label.isDisposed()) {
            label.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    detailsDialog.setContent(content);
                    detailsDialog.open();
                }
            });
        }

        return Status.OK_STATUS;
    }

    private void buildContent(IProgressMonitor monitor) throws Exception {
        // A download failure is logged and rethrown. statsFile stays null, so a later run
        // downloads again.
        if (statsFile == null) {
            try {
                statsFile = SDCSuccessServices.downloadStats(monitor);
            } catch (Exception e) {
                DeliveryLog.io().log(Level.SEVERE,
                        "Can not download stats from Delivery Hub", e);
                throw e;
            }
        }
        // process file
        StringBuilder builder = new StringBuilder();

        try {
            copyFileEntry(builder, new ByteArrayInputStream(statsFile));
            content = builder.toString();
        } catch (Exception e) {
            DeliveryLog.io().log(Level.SEVERE,
                    "Error while extracting stats file", e);
            // Clearing the cached bytes after an extraction failure makes the next attempt
            // download a fresh archive instead of reusing bytes that could not be read.
            statsFile = null;
            throw e;
        }
    }

    /**
     * Appends every non-directory entry, decoded as UTF-8, in archive order with no separator; for
     * example, entries holding "a" and "b" give "ab". Any IOException is rethrown as one with a
     * fixed message and the original as its cause.
     */
    public static void copyFileEntry(StringBuilder builder,
            InputStream inputStream) throws IOException, FileNotFoundException {
        try {
            ZipInputStream in = new ZipInputStream(new BufferedInputStream(
                    inputStream));
            try {
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    if (entry.isDirectory()) {
                        continue;
                    }

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();

                    BufferedOutputStream out = new BufferedOutputStream(bos);
                    try {
                        StreamServices.copy(in, out);
                    } finally {
                        // Closing the buffered stream flushes its buffer into bos before
                        // toByteArray is read. Without it, the tail of the entry could be missing.
                        out.close();
                    }
                    String s = new String(bos.toByteArray(), "UTF-8");
                    builder.append(s);
                }
            } finally {
                // Closing the zip stream also closes the stream passed in.
                in.close();
            }
        } catch (IOException e) {
            IOException ex = new IOException(
                    "Could not extract sdc success contents");
            ex.initCause(e);
            throw ex;
        }
    }
}
