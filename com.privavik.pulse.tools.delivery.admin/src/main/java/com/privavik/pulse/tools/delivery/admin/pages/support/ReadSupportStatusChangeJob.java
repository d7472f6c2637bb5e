/*
 * Marks one support bundle as read in two background steps with a UI-thread check between them.
 * The outer job gives up if any close, delete, comment or unread action is busy, then queues a
 * runnable on the table's display. The runnable goes on only if the bundle is still the first
 * selected row and is not checked, and then schedules a send job. The send job repeats the busy
 * checks, asks the section whether the bundle is still unread, and only then sends a status change
 * request for that single id. The four action references are held by the outer job and read by the
 * later steps through its getters.
 */
package com.privavik.pulse.tools.delivery.admin.pages.support;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.trans.ui.TransCheckboxTableViewer;
import com.privavik.pulse.client.trans.ui.TransTable;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliverySupportBundleMetadata;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliverySupportBundleStatus;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.support.SupportChangeStatusRequest;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;

public class ReadSupportStatusChangeJob extends Job {

    /**
     * The bundle this job was created for, compared with the current selection when the runnable
     * runs.
     */
    private DeliverySupportBundleMetadata support;
    private TransCheckboxTableViewer viewer;
    private CloseSupportStatusAction closeSupportAction;
    private DeleteSupportAction deleteSupportAction;
    private SupportAdminCommentAction commentAction;
    private SupportSection section;
    private UnreadSupportStatusAction unreadSupportAction;

    public ReadSupportStatusChangeJob(final DeliverySupportBundleMetadata support,
            CloseSupportStatusAction closeSupportAction, DeleteSupportAction deleteSupportAction,
            SupportAdminCommentAction commentAction, UnreadSupportStatusAction unreadSupportAction,
            TransCheckboxTableViewer viewer, SupportSection section) {
        super("Read support status change");
        this.support = support;
        this.closeSupportAction = closeSupportAction;
        this.deleteSupportAction = deleteSupportAction;
        this.commentAction = commentAction;
        this.unreadSupportAction = unreadSupportAction;
        this.viewer = viewer;
        this.section = section;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        if (support == null) {
            return Status.OK_STATUS;
        }
        // Any running close, delete, comment or unread action cancels the pass, so the read change
        // never overlaps one of those operations.
        if (closeSupportAction.isRunning() || deleteSupportAction.isRunning() || commentAction.isRunning()
                || unreadSupportAction.isRunning()) {
            return Status.OK_STATUS;
        }

        TransTable transTable = viewer.getTable();
        if (transTable == null) {
            return Status.OK_STATUS;
        }

        Display display = transTable.getDisplay();
        if ((display == null) || display.isDisposed()) {
            return Status.OK_STATUS;
        }
        // The selection and check states are read on the UI thread, so that work is queued with
        // asyncExec and this job ends without waiting for it.
        display.asyncExec(new ChangeReadStatusRunnable(viewer, support, this));
        return Status.OK_STATUS;
    }

    public SupportSection getSection() {
        return section;
    }

    public CloseSupportStatusAction getCloseSupportAction() {
        return closeSupportAction;
    }

    public DeleteSupportAction getDeleteSupportAction() {
        return deleteSupportAction;
    }

    public SupportAdminCommentAction getCommentAction() {
        return commentAction;
    }

    public UnreadSupportStatusAction getUnreadSupportAction() {
        return unreadSupportAction;
    }

    /**
     * Runs on the UI thread and decides from the current selection and check marks whether the
     * send job is scheduled.
     */
    private static final class ChangeReadStatusRunnable implements Runnable {

        private TransCheckboxTableViewer viewer;
        private DeliverySupportBundleMetadata support;
        private ReadSupportStatusChangeJob readSupportStatusChangeJob;

        public ChangeReadStatusRunnable(TransCheckboxTableViewer viewer, DeliverySupportBundleMetadata support,
                ReadSupportStatusChangeJob readSupportStatusChangeJob) {
            this.viewer = viewer;
            this.support = support;
            this.readSupportStatusChangeJob = readSupportStatusChangeJob;
        }

        public void run() {
            StructuredSelection sel = (StructuredSelection) viewer.getSelection();
            if (sel == null) {
                return;
            }
            // The cast assumes table rows are DeliverySupportBundleMetadata; an empty selection
            // yields null, which fails the equals test below.
            DeliverySupportBundleMetadata support = (DeliverySupportBundleMetadata) sel.getFirstElement();
            // If the user selected another bundle during the delay, the earlier one is left
            // unread.
            if (!this.support.equals(support)) {
                return;
            }
            Object[] checkedElements = viewer.getCheckedElements();
            if (checkedElements != null) {
                // A bundle that is checked is left unread; checked rows are matched by id rather
                // than by object equality.
                for (Object o : checkedElements) {
                    if (o instanceof DeliverySupportBundleMetadata) {
                        if (((DeliverySupportBundleMetadata) o).getId().equals(this.support.getId())) {
                            return;
                        }
                    }
                }

                // The send job is scheduled only inside the null check on the checked elements.
                new ReadSupportSendChangeJob(support, this.readSupportStatusChangeJob).schedule();
            }
        }
    }

    /**
     * Builds and sends the status request off the UI thread, reaching the shared actions and
     * section through the outer job.
     */
    private static class ReadSupportSendChangeJob extends Job {

        private DeliverySupportBundleMetadata support;
        private ReadSupportStatusChangeJob readSupportStatusChangeJob;

        public ReadSupportSendChangeJob(final DeliverySupportBundleMetadata support,
                ReadSupportStatusChangeJob readSupportStatusChangeJob) {
            super("read support send change");
            this.support = support;
            this.readSupportStatusChangeJob = readSupportStatusChangeJob;
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {

            try {
                if (readSupportStatusChangeJob.getCloseSupportAction().isRunning()
                        || readSupportStatusChangeJob.getDeleteSupportAction().isRunning()
                        || readSupportStatusChangeJob.getCommentAction().isRunning()
                        || readSupportStatusChangeJob.getUnreadSupportAction().isRunning()) {
                    return Status.OK_STATUS;
                }
                SupportChangeStatusRequest request = new SupportChangeStatusRequest();
                // The request names the OPEN status and holds a set with exactly one id, the
                // selected bundle's.
                request.setStatus(DeliverySupportBundleStatus.OPEN);
                Set<String> set = new HashSet<String>();
                set.add(support.getId());
                request.setSupportIds(set);
                // The same four busy checks run again after the request is built and before
                // anything is sent.
                if (readSupportStatusChangeJob.getCloseSupportAction().isRunning()
                        || readSupportStatusChangeJob.getDeleteSupportAction().isRunning()
                        || readSupportStatusChangeJob.getCommentAction().isRunning()
                        || readSupportStatusChangeJob.getUnreadSupportAction().isRunning()) {
                    return Status.OK_STATUS;
                }
                // The section is asked again so that a bundle whose status changed since it was
                // selected is not sent a second time.
                if (this.readSupportStatusChangeJob.getSection().isUnread(this.support)) {
                    DeliveryWebServiceClient.getInstance().invoke(request);
                }
            } catch (Exception e) {
                DeliveryLog.io().log(Level.SEVERE,
                        "Can not change status for support:  " + this.support.getId(), e); //$NON-NLS-1$
            }
            return Status.OK_STATUS;
        }
    }

}
