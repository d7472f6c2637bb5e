/*
 * Shows the delegation policies of the admin console in a table and supplies the table parts and
 * the add, duplicate, remove, set-default and help actions that the parent policies section wires
 * up. The section listens to inbound changes from the delivery data service and to versioned-model
 * events from the console root. When a change touches a delegation policy or the system
 * configuration, it schedules a refresh on the table's display thread and then recomputes the
 * enablement of the remove, duplicate and set-default actions. Whether a policy can be removed or
 * made the default depends on the default policies in the system configuration and on which
 * packages use the policy.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.IVersionedContent;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.metavc.model.GenerateID;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransUpdatingSelectionAwareAction;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransInputDialog;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransTableVisualization;
import com.privavik.pulse.common.delivery.model.CancellableOutputStream;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.config.DefaultPolicies;
import com.privavik.pulse.common.delivery.model.config.SystemConfiguration;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.policy.DelegationPolicy;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;

public class DelegationPoliciesMasterSection extends PoliciesMasterSection implements IInboundModelObjectsListener {
    
    /**
     * Registers this section with both change sources so the table follows edits made here and
     * elsewhere; the inherited parent constructor runs first, so the viewer the callbacks use is
     * built by the superclass.
     */
    public DelegationPoliciesMasterSection(Composite parent, IAdminDashboard dashboard) {
        super(parent, dashboard);

        DeliveryDataService.getInstance().addInboundModelObjectsListener(this);
        AdminConsoleRoot.getRoot().addVersionedModelObjectListener(this);
    }

    protected TransTableVisualization<?> getTableVisualization() {
        return new DelegationPolicyVisualization(getDashboard());
    }

    protected IStructuredContentProvider getTableContentProvider() {
        return new DelegationPoliciesContentProvider();
    }

    protected ViewerComparator getTableViewerComparator() {
        return new DelegationPoliciesViewerComparator();
    }

    protected ITransAction getAddAction() {
        return new AddDelegationPolicyAction(getDashboard());
    }

    protected ITransUpdatingSelectionAwareAction getRemoveAction(TransGroup group) {
        return new RemoveDelegationPolicyAction(getDashboard(), group);
    }

    protected ITransUpdatingSelectionAwareAction getDefaultAction(TransGroup group) {
        return new SetDefaultDelegationPolicyAction(getDashboard(), group);
    }

    @Override
	protected ITransUpdatingSelectionAwareAction getDuplicateAction(TransGroup group) {
		return new DuplicateDelegationPolicyAction(getDashboard(), group);
	}

    /**
     * Sorts DelegationPolicy instances from both sets into two lists, but only whether either list
     * is non-empty is checked, so a policy in either set triggers the same refresh; other model
     * objects are ignored.
     */
    public void receivedInboundModelChanges(Set<ModelObject> added, Set<ModelObject> deleted) {
        List<DelegationPolicy> addedRP = new ArrayList<DelegationPolicy>();
        List<DelegationPolicy> deletedRP = new ArrayList<DelegationPolicy>();
        
        containsInterestingObject(added, deletedRP);
        containsInterestingObject(deleted, addedRP);
 
        // The disposal check keeps a notification that arrives after the page has closed from
        // touching a dead widget; the work is posted with asyncExec because this callback may run
        // off the SWT UI thread.
        if ((!addedRP.isEmpty() || !deletedRP.isEmpty()) && !getPoliciesViewer().getTable().isDisposed()) {
            getPoliciesViewer().getTable().getDisplay().asyncExec(new Runnable() {
                public void run() {
                    // Refreshing first lets the selection and the action states reflect the new
                    // rows; selectFirst then moves the selection to the first entry, since the
                    // selected policy may have been removed.
                    getPoliciesViewer().refresh(true);
                    IStructuredSelection selection = (IStructuredSelection)getPoliciesViewer().getSelection();
                    removeAction.updateEnablement(selection);
                    duplicateAction.updateEnablement(selection);
                    setDefaultAction.updateEnablement(selection);
                    selectFirst();
                }
            });
        }
    }

    /**
     * Schedules at most one refresh per call: the loop stops at the first changed object that is a
     * delegation policy or the system configuration, because one refresh covers every row. Unlike
     * the inbound handlers, it does not call selectFirst, so the user's current selection is kept.
     */
    public void modelUpdated(VersionedModelObject vmo, ModelObject... changed) {
        for (ModelObject object : changed) {
            if (object instanceof DelegationPolicy || object instanceof SystemConfiguration) {
                // The system configuration also counts as a trigger because it holds the default
                // policy, which drives the remove and set-default labels and their enablement.
                if (!getPoliciesViewer().getTable().isDisposed()) {
                    getPoliciesViewer().getTable().getDisplay().asyncExec(new Runnable() {
                        public void run() {
                            getPoliciesViewer().refresh(true);
                            IStructuredSelection selection = (IStructuredSelection)getPoliciesViewer().getSelection();
                            removeAction.updateEnablement(selection);
                            duplicateAction.updateEnablement(selection);
                            setDefaultAction.updateEnablement(selection);
                        }
                    });
                }
                break;
            }
        }
    }

    public void modelCommitted(VersionedModelObject vmo) {
        // nothing to do        
    }

    /**
     * Reacts to inbound changes on a single versioned object with the same refresh as the
     * set-based callback, including resetting the selection to the first row.
     */
    public void modelReceivedInboundChanges(VersionedModelObject vmo) {
        if (vmo instanceof DelegationPolicy || vmo instanceof SystemConfiguration) {
            
            if (!getPoliciesViewer().getTable().isDisposed()) {

                getPoliciesViewer().getTable().getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        getPoliciesViewer().refresh(true);
                        IStructuredSelection selection = (IStructuredSelection)getPoliciesViewer().getSelection();
                        removeAction.updateEnablement(selection);
                        duplicateAction.updateEnablement(selection);
                        setDefaultAction.updateEnablement(selection);
                        selectFirst();
                    }
                });
            }
        }
    }

    /**
     * A newly added policy or configuration refreshes the table and the action states but leaves
     * the selection alone; AddDelegationPolicyAction selects the new policy itself.
     */
    public void modelAdded(VersionedModelObject vmo) {
        if (vmo instanceof DelegationPolicy || vmo instanceof SystemConfiguration) {
            if (!getPoliciesViewer().getTable().isDisposed()) {

                getPoliciesViewer().getTable().getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        getPoliciesViewer().refresh(true);
                        IStructuredSelection selection = (IStructuredSelection)getPoliciesViewer().getSelection();
                        removeAction.updateEnablement(selection);
                        duplicateAction.updateEnablement(selection);
                        setDefaultAction.updateEnablement(selection);
                    }
                });
            }
        }

    }
    
    public void modelPromoted(VersionedModelObject vmo) {
        // nothing to do
    }

    /**
     * Appends every DelegationPolicy in the set to results and skips all other types; results is
     * an output parameter, so the caller keeps its own list, and nothing is returned.
     */
    private void containsInterestingObject(Set<ModelObject> set, List<DelegationPolicy> results) {
        
        for (ModelObject object : set) {
            if (object instanceof DelegationPolicy) {
                results.add((DelegationPolicy)object);
            }
        }
    }

    /**
     * Compares by ID, not by object identity, because the default is stored as an ID reference in
     * the system configuration. If no default policies or no default delegation policy is
     * configured, it logs a warning and reports false for every policy; policy and its ID must be
     * non-null.
     */
    protected boolean isDefault(DelegationPolicy policy) {
        DefaultPolicies policies = AdminConsoleRoot.getRoot().getSystemConfiguration().getDefaultPolicies();
        if (policies != null && policies.getDelegationPolicy() != null) {
            return policy.getId().equals(policies.getDelegationPolicy().getId());
        }
        DeliveryLog.io().log(Level.WARNING, "Can not find default delegation policy");
        return false;
    }

    @Override
    protected ITransAction getHelpAction() {
        return new DeliveryHelpAction(getDashboard(), AdminHelpLink.configure_delegation_policy);
    }
    
    /**
     * Keeps its own reference to the group because it needs the group's shell as the parent for
     * both the input dialog and the error dialog.
     */
    public class DuplicateDelegationPolicyAction extends DuplicatePolicyAction {
        
    	private final TransGroup group;

        public DuplicateDelegationPolicyAction(IAdminDashboard dashboard, TransGroup group) {
            super(dashboard, group);
            this.group = group;
        }

        /**
         * Creates a copy of the first selected policy under a new ID and a user-chosen title, then
         * copies every other file of the source policy's content into the new policy's root.
         */
        public void run(int style, int options) {
            IStructuredSelection selection = (IStructuredSelection)getPoliciesViewer().getSelection();
            // Returns silently when nothing or something other than a policy is selected, since
            // the action can be triggered while the selection differs from when enablement was
            // last computed.
            if (selection.isEmpty() || !(selection.getFirstElement() instanceof DelegationPolicy))
            	return;
            
			DelegationPolicy source = (DelegationPolicy) selection.getFirstElement();
			// The input is prefilled with the source title and checked by the same validator as
			// the add action, so OK is accepted only for a non-blank title that the root reports
			// as unique.
			TransInputDialog dialog = new TransInputDialog(new TransDialogBrandingProvider(getDashboard()), group.getShell(), 
					getDashboard().getConfiguration().get(DelegationPoliciesKeys.DUPLICATE_INPUT_TITLE),
					getDashboard().getConfiguration().get(DelegationPoliciesKeys.DUPLICATE_INPUT_MESSAGE), 
					source.getTitle(), new NewDelegationPolicyValidator());
			if (dialog.open() == Window.OK) {
				try {
					String title = dialog.getValue();
					// generate an ID for the copy
					String newId = GenerateID.generateDelegationPolicyID();
					// read the policy definition from the local file system
					IVersionedContent file = DataService.getInstance().getCurrentFileFromLocalSystem(source.getRoot(), new Path("delegation-policy.xml"));
					// Strips the file name from the local path of delegation-policy.xml to get the
					// source policy folder; for example, a definition at
					// base/p1/delegation-policy.xml gives base/p1, against which every child path
					// is made relative.
					IPath rootLocation = new Path(file.getPathOnLocalSystem().getPath()).removeLastSegments(1);

					// Builds the copy from the stored definition file rather than from the
					// in-memory source object, then replaces its ID and title before create so it
					// is registered as a separate policy.
					DelegationPolicy dp = DeliveryMarshaller.getInstance().unmarshalFromFile(DelegationPolicy.class, file.getPathOnLocalSystem(), false);
					dp.setId(newId);
					dp.setTitle(title);
					DeliveryDataService.getInstance().create(dp);

					// Lists every child path of the source policy's content; each is treated as a
					// local file name and opened directly with FileInputStream.
					String[] allPackagePaths = ((IVersionedContentProvider)source.getContentProvider()).getAllChildPaths();
					for (String name : allPackagePaths) {
						// Entries ending in vc.meta are skipped and never copied into the new
						// policy.
						if (name.endsWith("vc.meta")) continue;
						IPath sourcePath = new Path(name);
						// Continuing the example, base/p1/images/logo.png becomes images/logo.png
						// and is written to that relative path under the new policy's root.
						IPath relativePath = sourcePath.makeRelativeTo(rootLocation);

						// skip the policy definition file as it has already been created
						if (name.endsWith("delegation-policy.xml")) continue;
						
						// Copy the file from its file path into the target Delegation Policy
						InputStream inputStream = null;
						CancellableOutputStream outputStream = null;
						// Each file gets its own streams, closed in the finally block even when
						// the copy throws; an exception from close still propagates to the outer
						// catch.
						try {
							inputStream = new FileInputStream(name);
							outputStream = DataService.getInstance().getOutputStreamToLocalFile(dp.getRoot(), relativePath);
							StreamServices.copy(inputStream, outputStream);
						} finally {
							// Clean up all input and output streams
							if (inputStream != null)
								inputStream.close();
							if (outputStream != null)
								outputStream.close();
						}
					}
				} catch (Exception e) {
					// Any failure, whether unmarshalling, create, opening or copying, ends the
					// whole duplicate: it is logged with the source title and shown in an error
					// dialog. Work already done is not undone, so a policy created before the
					// failure, and the files copied so far, remain.
					DeliveryLog.io().log(Level.SEVERE, "Unable to duplicate " + source.getTitle(), e);
					TransMessageDialog.openError(new TransDialogBrandingProvider(getDashboard()), 
							group.getShell(),
	                        getDashboard().getConfiguration().get(AdminConsoleKeys.COMMON_DUPLICATE_ERROR_TITLE), 
	                        MessageFormat.format(getDashboard().getConfiguration().get(AdminConsoleKeys.COMMON_DUPLICATE_ERROR_MESSAGE), 
	                        		source.getTitle(), e.getMessage()));
				}
			}
        }
        

        @Override
        protected TextKey getActionTextKey() {
            return DelegationPoliciesKeys.DUPLICATE_ACTION_TEXT;
        }

		/**
		 * Enabled whenever the first selected element is a delegation policy; unlike remove and
		 * set-default, being the default, being in use or being local-only does not block
		 * duplication.
		 */
		@Override
		protected boolean shouldEnable(IStructuredSelection selection) {
            if (selection.getFirstElement() instanceof DelegationPolicy)
			    return true;
            else
                return false;
		}
    }

    public class AddDelegationPolicyAction extends AddPolicyAction {

        public AddDelegationPolicyAction(IAdminDashboard dashboard) {
            super(dashboard);
        }
        
        /**
         * Asks for a title, builds a policy with a generated ID and a fresh FlagValue for each of
         * its eleven permission flags, and creates it through the delivery data service.
         */
        public void run(int style, int options) {

            TransDialogBrandingProvider brandingProvider = new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard());
            String title = getDashboard().getConfiguration().get(DelegationPoliciesKeys.ADD_POLICY_TITLE);
            String text = getDashboard().getConfiguration().get(DelegationPoliciesKeys.ADD_POLICY_MESSAGE);
            
            // No initial value is passed, so the field starts empty and the validator's
            // required-title error applies until the user types a name.
            TransInputDialog dialog = new TransInputDialog(brandingProvider, getControl().getShell(), title, text, null, new NewDelegationPolicyValidator());

            boolean success = false;
            if (dialog.open() == Window.OK) {

                String newTitle = dialog.getValue();

                // create new delegation policy 
                DelegationPolicy policy = new DelegationPolicy();
                policy.setTitle(newTitle);
                policy.setId(GenerateID.generateDelegationPolicyID());
                policy.setSoftware(new FlagValue());
                policy.setWorkspaceTasks(new FlagValue());
                policy.setBranding(new FlagValue());
                policy.setNotifications(new FlagValue());
                policy.setGroupAssignment(new FlagValue());
                policy.setRelinkSecondary(new FlagValue());
                policy.setManageSnapshots(new FlagValue());
                policy.setPromotePackages(new FlagValue());
                policy.setInstallPrimaryPackage(new FlagValue());
                policy.setPromoteSecondaryPackages(new FlagValue());
                policy.setControlAuthenticationLevel(new FlagValue());
                
                // A create failure is routed to the delivery error service with the attempted
                // title, and success stays false so the viewer is left untouched.
                try {
                    DeliveryDataService.getInstance().create(policy);
                    success = true;
                }
                catch (Exception e) {

                   DeliveryErrorService.getDefault().handle(
                       IStatus.ERROR,
                       0,
                       "Could not create delegation policy [" + newTitle + "]",
                       e);
                }
                // The refresh must run before setSelection so the new policy is already a row the
                // viewer can select.
                if (success) {                 
                    // update the viewer
                    getPoliciesViewer().refresh();
                    getPoliciesViewer().setSelection(new StructuredSelection(policy));
                }
            }
        }

        protected TextKey getActionTextKey() {
            return DelegationPoliciesKeys.ADD_POLICY_LABEL;
        }        
    }
    
    /**
     * Following the JFace IInputValidator contract, a null return means the text is valid and any
     * string is shown as the error. Leading and trailing spaces are trimmed before both checks, so
     * "  Sales " is checked as "Sales", and an all-space entry counts as empty.
     */
    private class NewDelegationPolicyValidator implements IInputValidator {

        public String isValid(String newText) {
            String value = newText.trim();
            
            if (value.length() == 0) {
                return getDashboard().getConfiguration().get(DelegationPoliciesKeys.ERROR_POLICY_TITLE_REQUIRED);
            }

            AdminConsoleRoot root = AdminConsoleRoot.getRoot();            
            // Passing null as the second argument asks the root about the title alone; the root's
            // own rules decide what counts as a clash.
            if (root.isDelegationPolicyTitleUnique(value, null) == false) {
                return getDashboard().getConfiguration().get(DelegationPoliciesKeys.ERROR_POLICY_TITLE_NOT_UNIQUE);
            }

            return null;
        }
    }

    private class RemoveDelegationPolicyAction extends RemovePolicyAction {

        public RemoveDelegationPolicyAction(IAdminDashboard dashboard, TransGroup group) {
            super(dashboard, group);
        }

        /**
         * Chooses the action label from the current viewer selection rather than a parameter. The
         * default check comes first, so a default policy that is also used by packages gets the
         * is-default label, and any non-policy selection gets the plain remove label.
         */
        protected TextKey getActionTextKey() {
            // see if the selected policy is in use.  If it is the  
            // default policy, or in use by any packages, then use 
            // the matching "cannot remove" label

            IStructuredSelection selection = (IStructuredSelection)getPoliciesViewer().getSelection();
            if (selection.getFirstElement() instanceof DelegationPolicy){
                DelegationPolicy policy = (DelegationPolicy)selection.getFirstElement();
                
                AdminConsoleRoot root = AdminConsoleRoot.getRoot();
                // The label counts only packages matched by the ACTIVE filter, while shouldEnable
                // also counts packages matched by ACTIVE_OR_DELETE_PENDING_COMMIT.
                Set<?> usingPackages = root.getPackagesUsingDelegationPolicy(policy,AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
                if (isDefault(policy)) {                    
                    return DelegationPoliciesKeys.CANT_REMOVE_POLICY_IS_DEFAULT;
                }
                if (usingPackages != null && !usingPackages.isEmpty()) {
                    return DelegationPoliciesKeys.CANT_REMOVE_POLICY_LABEL;
                }
                else {
                     return DelegationPoliciesKeys.REMOVE_POLICY_LABEL;
                }
            }
            else{
                return DelegationPoliciesKeys.REMOVE_POLICY_LABEL;
            }     
        }

        /**
         * The first check keeps the last remaining row from being removed: with one item in the
         * table the action is disabled whatever that policy is.
         */
        protected boolean shouldEnable(IStructuredSelection selection) {
            if (selection.getFirstElement() instanceof DelegationPolicy &&
                getPoliciesViewer().getTable().getItemCount() == 1) {                
                return false; 
            }
            
            else if (selection.getFirstElement() instanceof DelegationPolicy) {
                
                // enable only if no packages are configured to use it, and it is not the default policy
                DelegationPolicy policy = (DelegationPolicy)selection.getFirstElement();
                
                AdminConsoleRoot root = AdminConsoleRoot.getRoot();
                // Packages whose deletion is still pending commit count as users here, so a policy
                // stays blocked until that deletion is committed.
                Set<?> usingPackages = 
                    root.getPackagesUsingDelegationPolicy(policy,AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT);
                
                if (usingPackages != null && 
                    (!usingPackages.isEmpty() || 
                    isDefault(policy))) {

                    return false;    
                }

                else {
                    return true;
                }
                
            }
            else {
                return false;
            }
        }

        public void run(int style, int options) {

            IStructuredSelection selection = (IStructuredSelection)getPoliciesViewer().getSelection();
            // Re-runs shouldEnable against the selection at run time, so a policy that became the
            // default or came into use since the last enablement update is not removed.
            if (selection.isEmpty() == false && shouldEnable(selection)) {

                DelegationPolicy policy = (DelegationPolicy)selection.getFirstElement();
                    
                TransDialogBrandingProvider brandingProvider = 
                    new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard());
                    
                String title = getDashboard().getConfiguration().get(DelegationPoliciesKeys.REMOVE_POLICY_TITLE);
                String message = MessageFormat.format(getDashboard().getConfiguration().get(DelegationPoliciesKeys.REMOVE_POLICY_MESSAGE), policy.getTitle());
                
                boolean result = TransMessageDialog.openConfirm(brandingProvider, 
                                                               getControl().getShell(), 
                                                               title,
                                                               message);
                if (result) {

                    // mark the policy as deleted and persist it
                    policy.setDeleted(true);
                    // Removal is a soft delete: the policy is flagged deleted and persisted rather
                    // than dropped, and the refresh and selectFirst then move the selection off
                    // it.
                    policy.persist(policy);

                    getPoliciesViewer().refresh();
                    selectFirst();          
                }
            }
        }        
    }

    private class SetDefaultDelegationPolicyAction extends SetDefaultPolicyAction {

        public SetDefaultDelegationPolicyAction(IAdminDashboard dashboard, TransGroup group) {
            super(dashboard, group);
        }

        /**
         * Returns the cannot-set label for a selected policy that is local-only or was never
         * promoted; any other selection, including nothing selected, gets the normal set-default
         * label.
         */
        protected TextKey getActionTextKey() {
            // a policy that is local only or was never promoted
            // cannot be made the default
            IStructuredSelection selection = (IStructuredSelection)getPoliciesViewer().getSelection();
            if (selection.getFirstElement() instanceof DelegationPolicy){
                
                DelegationPolicy policy = (DelegationPolicy)selection.getFirstElement();                
                if (((IVersionedContentProvider)policy.getContentProvider()).isLocalOnly() || !wasPromoted(policy))
                	return DelegationPoliciesKeys.CANT_SET_DEFAULT_POLICY_LABEL;
                else
                    return DelegationPoliciesKeys.SET_DEFAULT_POLICY_LABEL;
            }
            else{
                return DelegationPoliciesKeys.SET_DEFAULT_POLICY_LABEL;
            }            
        }

        /**
         * Three conditions disable the action, checked in order: the policy exists only locally,
         * it was never promoted, or it is already the default. Only a promoted, non-local,
         * non-default policy enables it.
         */
        protected boolean shouldEnable(IStructuredSelection selection) {
            if (selection.getFirstElement() instanceof DelegationPolicy){
                
                DelegationPolicy policy = (DelegationPolicy)selection.getFirstElement();
                
                if (((IVersionedContentProvider)policy.getContentProvider()).isLocalOnly() == true ||
                	!wasPromoted(policy)) {
                    return false;
                }

                else if (isDefault(policy)) {
                    return false;
                }

                else {                    
                    return true;
                }
            }
            else {
                return false;
            }            
        }

        public void run(int style, int options) {
            IStructuredSelection selection = (IStructuredSelection)getPoliciesViewer().getSelection();
            // Enablement is checked again at run time, as in remove, because the selection or the
            // configuration may have changed since the button state was computed.
            if (selection.isEmpty() == false && shouldEnable(selection)) {

                // make selected policy the default
                DelegationPolicy policy = (DelegationPolicy)selection.getFirstElement();
                SystemConfiguration config = AdminConsoleRoot.getRoot().getSystemConfiguration();
                // The configuration is locked around the read, change and persist of the default
                // policies, and unlock sits in finally so the lock is released even if persist
                // throws.
                config.lock();
                DefaultPolicies policies;
                try {
                    policies = config.getDefaultPolicies();
                    // The default is stored as an IDValue wrapping the policy's ID, which is the
                    // form isDefault later compares against.
                    policies.setDelegationPolicy(new IDValue(policy.getId()));                    
                    config.persist(policies);
                }
                finally {
                    config.unlock();
                }
                // Refreshes with both flags set so every row is redrawn, since the default marker
                // moves from the old default row to the newly selected one.
                getPoliciesViewer().refresh(true, true);    
            }
        }                         
    }
}
