/*
 * Shows the details of one outgoing local change in an admin dashboard section and lets the user
 * commit or revert it. A listener added through setSelectionProvider passes the first selected
 * VersionedChange to setVersionedChange. That method clears the change's cached details and queues
 * refreshOnUIThread on the display thread, which enables the buttons, shows the table and updates
 * the title line. The section registers for outgoing-change events in its constructor, and
 * outgoingObjectUpdatedAgain triggers the same refresh when the displayed change is updated again.
 * Commit runs several checks before asking for a comment and scheduling a CommitJob. Revert asks
 * for confirmation, then runs a background Job that reports back through asyncExec.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing;

import com.privavik.pulse.client.common.widgets.ITransProgressMonitor;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransCompatibility;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.config.SystemConfiguration;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.ClientActionDiskRequirement;
import com.privavik.pulse.common.delivery.model.runtime.ClientActionDiskRequirementKind;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PendingErrors;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.RevertValidationTool;
import com.privavik.pulse.tools.delivery.admin.pages.system.ServerDiskSpaceService;

import java.io.FileNotFoundException;
import java.text.MessageFormat;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class OutgoingChangesDetailsSection extends AbstractOutgoingChangesSection {

    /**
     * Table of the detailed changes for the displayed change. Its input is what the commit handler
     * reads, while the revert handler reads the versionedChange field instead.
     */
    private TransTableViewer localChangesDetailsViewer;
    private Button commitButton;
    private Button revertButton;
    private TransLabel selectionLabel;

    /**
     * Change currently displayed; null means no selection. It is set by setVersionedChange and
     * read by refreshOnUIThread and the revert handler.
     */
    private VersionedChange versionedChange;
    /**
     * Holds the selected-object prompt and the bold title label; it stays hidden while no change
     * is set.
     */
    private TransComposite selectionComposite;

    /**
     * Registering with the root here is what makes outgoingObjectUpdatedAgain and the other
     * listener callbacks reach this section.
     */
    public OutgoingChangesDetailsSection(IAdminDashboard dashboard) {
        super(dashboard);
        AdminConsoleRoot.getRoot().addOutgoingChangesListener(this);
    }

    /**
     * Clearing the incoming change's cached changes before storing it makes the viewer recompute
     * the details on refresh. The refresh is posted with asyncExec instead of running here. A null
     * argument is accepted and leads to the table being hidden.
     */
    public void setVersionedChange(VersionedChange versionedChange) {
        if (versionedChange != null) versionedChange.clearChanges();
        this.versionedChange = versionedChange;
        
        asyncRefresh();
    }
    
    /**
     * Builds, top to bottom: the description label, a two-column equal-width row holding the
     * commit and revert buttons, the hidden selection line, and the details table. The group is
     * returned as the section's control.
     */
    @Override
    protected Control doCreateControls(Composite body) {
        TransGroup detailsGroup = new TransGroup("detailsgroup", getDashboard().getBranding(), body); //$NON-NLS-1$
        detailsGroup.setLayout(GridLayoutUtil.toGroupLayout(new GridLayout(1, false)));
        detailsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        detailsGroup.setText(getDashboard().getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_DETAILS_GROUP));
        // UnregisterChangesDisposeListener receives this section and is tied to the group's
        // disposal.
        detailsGroup.addDisposeListener(new UnregisterChangesDisposeListener(this));

        TransLabel descriptionLabel = new TransLabel(getDashboard().getBranding(), detailsGroup);
        descriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        descriptionLabel.setText(getDashboard().getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_REVIEW_MESSAGE));
        
        TransComposite buttonsComposite = new TransComposite("buttonscomp", getDashboard().getBranding(), detailsGroup); //$NON-NLS-1$
        // The button row takes its background from the details group, so it blends with the
        // group's branding.
        buttonsComposite.setBackgroundContributor(detailsGroup);
        buttonsComposite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
        buttonsComposite.setLayout(GridLayoutUtil.toNoMarginLayout(new GridLayout(2, true)));

        commitButton = new Button(buttonsComposite, SWT.PUSH);
        commitButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        commitButton.setText(getDashboard().getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_COMMIT));
        commitButton.addSelectionListener(new CommitChangesSelectionListener());
        // Both buttons start disabled; refreshOnUIThread enables them only when a change is set.
        commitButton.setEnabled(false);
        TransCompatibility.setupControl(commitButton);

        revertButton = new Button(buttonsComposite, SWT.PUSH);
        revertButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        revertButton.setText(getDashboard().getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_REVERT_BUTTON_TEXT));
        revertButton.addSelectionListener(new RevertChangesSelectionListener());
        revertButton.setEnabled(false);
        TransCompatibility.setupControl(revertButton);

        selectionComposite = new TransComposite("selectioncomp", getDashboard().getBranding(), detailsGroup); //$NON-NLS-1$
        GridData descLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // A 10-pixel indent above the selection line separates it from the button row.
        descLayoutData.verticalIndent = 10;
        selectionComposite.setLayoutData(descLayoutData);
        GridLayout subLayout = new GridLayout(2, false);
        subLayout.marginWidth = 0;
        subLayout.marginHeight = 0;
        // Zero margins and 1-pixel spacing keep the prompt and the bold title right next to each
        // other.
        subLayout.horizontalSpacing = 1;
        selectionComposite.setLayout(subLayout);
        // Stays hidden until refreshOnUIThread sees a non-null change.
        selectionComposite.setVisible(false);
        
        TransLabel subLabel = new TransLabel(getDashboard().getBranding(), selectionComposite);
        subLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        subLabel.setText(getDashboard().getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_SELECTED_OBJECT_MESSAGE));
        
        selectionLabel = new TransLabel(getDashboard().getBranding(), selectionComposite);
        selectionLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // The bold variant of the label's font comes from the dashboard toolkit's managed fonts
        // rather than being created here.
        selectionLabel.setFont(getDashboard().getToolkit().createManagedFont(selectionLabel, SWT.NORMAL, SWT.BOLD));

        // Gives the label the no-selection text so it is not empty before any change arrives.
        setSelectionLabel(null);
        
        // DetailedChangesVisualization builds the viewer with 32x32 images. The content provider
        // and comparator set below supply the rows and their order from the VersionedChange input.
        DetailedChangesVisualization changesGridFactory = new DetailedChangesVisualization(getDashboard(), ImageSize.SIZE_32x32);
        localChangesDetailsViewer = changesGridFactory.createViewer(detailsGroup);
        localChangesDetailsViewer.getTable().setBackgroundContributor(detailsGroup);
        localChangesDetailsViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        localChangesDetailsViewer.setContentProvider(new DetailedChangesContentProvider());
        localChangesDetailsViewer.setComparator(new DetailsComparator(getDashboard()));
        
        // The table is hidden until a change is selected, matching the disabled buttons.
        localChangesDetailsViewer.getTable().setVisible(false);
        
        return detailsGroup;
    }
    
    /**
     * A null change shows the configured no-selection title. Otherwise the decorated title gets a
     * trailing colon, so an object titled "Main" shows "Main:".
     */
    private void setSelectionLabel(VersionedChange change) {
        String labelText;
        if (change == null) {
            labelText = getDashboard().getConfiguration().get(OutgoingChangesKeys.DETAILS_NO_SELECTION_TITLE);
        } else { 
            labelText = getTitle(change) + ":"; //$NON-NLS-1$
        }
        selectionLabel.setText(labelText);
    }
    
    /**
     * The title comes from the TitledVisualizationDecorator of the change's model object. A null
     * change gives null, although setSelectionLabel only calls this for a non-null change.
     */
    private String getTitle(VersionedChange change) {
        if (change == null) return null;
        TitledVisualizationDecorator decorator = change.getModelObject().getDecorator(TitledVisualizationDecorator.class, getDashboard());
        return decorator.getTitle();
    }

    /**
     * Intentionally empty: this section reacts only to updates of the change it displays.
     */
    @Override
    public void outgoingObjectsListChanged(Set<VersionedModelObject> outgoingChanges) {
    }

    /**
     * Finds the VersionedChangeDecorator of the updated object, using a null context. Only when
     * its local change equals the displayed change are the cached changes cleared and a refresh
     * queued; updates of any other object are ignored.
     */
    @Override
    public void outgoingObjectUpdatedAgain(VersionedModelObject modelObject) {
        VersionedChangeDecorator decorator = modelObject.getDecorator(VersionedChangeDecorator.class, null);
        if (decorator.getLocalChange().equals(versionedChange)) {
            // the displayed change was updated again, so refresh the viewer
            decorator.clearChanges();
            asyncRefresh();
        }
    }

    /**
     * Intentionally empty; promotable objects do not affect the details view.
     */
    @Override
    public void promotableObjectsListChanged(Set<VersionedModelObject> promotableObjects) {
    }

    /**
     * Does nothing once the viewer control is disposed, so events that arrive after the section
     * closes are dropped. Otherwise it queues refreshOnUIThread with asyncExec and returns at
     * once, without waiting for the refresh.
     */
    private void asyncRefresh() {
        if (localChangesDetailsViewer.getControl().isDisposed()) return;
        localChangesDetailsViewer.getControl().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                refreshOnUIThread();
            }
        });
    }

    /**
     * Must run on the display thread. Both buttons and the selection line follow whether a change
     * is set. With no change, the table is hidden and its input cleared. If the change equals the
     * current input, only refresh is called and the existing input object is kept. A different
     * change is set as the new input, which rebuilds the rows.
     */
    protected void refreshOnUIThread() {
        commitButton.setEnabled(versionedChange != null);
        revertButton.setEnabled(versionedChange != null);
        selectionComposite.setVisible(versionedChange != null);
        
        if (versionedChange == null) {
            localChangesDetailsViewer.getTable().setVisible(false);
            localChangesDetailsViewer.setInput(versionedChange);
        } else { 
            localChangesDetailsViewer.getTable().setVisible(true);
            if (versionedChange.equals(localChangesDetailsViewer.getInput())) {
                localChangesDetailsViewer.refresh();
            } else
                localChangesDetailsViewer.setInput(versionedChange);
        }
        
        setSelectionLabel(versionedChange);
    }

    /**
     * Each call adds a new listener, so every selection from the provider flows into
     * setVersionedChange.
     */
    public void setSelectionProvider(ISelectionProvider provider) {
        provider.addSelectionChangedListener(new OutgoingChangesSelectionListener());
    }
    
    private final class OutgoingChangesSelectionListener implements ISelectionChangedListener {
        @Override
        public void selectionChanged(SelectionChangedEvent event) {
            setVersionedChange(getSelectedChange(event));
        }

        /**
         * Only the first selected element counts. An empty selection or a non-VersionedChange
         * element gives null, which clears the section. The cast assumes the provider supplies a
         * StructuredSelection.
         */
        private VersionedChange getSelectedChange(SelectionChangedEvent event) {
            IStructuredSelection selection = (StructuredSelection)event.getSelection();
            if (selection.isEmpty()) return null;
            
            Object selectedElement = selection.getFirstElement();
            if (selectedElement instanceof VersionedChange)
                return (VersionedChange)selectedElement;
            return null;
        }
    }
    
    /**
     * Commit passes through these gates in order: server connectivity, a non-null viewer input,
     * pending errors, free disk space, and ValidateCommit. Only then does it ask for a comment and
     * schedule the job.
     */
    private class CommitChangesSelectionListener extends SelectionAdapter {
        
        @Override
        public void widgetSelected(SelectionEvent e) {

            // The connectivity check comes first; if it fails, the handler stops before any other
            // dialog appears.
            if (!getDashboard().validateServerConnectivity(selectionComposite.getShell(), "Unable to Commit")) return;
            
            final IAdminDashboard dashboard = getDashboard();
            // Reads the viewer's input, so the change committed is the one the table currently
            // shows; when there is no input, nothing happens.
            VersionedChange change = (VersionedChange)localChangesDetailsViewer.getInput();
            if (change == null) return;
            
            String objectName = change.getModelObject().getDecorator(TitledVisualizationDecorator.class, dashboard).getTitle();

            TransDialogBrandingProvider brandingProvider = new TransDialogBrandingProvider(dashboard.getBranding(), dashboard);
            // Pending errors are checked only for objects that are not deleted. Any error opens
            // PendingErrorsDialog and aborts the commit; deleted objects skip straight to the disk
            // check.
            if (!change.getModelObject().isDeleted()) {
                PendingErrors errors = change.getModelObject().getDecorator(PendingErrors.class, change.getModelObject());
                if (errors.hasErrors()) {
                    PendingErrorsDialog.open(brandingProvider, commitButton.getShell(), "Cannot Commit", objectName, errors.getErrors());
                    return;
                }
            }
            
            ServerDiskSpaceService diskSpaceService = ServerDiskSpaceService.getInstance();
            // Asks the disk service for the COMMIT requirement. When free space is too low, a
            // warning is shown in both cases. A blocking requirement then aborts the commit, while
            // a non-blocking one lets it continue.
            ClientActionDiskRequirement diskRequirement = diskSpaceService.getFreeDiskRequirement(ClientActionDiskRequirementKind.COMMIT);
            if (!diskSpaceService.isEnoughFreeDisk(diskRequirement)) {
                String format;
                if (diskRequirement.isBlock()) {
                    format = "Your Delivery Hub has only {0} of hard drive space available.  To avoid data corruption, commits have been blocked. Please talk to your administrator to solve this issue.";
                } else {
                    format = "Your Delivery Hub has only {0} of hard drive space available. To avoid data corruption, we recommend that you free some disk space before continuing.";
                }
                // The service's formatted free space replaces {0} in whichever message was chosen.
                TransMessageDialog.openWarning(
                        new TransDialogBrandingProvider(dashboard), 
                        commitButton.getShell(), 
                        "Low Diskspace", 
                        MessageFormat.format(format, diskSpaceService.getFormatedFreeDiskSpace()));
                if (diskRequirement.isBlock()) {
                    return;
                }                
            }
            
            // ValidateCommit is the last check; a false result ends the commit with no further
            // dialog from here.
            if (!ValidateCommit.validate(change.getModelObject(), dashboard)) {
                return;
            }
            IConfigurationContext config = dashboard.getConfiguration();
            String dialogTitle = config.get(OutgoingChangesKeys.LOCAL_CHANGES_COMMIT_TITLE);
            String dialogLabel = config.get(OutgoingChangesKeys.LOCAL_CHANGES_ENTER_COMMENT_TEXT);
            // The comment dialog starts with a null initial value and requires non-blank text. It
            // runs in NO_BUILD and COMMIT modes for the change's model object.
            CommentWithHistoryInputDialog dialog = new CommentWithHistoryInputDialog(brandingProvider,
                    commitButton.getShell(),
                    dialogTitle,
                    dialogLabel,
                    null,
                    new CommitCommentValidator(),
                    change.getModelObject(),
                    dashboard,
                    CommentWithHistoryInputDialog.BuildInstallersMode.NO_BUILD,
                    CommentWithHistoryInputDialog.CommentDialogMode.COMMIT,
                    null);
            // Only OK schedules a CommitJob with the entered comment. The job runs in the
            // background, so this handler returns before the commit finishes.
            if (dialog.open() == InputDialog.OK) {
                CommitJob job = new CommitJob(change.getModelObject(), dialog.getValue(), dashboard);
                job.schedule();
            }
        }    

        /**
         * Text is trimmed first, so "   " counts as empty and returns the configured prompt
         * message. Returning null marks the text as valid, as IInputValidator requires.
         */
        private class CommitCommentValidator implements IInputValidator {
            @Override
            public String isValid(String newText) {
                if (newText.trim().length() == 0) {
                    IAdminDashboard dashboard = getDashboard();
                    return dashboard.getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_PROVIDE_COMMENT_MESSAGE);
                }
                return null;
            }
        }

    }
    
    /**
     * Confirmation dialog with "Revert" at index 0 as the default button and "Cancel" at index 1.
     */
    private static class CustomRevertConfirmDialog extends TransMessageDialog {

        public CustomRevertConfirmDialog(
                ITransDialogBrandingProvider brandingProvider, Shell parentShell,
                String dialogTitle, String dialogMessage, int dialogImageType,
                String[] dialogButtonLabels, int defaultIndex) {
            super(brandingProvider, parentShell, dialogTitle, dialogMessage,
                    dialogImageType, dialogButtonLabels, defaultIndex);
        }

        /**
         * Returns true only when the dialog returns 0, the Revert button; Cancel or any other
         * return code gives false.
         */
        public static boolean open(ITransDialogBrandingProvider brandingProvider, int dialogImageType, Shell parentShell, String dialogTitle, String dialogMessage, 
            int shellStyle) {
            CustomRevertConfirmDialog dialog = new CustomRevertConfirmDialog(brandingProvider, parentShell, dialogTitle, dialogMessage,
                    dialogImageType,
                    new String[] {"Revert","Cancel"},
                    0); //$NON-NLS-1$ //$NON-NLS-2$
            
            // only the sheet bit of the requested style is added to the default shell style
            shellStyle &= SWT.SHEET;
            // The revert handler passes SWT.NONE, which masks to 0, so the default shell style is
            // left unchanged there.
            dialog.setShellStyle(dialog.getShellStyle() | shellStyle);
            int code = dialog.open();
            if (code == 0) {
                return true;
            }
            return false;
        }

    }
    
    /**
     * Revert runs on the UI thread up to confirmation. Remote delivery packages get a reference
     * check and may get a different message. The removal or revert itself runs in a Job.
     */
    private class RevertChangesSelectionListener extends SelectionAdapter {
        public void widgetSelected(SelectionEvent e) {
            // Uses the versionedChange field; the button is enabled only while that field is
            // non-null.
            final VersionedModelObject object = versionedChange.getModelObject();
            final String title = getVersionedTitle(object);
            final TransDialogBrandingProvider branding = new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard());
            // An object counts as remote when its content provider is not local-only. Only remote
            // DeliveryPackage objects get the reference check and the principal message.
            final boolean isRemote = !((IVersionedContentProvider)object.getContentProvider()).isLocalOnly();
            final boolean isDeliveryPackage = isRemote && object instanceof DeliveryPackage;
            
            if (isDeliveryPackage) {
                // Fetches the server copy of the package at its local VC version and checks its
                // references. A non-null error string is shown and the revert is aborted.
                String localVersion = ((IVersionedContentProvider)object.getContentProvider()).getVCVersion();
                try {
                    DeliveryPackage localDP = (DeliveryPackage) DeliveryDataService.getInstance().getVersionedFromServer((DeliveryPackage)object, localVersion);
                    String dependencyError = RevertValidationTool.validateReferences(localDP);
                    if (dependencyError != null) {
                        TransMessageDialog.openError(branding,
                                revertButton.getShell(), 
                                "Unable to Revert Changes", 
                                "Unable to revert the local changes. " + dependencyError +  ".");
                        return;
                    }
                } catch (Exception exc) {
                    DeliveryLog.io().log(Level.WARNING, "Unable to retrieve version " + localVersion, exc);
                    TransMessageDialog.openError(branding, 
                            null, 
                            getDashboard().getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_REVERT_ERROR_TITLE), 
                            MessageFormat.format(getDashboard().getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_REVERT_ERROR_MESSAGE), title, exc.getMessage()));
                    return;
                }
                
            }
            
            // Starts from the configured confirmation text; for a package that has ever been
            // principal, it is replaced by the warning about principal status.
            String message = getDashboard().getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_CONFIRM_REVERT_MESSAGE);
            if (isDeliveryPackage) {
                DeliveryPackage dp = (DeliveryPackage) object;
                if (AdminConsoleRoot.getRoot().getPrincipalDeliveryPackages().hasBeenPrincipal(dp.getId())) {
                    //DP has been a principal DP
                    message = "Reverting this package will undo its local changes.\n\n" +
                            "However, the principal or standalone status and the associated delegation policy will not change. " +
                            "You will have to manage that status outside of the revert functionality.  Are you sure you want to revert?";
                }
            }
            
            // Opens with a null parent shell and SWT.NONE; anything but Revert ends the handler.
            if (!(CustomRevertConfirmDialog.open(branding,
                    MessageDialog.CONFIRM,
                    null,
                    getDashboard().getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_CONFIRM_REVERT_TITLE),  
                    message,
                    SWT.NONE))) {
                return;
            }
            
            // The monitor is created on the UI thread before the job starts, and the job's finally
            // block marks it done whatever the outcome.
            final ITransProgressMonitor progressMonitor = getDashboard().getProgressProvider().newProgressMonitor();
            progressMonitor.setOverallTitle(getDashboard().getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_REVERT_PROGRESS_TITLE));

            // The body runs off the UI thread, so every dialog it opens goes through
            // revertButton's display with asyncExec. It always returns OK_STATUS, so results reach
            // the user only through those dialogs.
            Job job = new Job("reverting changes") { //$NON-NLS-1$
                protected IStatus run(IProgressMonitor monitor) {
                    try {
                        // System configurations get two extra checks first. If the server copy is
                        // gone, or canRevert returns a message, the job reports it and stops
                        // without reverting.
                        if (object instanceof SystemConfiguration) {
                            SystemConfiguration config = (SystemConfiguration) object;
                            //Check whether system config is removed in server
                            if (checkIsNull(config, branding, title)) {
                                return Status.OK_STATUS;
                            }
                            
                            //Check whether the policy is removed in server
                            final String noDeletedPolicyCouple = DeliveryDataService.getInstance().canRevert(config);
                            // A non-null result from canRevert is formatted into the
                            // policy-deleted error text and shown; the revert is skipped.
                            if (noDeletedPolicyCouple != null) {
                                revertButton.getDisplay().asyncExec(new Runnable() {
                                    public void run() {
                                        String managedPolicyError = MessageFormat.format(getDashboard().getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_REVERT_POLICY_DELETED_ERROR), noDeletedPolicyCouple);
                                        TransMessageDialog.openInformation(branding, 
                                                null, 
                                                getDashboard().getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_REVERT_ERROR_TITLE), 
                                                MessageFormat.format(getDashboard().getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_REVERT_ERROR_MESSAGE), title, managedPolicyError));
                                    }
                                });
                                return Status.OK_STATUS;
                            }
                        }
                        // Objects that exist only locally are removed outright. Objects that also
                        // exist on the server have their pending errors cleared before the locally
                        // changed files are reverted.
                        if (((IVersionedContentProvider)object.getContentProvider()).isLocalOnly()) {
                            DeliveryDataService.getInstance().removeVersionedModel(object, progressMonitor);
                        } else {
                            PendingErrors errors = object.getDecorator(PendingErrors.class, object);
                            if (errors != null)
                                errors.clearErrors();
                            DeliveryDataService.getInstance().revertLocallyChangedFiles(object, progressMonitor);
                        }
                        // The success dialog is queued only when removal or revert returned
                        // without a DeliveryException.
                        revertButton.getDisplay().asyncExec(new Runnable() {
                            public void run() {
                                TransMessageDialog.openInformation(branding, 
                                        null, 
                                        getDashboard().getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_REVERT_SUCCESS_TITLE), 
                                        MessageFormat.format(getDashboard().getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_REVERT_SUCCESS_MESSAGE), title));
                            }
                        });
                    } catch (final DeliveryException e) {
                        // A DeliveryException, including one wrapped by checkIsNull, is shown with
                        // its message through the revert error format.
                        revertButton.getDisplay().asyncExec(new Runnable() {
                            public void run() {
                                TransMessageDialog.openError(branding, 
                                        null, 
                                        getDashboard().getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_REVERT_ERROR_TITLE), 
                                        MessageFormat.format(getDashboard().getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_REVERT_ERROR_MESSAGE), title, e.getMessage()));
                            }
                        });
                    } finally {
                        progressMonitor.done();
                    }
                    return Status.OK_STATUS;
                }
            };
            job.schedule();
        }

        /**
         * Same decorator lookup as getTitle, applied to the model object instead of the change.
         */
        private String getVersionedTitle(VersionedModelObject object) {
            return object.getDecorator(TitledVisualizationDecorator.class, getDashboard()).getTitle();
        }

        /**
         * Fetches the latest server copy. A FileNotFoundException is wrapped in a
         * DeliveryException so the job's catch reports it. When the data service's checkIsNull is
         * true, an information dialog with the system-config error is queued and true tells the
         * job to stop.
         */
        private boolean checkIsNull(final SystemConfiguration config,
                final TransDialogBrandingProvider branding, final String title)
                throws DeliveryException {
            
            SystemConfiguration localSysConfig = config;
            SystemConfiguration remoteSysConfig = null;
            try {
                remoteSysConfig = (SystemConfiguration)DeliveryDataService.getInstance().getLatestFromServer(localSysConfig);
            } catch (FileNotFoundException e) {
                throw new DeliveryException(e.getMessage(), e);
            }
            if (DeliveryDataService.getInstance().checkIsNull(localSysConfig, remoteSysConfig)) {
                
                revertButton.getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        TransMessageDialog.openInformation(branding, null, 
                                getDashboard().getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_REVERT_ERROR_TITLE), 
                                MessageFormat.format(getDashboard().getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_REVERT_ERROR_MESSAGE), title, getDashboard().getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_REVERT_SYSTEM_CONFIG_ERROR)));
                    }
                });
                return true;
            }
            return false;
        }
    }
    
}
