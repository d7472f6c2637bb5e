/*
 * Supplies the parent policies section with everything the access-policy table needs: its
 * visualization, content provider and sort order, plus the add, remove, set-default, duplicate and
 * help actions. The constructor registers the section with the delivery data service and the
 * console root. From then on, any change touching an access policy or the system configuration
 * queues a table refresh on the display thread, followed by a recheck of which actions are
 * enabled. Whether a policy is the default is read from the system configuration's default
 * policies, and several actions use it to decide their label and enablement. The details section
 * passed to setPackLoadListener is told to update its JetBrains warning when pack versions of that
 * family arrive or leave.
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
import com.privavik.pulse.common.delivery.model.JetBrainsPackVersionUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.config.DefaultPolicies;
import com.privavik.pulse.common.delivery.model.config.SystemConfiguration;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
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
import java.util.SortedSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;

/**
 * Table section for access policies that also listens for inbound model changes; the remove,
 * duplicate and default actions it refreshes are fields held by the parent section.
 */
public class AccessPoliciesMasterSection extends PoliciesMasterSection implements
        IInboundModelObjectsListener {

    public AccessPoliciesMasterSection(Composite parent,
            IAdminDashboard dashboard) {
        super(parent, dashboard);
        // Both registrations happen after super has built the table, so the callbacks below can
        // already reach the viewer when they first fire.
        DeliveryDataService.getInstance().addInboundModelObjectsListener( this);
        AdminConsoleRoot.getRoot().addVersionedModelObjectListener(this);
    }

    @Override
    protected TransTableVisualization<?> getTableVisualization() {
        return new AccessPolicyVisualization(getDashboard());
    }

    @Override
    protected IStructuredContentProvider getTableContentProvider() {
        return new AccessPoliciesContentProvider();
    }

    @Override
    protected ViewerComparator getTableViewerComparator() {
        return new AccessPoliciesViewerComparator();
    }

    @Override
    protected ITransAction getAddAction() {
        return new AddAccessPolicyAction(getDashboard());
    }

    @Override
    protected ITransUpdatingSelectionAwareAction getRemoveAction(TransGroup group) {
        return new RemoveAccessPolicyAction(getDashboard(), group);
    }

    @Override
    protected ITransUpdatingSelectionAwareAction getDefaultAction(TransGroup group) {
        return new SetDefaultAccessPolicyAction(getDashboard(), group);
    }
    
    @Override
    protected ITransUpdatingSelectionAwareAction getDuplicateAction(TransGroup group) {
        return new DuplicateAccessPolicyAction(getDashboard(), group);
    }

    /**
     * Both incoming sets are scanned for AccessPolicy instances, and a refresh is queued if either
     * set holds at least one. This inbound path also reselects the first row after refreshing,
     * because the selected policy may be one that was just removed.
     */
    @Override
    public void receivedInboundModelChanges(Set<ModelObject> addedObjects,
            Set<ModelObject> removedObjects) {

        List<AccessPolicy> addedPolicies = new ArrayList<AccessPolicy>();
        List<AccessPolicy> removedPolicies = new ArrayList<AccessPolicy>();
        containsInterestingObject(addedObjects, removedPolicies);
        containsInterestingObject(removedObjects, addedPolicies);
        if (!addedPolicies.isEmpty() || !removedPolicies.isEmpty()) {
            // Getting the display of a disposed SWT widget throws, so once the page is closed
            // nothing is queued.
            if (!getPoliciesViewer().getTable().isDisposed()) {
                // asyncExec runs the refresh on the UI thread, where SWT widgets must be accessed,
                // whichever thread delivered the change.
                getPoliciesViewer().getTable().getDisplay().asyncExec(new Runnable() {
                    public void run() {
						getPoliciesViewer().refresh(true);
                        IStructuredSelection sel = (IStructuredSelection) getPoliciesViewer().getSelection();
                        // Refreshing can change which policy is the default or which packs use it,
                        // so all three selection-dependent actions are re-evaluated against the
                        // current selection.
                        removeAction.updateEnablement(sel);
                        duplicateAction.updateEnablement(sel);
                        setDefaultAction.updateEnablement(sel);
						selectFirst();
                    }
                });
            }
        }

        // This check runs whether or not any policy changed, and it dereferences the details
        // section, so setPackLoadListener must have been called before inbound changes with
        // JetBrains-family packs can arrive.
        if (containsJetbrainsPacks(addedObjects, removedObjects)) {
            accessPolicyDetailsSection.updateJetbrainsWarning();
        }

    }

    /**
     * Returns true at the first SoftwarePackVersion, added set first, that
     * JetBrainsPackVersionUtil puts in the JetBrains family. Objects of other types are ignored,
     * and two empty sets give false.
     */
    private boolean containsJetbrainsPacks( Set<ModelObject> addedObjects, Set<ModelObject> removedObjects)
    {
        for( ModelObject mo : addedObjects)
        {
            if( mo instanceof SoftwarePackVersion)
            {
                if(JetBrainsPackVersionUtil.isJetBrainsFamily((SoftwarePackVersion) mo))
                {
                    return true;
                }
            }
        }

        for( ModelObject mo : removedObjects)
        {
            if( mo instanceof SoftwarePackVersion)
            {
                if(JetBrainsPackVersionUtil.isJetBrainsFamily((SoftwarePackVersion) mo))
                {
                    return true;
                }
            }
        }

        return false;
    }
    /**
     * The loop stops at the first AccessPolicy or SystemConfiguration among the updated objects.
     * However many objects match, at most one refresh is queued per call. Unlike the inbound path,
     * this refresh keeps the current selection rather than jumping to the first row.
     */
    public void modelUpdated(VersionedModelObject model, ModelObject... objects) {
        for (ModelObject obj : objects) {
            if (obj instanceof AccessPolicy || obj instanceof SystemConfiguration ) {
                if (!getPoliciesViewer().getTable().isDisposed()) {
                    getPoliciesViewer().getTable().getDisplay().asyncExec(new Runnable() {
                        public void run() {
                            getPoliciesViewer().refresh(true);
                            IStructuredSelection sel = (IStructuredSelection) getPoliciesViewer().getSelection();
                            removeAction.updateEnablement(sel);
                            duplicateAction.updateEnablement(sel);
                            setDefaultAction.updateEnablement(sel);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * A newly added policy or configuration gets the same refresh as an update, which also keeps
     * the current selection.
     */
    @Override
    public void modelAdded(VersionedModelObject model) {
        if (model instanceof AccessPolicy || model instanceof SystemConfiguration) {
            if (!getPoliciesViewer().getTable().isDisposed()) {
                getPoliciesViewer().getTable().getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        getPoliciesViewer().refresh(true);
                        IStructuredSelection sel = (IStructuredSelection) getPoliciesViewer().getSelection();
                        removeAction.updateEnablement(sel);
                        duplicateAction.updateEnablement(sel);
                        setDefaultAction.updateEnablement(sel);
                    }
                });
            }
        }
    }

    /**
     * Commit and promotion events cause no refresh here.
     */
    @Override
    public void modelCommitted(VersionedModelObject model) {}

    @Override
    public void modelPromoted(VersionedModelObject model) {}

    /**
     * Inbound changes to a single policy or to the configuration refresh the table and then
     * reselect the first row, as the set-based inbound handler does.
     */
    @Override
    public void modelReceivedInboundChanges(VersionedModelObject model) {
        if (model instanceof AccessPolicy || model instanceof SystemConfiguration) {
            if (!getPoliciesViewer().getTable().isDisposed()) {
                getPoliciesViewer().getTable().getDisplay().asyncExec(new Runnable() {
                    public void run() {
						getPoliciesViewer().refresh(true);
                        IStructuredSelection sel = (IStructuredSelection) getPoliciesViewer().getSelection();
                        removeAction.updateEnablement(sel);
                        duplicateAction.updateEnablement(sel);
                        setDefaultAction.updateEnablement(sel);
						selectFirst();
                    }
                });
            }
        }
    }

    /**
     * Appends each AccessPolicy found in the set to the given list and skips every other object
     * type. The result is passed back through the list, not as a return value.
     */
    private void containsInterestingObject(Set<ModelObject> set, List<AccessPolicy> list) {
        for( ModelObject mo : set) {
            if (mo instanceof AccessPolicy) {
                list.add((AccessPolicy) mo);
            }
        }
    }

    /**
     * Compares the policy's id with the id stored as the access policy in the system
     * configuration's default policies. For example, a default id of "p1" and a policy id of "p1"
     * give true, and any other id gives false.
     */
    protected boolean isDefault(AccessPolicy policy) {
        DefaultPolicies dp = AdminConsoleRoot.getRoot().getSystemConfiguration().getDefaultPolicies();
        if (policy.getId().equals(dp.getAccessPolicy().getId())) {
            return true;
        }
        return false;
    }
    
    @Override
    protected ITransAction getHelpAction() {
        return new DeliveryHelpAction(getDashboard(),
                AdminHelpLink.access_access_policies);
    }

    /**
     * Stores the details section that receivedInboundModelChanges notifies about JetBrains pack
     * changes; until this is called the field is null.
     */
    public void setPackLoadListener( AccessPolicyDetailsSection accessPolicyDetailsSection)
    {
        this.accessPolicyDetailsSection = accessPolicyDetailsSection;
    }

    public class AddAccessPolicyAction extends AddPolicyAction {

        public AddAccessPolicyAction(IAdminDashboard dashboard) {
            super(dashboard);
        }

        /**
         * The dialog only returns OK once the validator accepts the title. The policy then gets a
         * generated ID, fresh installer flags and no OS restriction before it is created through
         * the data service. The table is refreshed and the new policy selected only if create did
         * not throw. On failure the error goes to DeliveryErrorService and the table is left as it
         * was.
         */
        public void run(int actionId, int parameter) {
            TransDialogBrandingProvider branding = new TransDialogBrandingProvider(
                    getDashboard().getBranding(), getDashboard());

            String title = getDashboard().getConfiguration().get(
                    AccessPoliciesKeys.ADD_POLICY_TITLE);
            String message = getDashboard().getConfiguration().get(
                    AccessPoliciesKeys.ADD_POLICY_MESSAGE);
            // The null initial value opens the dialog with an empty field, and the validator keeps
            // OK from accepting a blank or already used title.
            TransInputDialog dlg = new TransInputDialog(branding,
                    getControl().getShell(), title, message, null,
                    new NewAccessPolicyValidator());
            if (dlg.open() == Window.OK) {
                String policyTitle = dlg.getValue();
                AccessPolicy newPolicy = new AccessPolicy();
                newPolicy.setTitle(policyTitle);
                newPolicy.setId(GenerateID.generateAccessPolicyID());

                //flags
                FlagValue fv = new FlagValue();
                newPolicy.setOfflineInstaller(fv);
                // A second FlagValue is created rather than reusing the first, so the offline and
                // online flags do not share one object.
                fv = new FlagValue();
                newPolicy.setOnlineInstaller(fv);

                newPolicy.setRestrictOS( null);
                
                boolean success = false;
                try {
                    DeliveryDataService.getInstance().create( newPolicy);
                    success = true;
                } catch (Exception e) {
                    DeliveryErrorService.getDefault().handle(
                            4,
                            0,
                            "Could not create access policy [" + policyTitle + "]", e);
                }
                if (success) {
                    // Refreshing first puts the new policy among the viewer's items, so the
                    // selection that follows can find it.
                    getPoliciesViewer().refresh();
                    getPoliciesViewer().setSelection(new StructuredSelection(newPolicy));
                }
            }
        }

        @Override
        protected TextKey getActionTextKey() {
            return AccessPoliciesKeys.ADD_POLICY_LABEL;
        }
    }

    private class RemoveAccessPolicyAction extends RemovePolicyAction {
        public RemoveAccessPolicyAction(IAdminDashboard dashboard, TransGroup group) {
            super(dashboard, group);
        }

        /**
         * shouldEnable is checked again here because the selection can change between the
         * enablement update and the click. A confirmed removal only marks the policy deleted and
         * persists that state; the table is then refreshed and the first row selected.
         */
        public void run(int actionId, int parameter) {
            IStructuredSelection selection = (IStructuredSelection) getPoliciesViewer().getSelection();
            if (!selection.isEmpty()) {
                if (shouldEnable(selection)) {
                    AccessPolicy policy = (AccessPolicy) selection.getFirstElement();

                    TransDialogBrandingProvider branding = new TransDialogBrandingProvider(
                            getDashboard().getBranding(), getDashboard());
                    String title = getDashboard().getConfiguration().get(
                            AccessPoliciesKeys.REMOVE_POLICY_TITLE);
                    String message = getDashboard().getConfiguration().get(
                            AccessPoliciesKeys.REMOVE_POLICY_MESSAGE);
                    // MessageFormat puts the policy title into the configured confirmation text in
                    // place of its {0} placeholder.
                    message = MessageFormat.format(message, policy.getTitle());
                    boolean doMarkForRemoval = TransMessageDialog.openConfirm(branding,
                            getControl().getShell(), title, message);
                    if (doMarkForRemoval) {
                        policy.setDeleted(true);
                        policy.persist(policy);
                        getPoliciesViewer().refresh();
                        selectFirst();
                    }
                }
            }
        }

        /**
         * Picks a label that explains why removal is unavailable, and being the default is checked
         * before being used by packs. This label counts only ACTIVE packs, whereas shouldEnable
         * also counts packs pending deletion. A policy used only by such packs therefore shows the
         * plain remove label while staying disabled.
         */
        @Override
        protected TextKey getActionTextKey() {
            IStructuredSelection selection = (IStructuredSelection) getPoliciesViewer().getSelection();
            if( selection.getFirstElement() instanceof AccessPolicy)
            {
                AccessPolicy accessPolicy = (AccessPolicy) selection.getFirstElement();
                SortedSet packs = 
                        AdminConsoleRoot.getRoot().getPackagesUsingAccessPolicy(accessPolicy, AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE );
                if( isDefault( accessPolicy))
                {
                    return AccessPoliciesKeys.CANT_REMOVE_POLICY_IS_DEFAULT;
                }
                else if( ( packs != null) && !packs.isEmpty())
                {
                    return AccessPoliciesKeys.CANT_REMOVE_POLICY_LABEL;
                }
            }
            return AccessPoliciesKeys.REMOVE_POLICY_LABEL;
        }
        
        @Override
        protected boolean shouldEnable(IStructuredSelection selection) {
            // When the table holds a single row, removal is refused for that selected policy, so
            // the list never empties through this action.
            if( selection.getFirstElement() instanceof AccessPolicy && getPoliciesViewer().getTable().getItemCount() == 1)
            {
                return false;
            }

            if (selection.getFirstElement() instanceof AccessPolicy) {
                AccessPolicy policy = (AccessPolicy) selection.getFirstElement();
                SortedSet packs = 
                        AdminConsoleRoot.getRoot().getPackagesUsingAccessPolicy(policy, AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT );
                // With more than one row, a null pack set enables removal outright. An empty set
                // enables it only if the policy is not the default. For example, a non-default
                // policy used by no active or pending-delete pack in a three-row table gives true.
                if (packs == null || (packs.isEmpty()  && !isDefault (policy))) {
                    return true;
                }
            }
            return false;
        }
    }

    private class SetDefaultAccessPolicyAction extends SetDefaultPolicyAction {

        public SetDefaultAccessPolicyAction(IAdminDashboard dashboard, TransGroup group) {
            super(dashboard, group);
        }

        /**
         * The system configuration is locked for the change, and the finally block releases the
         * lock even when persist throws. The new default is stored as an IDValue holding the
         * policy's id, not as the policy object.
         */
        public void run(int actionId, int parameter) {
            IStructuredSelection selection = (IStructuredSelection) getPoliciesViewer().getSelection();
            if (!selection.isEmpty()) {
                if (shouldEnable(selection)) {
                    AccessPolicy policy = (AccessPolicy) selection.getFirstElement();

                    SystemConfiguration sysconfig = AdminConsoleRoot.getRoot().getSystemConfiguration();
                    sysconfig.lock();
                    try {
                        DefaultPolicies defaultPolicies = sysconfig.getDefaultPolicies();
                        IDValue value = new IDValue(policy.getId());
                        defaultPolicies.setAccessPolicy(value);
                        sysconfig.persist(defaultPolicies);
                    }
                    finally {
                        sysconfig.unlock();
                    }
                    // The refresh passes true twice so that rows are redrawn and the default
                    // marker moves from the old default to the new one.
                    getPoliciesViewer().refresh(true, true);
                }
            }
        }

        @Override
        protected TextKey getActionTextKey() {
            // A selected policy that is local-only or not yet promoted gets the "can't set" label.
            // A selection holding no access policy gets the normal label, which shouldEnable still
            // leaves disabled.
            IStructuredSelection selection = (IStructuredSelection) getPoliciesViewer().getSelection();
            if( selection.getFirstElement() instanceof AccessPolicy)
            {
                AccessPolicy policy = (AccessPolicy) selection.getFirstElement();
                if( ! ((IVersionedContentProvider)policy.getContentProvider()).isLocalOnly() && wasPromoted(policy))
                {
                    return AccessPoliciesKeys.SET_DEFAULT_POLICY_LABEL;
                }
                else
                {
                    return AccessPoliciesKeys.CANT_SET_DEFAULT_POLICY_LABEL;
                }
            }
            return AccessPoliciesKeys.SET_DEFAULT_POLICY_LABEL;
        }

        @Override
        protected boolean shouldEnable(IStructuredSelection selection) {
            if (selection.getFirstElement() instanceof AccessPolicy) {
                AccessPolicy policy = (AccessPolicy) selection.getFirstElement();
                // Enabled only for a policy that exists beyond the local system, has been
                // promoted, and is not already the default. The default check affects only
                // enablement, not the label.
                if( ! ((IVersionedContentProvider)policy.getContentProvider()).isLocalOnly() && wasPromoted(policy) && !isDefault(policy)) {
                    return true;
                }
            }
            return false;
        }
    }

    private class NewAccessPolicyValidator implements IInputValidator {
        /**
         * Follows the JFace IInputValidator contract: a returned string is shown as the error and
         * null means the value is accepted. Both checks use the trimmed value, so a title of only
         * spaces counts as empty. Uniqueness is checked against existing access policies, with
         * null as the second argument.
         */
        public String isValid(String value) {
            String trimmed = value.trim();
            if (trimmed.length() == 0) {
                return getDashboard().getConfiguration().get(
                        AccessPoliciesKeys.ERROR_POLICY_TITLE_REQUIRED);
            }
            if (!AdminConsoleRoot.getRoot().isAccessPolicyTitleUnique(
                    trimmed, null)) {
                return getDashboard().getConfiguration().get(
                        AccessPoliciesKeys.ERROR_POLICY_TITLE_NOT_UNIQUE);
            }
            return null;
        }
    }
    
    /**
     * Copies the selected policy under a new generated ID and a user-chosen title, including the
     * other files stored alongside the original on the local system.
     */
    public class DuplicateAccessPolicyAction extends DuplicatePolicyAction
    {
        /**
         * Kept so that run can use the group's shell as the parent of its dialogs.
         */
        private final TransGroup group;

        public DuplicateAccessPolicyAction(IAdminDashboard dashboard, TransGroup group)
        {
            super(dashboard, group);
            this.group = group;
        }
        
        /**
         * The title field starts with the original policy's title and goes through the same
         * validator as adding a policy. The copy is read from the original's stored
         * access-policy.xml rather than taken from the in-memory object, then renamed,
         * re-identified and created. Any exception from lookup, reading, creating or copying is
         * logged and shown in an error dialog. Files already written for the new policy before the
         * failure remain.
         */
        @Override
        public void run(int actionId, int parameter)
        {
            IStructuredSelection selection = (IStructuredSelection) getPoliciesViewer().getSelection();
            if (!selection.isEmpty())
            {
                if( selection.getFirstElement() instanceof AccessPolicy)
                {
                    AccessPolicy accessPolicy = (AccessPolicy) selection.getFirstElement();
                    TransInputDialog dlg = new TransInputDialog( new TransDialogBrandingProvider( getDashboard()), group.getShell(),
                        getDashboard().getConfiguration().get( AccessPoliciesKeys.DUPLICATE_INPUT_TITLE),
                        getDashboard().getConfiguration().get( AccessPoliciesKeys.DUPLICATE_INPUT_MESSAGE), 
                        accessPolicy.getTitle(),
                        new NewAccessPolicyValidator());
                    
                    if (dlg.open() == Window.OK)
                    {
                        try
                        {
                            String policyTitle = dlg.getValue();
                            
                            String newId = GenerateID.generateAccessPolicyID();
                            
                            IVersionedContent existingAccessPolicyFile = DataService.getInstance().getCurrentFileFromLocalSystem( accessPolicy.getRoot(), new Path( "access-policy.xml"));
                            // Dropping the last segment turns the path of the policy XML file into
                            // the folder that holds it; child file paths are made relative to that
                            // folder below.
                            IPath sourceRootPath = new Path( existingAccessPolicyFile.getPathOnLocalSystem().getPath()).removeLastSegments( 1);
                            
                            AccessPolicy newAccessPolicy;
                            {
                                InputStream is = null;
                                AccessPolicy originalAccessPolicy = null;
                                try
                                {
                                    originalAccessPolicy = DeliveryMarshaller.getInstance().unmarshalFromFile( AccessPolicy.class, existingAccessPolicyFile.getPathOnLocalSystem(), false);
                                }
                                finally
                                {
                                    if( is != null)
                                    {
                                        is.close();
                                    }
                                }
                                // The policy read from the file becomes the new policy, so the id
                                // and title set next replace the values read from the original
                                // file.
                                newAccessPolicy = originalAccessPolicy;
                            }

                            newAccessPolicy.setId( newId);
                            newAccessPolicy.setTitle( policyTitle);
                            
                            // Creating the policy first gives it a root, which the copy loop needs
                            // as the target for the remaining files.
                            DeliveryDataService.getInstance().create( newAccessPolicy);

                            // copy the remaining files of the original policy into the new one
                            IVersionedContentProvider provider = (IVersionedContentProvider) accessPolicy.getContentProvider();
                            String[] allPaths = provider.getAllChildPaths();
                            for( String path : allPaths)
                            {
                                // Version-control metadata files are not carried over to the
                                // duplicate.
                                if( path.endsWith( "vc.meta"))
                                {
                                    continue;
                                }
                                // Relativizing keeps any subfolder layout. For example, a source
                                // root of /r/p and a child path of /r/p/img/a.png give img/a.png
                                // under the new policy's root.
                                IPath containerAwarePath = new Path( path).makeRelativeTo( sourceRootPath);
                                if( path.endsWith( "access-policy.xml"))
                                {
                                    // The policy XML was already written by create with the new id
                                    // and title, so the original's copy is skipped.
                                    continue;
                                }
                                
                                InputStream is = null;
                                CancellableOutputStream os = null;
                                try
                                {
                                    is = new FileInputStream( path);
                                    // Each remaining file is streamed into the new policy's root
                                    // at the same relative path.
                                    os = DataService.getInstance().getOutputStreamToLocalFile( newAccessPolicy.getRoot(), containerAwarePath);
                                    
                                    StreamServices.copy( is, os);
                                }
                                finally
                                {
                                    // Both streams are closed in the finally block even when the
                                    // copy throws, the input before the output.
                                    if( is != null)
                                    {
                                        is.close();
                                    }
                                    if( os != null)
                                    {
                                        os.close();
                                    }
                                }
                            }
                        }
                        catch( Exception e)
                        {
                            // The original title and the exception message fill the first and
                            // second placeholders of the configured error message.
                            DeliveryLog.io().log( Level.SEVERE, "Unable to duplicate " + accessPolicy.getTitle(), e);
                            TransMessageDialog.openError( new TransDialogBrandingProvider( getDashboard()),
                                                          group.getShell(),
                                                          getDashboard().getConfiguration().get( AdminConsoleKeys.COMMON_DUPLICATE_ERROR_TITLE),
                                                          MessageFormat.format( getDashboard().getConfiguration().get( AdminConsoleKeys.COMMON_DUPLICATE_ERROR_MESSAGE), accessPolicy.getTitle(), e.getMessage()));
                            return;
                        }
                    }
                }
            }
        }
        
        @Override
        protected TextKey getActionTextKey()
        {
            return AccessPoliciesKeys.DUPLICATE_ACTION_TEXT;
        }
        
        @Override
        protected boolean shouldEnable( IStructuredSelection selection)
        {
            // Any selected access policy can be duplicated, including the default and one used by
            // packs.
            if( selection.getFirstElement() instanceof AccessPolicy)
            {
                return true;
            }
            return false;
        }
    }
    
    /**
     * Null until setPackLoadListener is called; only the inbound-change handler reads it.
     */
    private AccessPolicyDetailsSection accessPolicyDetailsSection;
}
