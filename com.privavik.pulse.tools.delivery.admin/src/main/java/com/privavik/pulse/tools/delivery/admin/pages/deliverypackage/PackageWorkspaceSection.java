/*
 * Builds the admin-console section that shows a delivery package's workspace tasks in a table and
 * lets the user add, remove, reorder, replace and export them. Adds come from a file dialog or a
 * file drop, and both paths go through addTask. addTask checks the file, computes its checksum,
 * inserts or replaces the task in the package's list, then copies the file's content into the
 * package's versioned storage under a workspace/ path. Edits that change the model are wrapped in
 * IApplyModelChanges objects and passed to applyChanges, which gets the changed model objects, or
 * null when nothing changed. The selection-aware actions keep their own enabled flags, and a
 * policy listener posts a reload to the display thread when the package's environmental policy
 * changes its tasks.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.NotCommitedException;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransSelectionAwareAction;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransSeparator;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.CancellableOutputStream;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.IVersionedModelObjectListener;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.JetBrainsPackVersionUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTask;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTaskType;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTasks;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.model.AddWorkspaceTaskItem;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChangesOnDrop;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.InheretedSettingsEnablementProvider;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse2.common.util.BinarySignatureService;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Section bound to one DeliveryPackage, the object returned by getModelObject. The fields below
 * are created in doCreateControls and then shared by the actions, appliers and listeners, so none
 * of them can be used before the controls exist.
 */
public class PackageWorkspaceSection extends
        ConsoleVersionedModelObjectSection<DeliveryPackage> {

    private TransTableViewer workspaceTasksViewer;
    private UpAction upAction;
    private DownAction downAction;
    private AddAction addAction;
    private RemoveAction removeAction;
    /**
     * Path chosen in the add dialog. AddAction writes it and ApplyAdd reads it in a later call, so
     * it carries state from the dialog to the apply step. It keeps its last value between runs.
     */
    private String fileSelected;
    /**
     * Shared encoder used by isASCIIOnly to reject file names with characters outside US-ASCII.
     */
    private CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();
    private TransGroup workspaceGroup;
    private ExportAction exportAction;
    private ReplaceAction replaceAction;

    
    /**
     * The dashboard supplies the branding, the configuration strings and the help links used
     * throughout. No widget exists until doCreateControls runs.
     */
    public PackageWorkspaceSection(IAdminDashboard dashboard) {
        super(dashboard);
        
    }

    @Override
    protected Control doCreateControls(Composite client) {
    	// The group is the root of the section. Its actions form the toolbar, and its dispose
    	// event later unhooks the model listeners.
    	workspaceGroup = new TransGroup("workspacegroup", getDashboard().getBranding(), client);
        workspaceGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        workspaceGroup.setLayout(GridLayoutUtil.toGroupLayout(new GridLayout()));
        workspaceGroup.setText(getDashboard().getConfiguration().get(
                PackageDetailsKeys.WORKSPACE_GROUP));
        
        // The actions are created before the viewer so they can be registered as selection
        // listeners below. The selection-aware ones start with a false enabled flag and stay
        // disabled until the first selection event.
        this.upAction = new UpAction();
        this.downAction = new DownAction();
        this.addAction = new AddAction();
        this.removeAction = new RemoveAction();
        this.exportAction = new ExportAction();
        this.replaceAction = new ReplaceAction();
        
        // The toolbar follows the order of these calls: move up, move down, add and remove, then
        // replace and export, then help, with separators between the groups.
        workspaceGroup.addAction(this.upAction);
        workspaceGroup.addAction(this.downAction);
        workspaceGroup.addAction(addAction);
        workspaceGroup.addAction(removeAction);
        workspaceGroup.addAction(new TransSeparator());
        workspaceGroup.addAction(this.replaceAction);
        workspaceGroup.addAction(this.exportAction);
        workspaceGroup.addAction(new TransSeparator());
        workspaceGroup.addAction(new DeliveryHelpAction(getDashboard(), 
                AdminHelpLink.package_configuration_workspace));

        
        TransLabel label =  new TransLabel(getDashboard().getBranding(),workspaceGroup);
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // A width hint of 100 gives the label a small preferred width. FILL with horizontal grab
        // still stretches it across the group.
        data.widthHint = 100;
		label.setLayoutData(data);
        label.setText(getDashboard().getConfiguration().get(
                PackageDetailsKeys.WORKSPACE_TASKS_MESSAGE));        
        
        // The visualization gets this section and builds the table viewer inside the group. The
        // content provider is created with a null argument here, and the viewer's input is only
        // set later, in modelChanged.
        workspaceTasksViewer = new WorkspaceTasksVisualization(getDashboard(), ImageSize.SIZE_32x32, this).createViewer(workspaceGroup);
        workspaceTasksViewer.getTable().setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, true));
		workspaceTasksViewer.setContentProvider(new WorkspaceTasksContentProvider(null));
		workspaceTasksViewer.setEnablementProvider(new InheretedSettingsEnablementProvider());
        
        // One listener is registered for both open and double-click events. Each handler only
        // reacts when the first selected element is the placeholder add row.
        AddTaskListener addListener = new AddTaskListener();
        workspaceTasksViewer.addOpenListener(addListener);
        workspaceTasksViewer.addDoubleClickListener(addListener);
        
        // Each selection-aware action recomputes its enabled flag on every selection change.
        // AddAction is not registered, since its isEnabled always returns true.
        this.workspaceTasksViewer.addSelectionChangedListener(downAction);
        this.workspaceTasksViewer.addSelectionChangedListener(removeAction);
        this.workspaceTasksViewer.addSelectionChangedListener(upAction);
        this.workspaceTasksViewer.addSelectionChangedListener(exportAction);
        this.workspaceTasksViewer.addSelectionChangedListener(replaceAction);

        
        // The table accepts dropped files for the default or copy operation. FileTransfer data
        // arrives as an array of file path strings.
        DropTarget dt = new DropTarget(workspaceTasksViewer.getTable(), DND.DROP_DEFAULT
                | DND.DROP_COPY);
        dt.setTransfer(new Transfer[] { FileTransfer.getInstance() });
        
        // ApplyAddWorkspaceChangeOnDrop reads the dropped names from the event given to it through
        // setEvent, so it must get the event before apply runs.
        addApplyingDropListener(dt, new ApplyAddWorkspaceChangeOnDrop());
        
        // One listener object is registered with both the console root and the data service. The
        // same instance is removed in the dispose handler, and declaring it final lets the
        // anonymous class reach it.
        final PoliciesListener listener = new PoliciesListener();
        AdminConsoleRoot.getRoot().addVersionedModelObjectListener(listener);
        DeliveryDataService.getInstance().addInboundModelObjectsListener(listener);
        // Removing the listeners on dispose stops them from posting reloads for a section whose
        // table is gone.
        workspaceGroup.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                AdminConsoleRoot.getRoot().removeVersionedModelObjectListener(listener);
                DeliveryDataService.getInstance().removeInboundModelObjectsListener(listener);
            }
        });
        
        
        return workspaceGroup;
    }

    /**
     * Reloads at most once per batch. The first object that is a package, a task list or a single
     * task triggers modelChanged and the loop stops. For example, updates [policy, task, tasks]
     * reload once, when the loop reaches the task.
     */
    @Override
    protected void modelUpdated(ModelObject... objects) {        
        for (ModelObject obj : objects) {
            if (hasInterestingChange(obj)) {
                modelChanged();                
                return;
            }                
        }
    }
    
    /**
     * Asks the delegation rules whether workspace tasks may be edited for this package and enables
     * or disables the section to match. It then lays the group out and resets the viewer input, so
     * the table is rebuilt from the current package.
     */
    @Override
    protected void modelChanged() {        
        setSectionEnablement(DelegationAccessControlUtil.isPackageSectionAllowed(
                getModelObject(), 
                DelegationAccessControlUtil.PackageDelegationSettings.WORKSPACE_TASKS));
        workspaceGroup.layout(true, true);
        workspaceTasksViewer.setInput(getModelObject());        	
	}
    
	/**
	 * Turns the toolbar actions and the child widgets on or off together, then lays the group out
	 * again so the new state shows.
	 */
	private void setSectionEnablement(boolean enablement) {
		workspaceGroup.setActionsEnabled(enablement);		
		workspaceGroup.setChildrenEnabled(enablement);
		workspaceGroup.layout(true, true);		
	}

	/**
	 * Only the package itself, its task list or a single task concern this section. Other objects,
	 * such as a policy, are ignored here and handled by PoliciesListener.
	 */
	private boolean hasInterestingChange(ModelObject obj) {
        if (obj instanceof DeliveryPackageWorkspaceTasks || 
        		obj instanceof DeliveryPackageWorkspaceTask ||
        		obj instanceof DeliveryPackage) {
        	return true;
        }
        return false;
    }

    /**
     * Dialogs are parented on the viewer's shell, so this works only after doCreateControls has
     * built the table.
     */
    private Shell getShell() {
        return workspaceTasksViewer.getControl().getShell();
    }

    /**
     * Adds or replaces the task for one file and copies its content into the package. It returns
     * the changed model objects, or null when the add is refused, declined or fails. The caller
     * owns the stream and closes it.
     */
    private ModelObject[] addTask(InputStream configurationInputStream, File file) {
        DeliveryPackage dp = getModelObject();
        DeliveryPackageWorkspaceTasks tasks = dp.getWorkspaceTasks();
        
        // A secondary package may not add a file whose name already appears among the tasks of its
        // active principal package, or of the environmental policy that principal references.
        if(dp.isSecondaryPackage()) {
        	DeliveryPackage principalPkg = AdminConsoleRoot.getRoot().
        		getPackageByID(dp.getPrincipalPackageId().getId(),
        				AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
        	// When no active principal is found, the conflict check is skipped and the add goes
        	// on.
        	if(principalPkg !=null ) {
        		DeliveryPackageWorkspaceTasks principalTasks = 
        			principalPkg.getWorkspaceTasks();
        		List<DeliveryPackageWorkspaceTask> mergedTasks =
        			new ArrayList<DeliveryPackageWorkspaceTask>();
        		if(principalTasks != null && 
        				principalTasks.getTasks() != null) {
        			mergedTasks.addAll(principalTasks.getTasks());
        		}
        		        		
        		// Looks up the principal's environmental policy in the console root by the ID held
        		// in the principal's policies.
        		EnvironmentalPolicy environmentalPolicy = 
        			AdminConsoleRoot.getRoot().
        				getEnvironmentalPolicy(
        						principalPkg.getPolicies().getEnvironmentalPolicy().getId());
        		
        		DeliveryPackageWorkspaceTasks environmentalTasks = environmentalPolicy.getWorkspaceTasks();
        		if(environmentalTasks != null && environmentalTasks.getTasks() !=null
        				&& !environmentalTasks.getTasks().isEmpty()) {
        			mergedTasks.addAll(environmentalTasks.getTasks());
        		}
        		
        		
        		// The match is on a trailing slash plus the file name. For example, a principal
        		// task workspace/setup.epf blocks adding any file named setup.epf, whatever folder
        		// it comes from.
        		for(DeliveryPackageWorkspaceTask dpwt : mergedTasks) {
        			if(dpwt.getPath().endsWith("/"+file.getName())) {
        				TransMessageDialog.openWarning(
                                new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard()), 
                                getShell(), 
                                "Workspace Task Conflict",
                                MessageFormat.format("The workspace task {0} already exist on the Principal package, you cannot add it again. ", file.getName()));
        				return null;
        			}
        		}
        		        		
        	}
        }
        
        
        // Missing containers are created here so that the first task can be added to a package
        // that has none yet.
        if (tasks == null) {
            tasks = new DeliveryPackageWorkspaceTasks();
            dp.setWorkspaceTasks(tasks);
        }
        
        if (tasks.getTasks() == null) {
            tasks.setTasks(new ArrayList<DeliveryPackageWorkspaceTask>());
        }
        DeliveryPackageWorkspaceTask task = new DeliveryPackageWorkspaceTask();
        // Tasks are stored under workspace/ plus the bare file name, the same path
        // copyConfigurationToLocalStorage writes to. Two files with the same name therefore map to
        // one task path.
        task.setPath("workspace/" + file.getName());
        
        
        // An unknown type only shows an information dialog and does not stop the add. Packages
        // accepted by the version utility's package check skip the dialog.
        if (task.getType() == DeliveryPackageWorkspaceTaskType.UNKNOWN && 
                !JetBrainsPackVersionUtil.isJetBrainsPackage(dp)) {
            
            TransMessageDialog.openInformation(
                    new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard()), 
                    getShell(), 
                    getDashboard().getConfiguration().get(
                            PackageDetailsKeys.WORKSPACE_FILE_UNRECOGNIZED_TITLE), 
                    MessageFormat.format(getDashboard().getConfiguration().get(
                            PackageDetailsKeys.WORKSPACE_FILE_UNRECOGNIZED_MESSAGE), 
                            file.getName()));
        } 
        
        // Class files are checked with a loader built on this class's class loader. A file that
        // fails the workspace task class check is refused.
        if (task.getType() == DeliveryPackageWorkspaceTaskType.CLASS) {
            ClassTaskLoader classTaskLoader = new ClassTaskLoader(getClass().getClassLoader());
            if (!classTaskLoader.isValidWorkspaceTaskClass(file)) {
                TransMessageDialog.openInformation(
                        new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard()), 
                        getShell(), 
                        "Invalid Workspace Task",
                        MessageFormat.format("The class file {0} that you are attempting to add is not a valid workspace task class file.  Valid workspace task class files need to implement com.google.eclipse.mechanic.Task.",
                        		file.getName()));
                return null;
            }
        }
        // The checksum is read from the file itself, not from the stream, and is stored on the
        // task before the duplicate check below.
        String checksum = null;
        try {
            checksum = BinarySignatureService.calculateBinarySignature(file);
        } catch (IOException e) {
            DeliveryLog.admin().log(Level.WARNING, "Unable to calculate workspace task checksum for " + file.getPath(), e);
            TransMessageDialog.openWarning(
                    new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard()), 
                    getShell(), 
                    getDashboard().getConfiguration().get(
                            PackageDetailsKeys.WORKSPACE_CANT_SAVE_TITLE), 
                    MessageFormat.format(getDashboard().getConfiguration().get(
                            PackageDetailsKeys.WORKSPACE_ERROR_CALCULATING_CHECKSUM), 
                        		file.getPath()));
            return null;
        }
        task.setChecksum(checksum);
        // This must come after setChecksum, because getTaskModifiedOn matches the server copy by
        // both path and checksum.
        task.setModifiedOn(getTaskModifiedOn(dp, task));
        
        // Finds an existing task with the same path. idx records its position so a replacement
        // keeps that place and a failed write can restore the old task there.
        DeliveryPackageWorkspaceTask overwrittenTask = null;
        int idx = -1;
        for (DeliveryPackageWorkspaceTask t : tasks.getTasks()) {
        	if(task.getPath().equals(t.getPath())) {
        		overwrittenTask = t;
        		idx = tasks.getTasks().indexOf(t);
        		break;
        	}
        }
        
        if(overwrittenTask != null) {
        	// An equal task means the same content is already present, so nothing changes.
        	// Otherwise the user confirms the replacement, and declining leaves the list
        	// untouched.
        	if(overwrittenTask.equals(task)) {
        		TransMessageDialog.openInformation(
                        new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard()), 
                        getShell(), 
                        getDashboard().getConfiguration().get(
                                PackageDetailsKeys.WORKSPACE_ALREADY_EXIST_TITLE), 
                        MessageFormat.format(getDashboard().getConfiguration().get(
                                PackageDetailsKeys.WORKSPACE_ALREADY_EXIST_MESSAGE), 
                                    file.getPath()));
        
        		return null;
        	} else if(TransMessageDialog.openConfirm(
        			new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard()),
        			getShell(), 
        			getDashboard().getConfiguration().get(PackageDetailsKeys.WORKSPACE_REPLACE_DIALOG_TITLE),
        			MessageFormat.format(getDashboard().getConfiguration().get(
        					PackageDetailsKeys.WORKSPACE_REPLACE_DIALOG_MESSAGE), 
        					file.getName()))) {
        		// set keeps the position. For example, replacing the task at index 2 of four
        		// leaves the new task at index 2.
        		tasks.getTasks().set(idx, task);
        	} else {
        		return null;
        	}
        } else {
            // A task with a new path is appended after all existing ones.
            tasks.getTasks().add(task);
        }

        
        // The model list is updated before the content is written. If the write fails, the new
        // task is taken out of the list again and a replaced task is put back.
        ModelObject[] changed = copyConfigurationToLocalStorage(configurationInputStream, file, tasks, task);
        // For example, with idx 1 the list [a, new, c] has already lost the new task and is [a,
        // c]. Re-inserting at 1 gives [a, old, c].
        if (changed == null && overwrittenTask != null) {
            tasks.getTasks().add(idx, overwrittenTask);
        }
        return changed;
    }

    /**
     * Retrieves the previous workspace task modified-on date if existing
     * @param dp The delivery package
     * @param task The added task
     * @return The modified date to use
     */
	private long getTaskModifiedOn(DeliveryPackage dp, DeliveryPackageWorkspaceTask task) {
		long modifiedOn = System.currentTimeMillis();
	    try {
	    	// NotCommitedException from this lookup is ignored and keeps the current time. Any
	    	// other failure is logged at INFO level and also keeps it.
	    	DeliveryPackage dpFromServer = (DeliveryPackage)DeliveryDataService.getInstance().getLatestFromServer(dp);
	    	if(dpFromServer.getWorkspaceTasks() != null && 
    	    			dpFromServer.getWorkspaceTasks().getTasks() !=null) {
    	    		for(DeliveryPackageWorkspaceTask taskFromServer : dpFromServer.getWorkspaceTasks().getTasks()) {
    	    			if(task.getPath().equals(taskFromServer.getPath()) && 
    	    					task.getChecksum().equals(taskFromServer.getChecksum())) {
    	    				modifiedOn = taskFromServer.getModifiedOn();
    	    				break;
    	    			}
    	    		}    	    		
    	    	}
	    } catch (NotCommitedException ex) {    	    			    	    			    	    	
	    } catch (Exception e) {
	    	DeliveryLog.io().log(Level.INFO, "Can not get previous task modified on", e);
	    }
		return modifiedOn;
	}

	/**
	 * Writes the stream to the package's versioned content at workspace/<name>, then refreshes the
	 * table. On success it returns the task and its list. On failure it removes the task from the
	 * list, logs a warning, tells the user and returns null.
	 */
	private ModelObject[] copyConfigurationToLocalStorage(
			InputStream configurationInputStream, 
			File file, 
			DeliveryPackageWorkspaceTasks tasks,
			DeliveryPackageWorkspaceTask task) {
		
        try {
            CancellableOutputStream out = null;
            String currentVersion = "";
         
            IVersionedContentProvider vcp = 
                (IVersionedContentProvider) getModelObject().getContentProvider();
            // The path matches the one addTask set on the task, so the stored content and the task
            // entry line up.
            out = vcp.getOutputStream("workspace/" + file.getName());
            
            
            // On a copy error the stream is cancelled and the error is rethrown to the outer
            // handler. close runs in every case.
            try {
                StreamServices.copy(configurationInputStream, out);
            } catch (IOException e) {
                out.cancel();
                throw e;
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Removing by object takes out exactly the task addTask inserted or set. addTask then
            // puts back any task it replaced.
            tasks.getTasks().remove(task);
            DeliveryLog.io().log(
                    Level.WARNING, "Unable to save off configuration file " + file.getPath(), 
                    e);
            TransMessageDialog.openWarning(
                new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard()), 
                getShell(), 
                getDashboard().getConfiguration().get(PackageDetailsKeys.WORKSPACE_CANT_SAVE_TITLE), 
                MessageFormat.format(getDashboard().getConfiguration().get(
                    PackageDetailsKeys.WORKSPACE_CANT_SAVE_MESSAGE), 
                    file.getPath()));
            return null;
        }
        
        // The selection is saved and set again after the refresh, so the row chosen before the add
        // stays chosen.
        ISelection selection = workspaceTasksViewer.getSelection();
        workspaceTasksViewer.refresh(true);
        if (selection != null) {
            workspaceTasksViewer.setSelection(selection);
        }
        
        // Both the new task and the list that holds it are reported as changed.
        return new ModelObject[] { task, tasks };
	}

    /**
     * Opens a file chooser. If a file was chosen, it stores the path in fileSelected and runs
     * ApplyAdd through applyChanges. The x and y arguments are not used.
     */
    public class AddAction implements ITransAction {

        public void run(int x, int y) {
            FileDialog fileDialog = new FileDialog(workspaceTasksViewer.getControl()
                    .getShell(), SWT.OPEN);
            
            // FileDialog.open returns null when the dialog is cancelled, and then nothing is
            // applied.
            fileSelected = fileDialog.open();

            if (fileSelected != null) {
                applyChanges(new ApplyAdd());
            }
        }

        public Image getImage() {
            return Activator.getImage(ImageSize.SIZE_16x16, getDashboard().getConfiguration()
                    .get(AdminConsoleKeys.COMMON_ADD_16));
        }

        public String getText() {
            return getDashboard().getConfiguration().get(
                    PackageDetailsKeys.WORKSPACE_ADD_ACTION_TOOL_TIP);
        }

        /**
         * Always enabled, because it does not depend on the selection.
         */
        public boolean isEnabled() {
            return true;
        }
    }
    
    /**
     * Starts the add flow when the placeholder add row is opened or double-clicked, and ignores
     * every other row. Both handlers read the viewer's selection directly and cast it to a
     * structured selection.
     */
    private class AddTaskListener implements IOpenListener, IDoubleClickListener  {

		public void doubleClick(DoubleClickEvent event) {
			if (((IStructuredSelection)workspaceTasksViewer.getSelection()).getFirstElement() instanceof AddWorkspaceTaskItem) {
				if(addAction!=null && addAction.isEnabled()) {
					// The coordinates are -1 because AddAction.run does not read them.
					addAction.run(-1, -1);
				}				
			}			
		}

		public void open(OpenEvent event) {
			if (((IStructuredSelection)workspaceTasksViewer.getSelection()).getFirstElement() instanceof AddWorkspaceTaskItem) {
				if(addAction!=null && addAction.isEnabled()) {
					addAction.run(-1, -1);
				}				
			}
		}
    	
    }

    /**
     * Validates the file chosen in the dialog, then opens it and hands the stream to addTask. The
     * checks run in order: the file has an extension, its name is ASCII only, and it can be
     * opened. The first check that fails logs a warning, shows a dialog and returns null.
     */
    private class ApplyAdd implements IApplyModelChanges<DeliveryPackage> {

        public ModelObject[] apply(DeliveryPackage dp) {
            File file = new File(fileSelected);
            
            // Path.getFileExtension returns null when the last segment has no extension, for
            // example for a file named README.
            if (new Path(file.getPath()).getFileExtension() == null) {
                DeliveryLog.io().log(Level.WARNING, "Workspace task file has no extension.\n\nInvalid: " + file.getPath());
                TransMessageDialog.openWarning(
                    new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard()), 
                    getShell(), 
                    getDashboard().getConfiguration().get(PackageDetailsKeys.WORKSPACE_CANT_SAVE_TITLE), 
                    MessageFormat.format(getDashboard().getConfiguration().get(
                        PackageDetailsKeys.WORKSPACE_ERROR_NO_FILE_EXTENSION), 
                        file.getPath()));
                return null;
            }
            
            // Only the file name is checked, not its folder. A file with an ASCII name inside a
            // folder with other characters passes.
            if (!isASCIIOnly(file)) {
                DeliveryLog.io().log(Level.WARNING, "Workspace task file name have invalid characters.\n\nInvalid: " + file.getPath());
                TransMessageDialog.openWarning(
                    new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard()), 
                    getShell(), 
                    getDashboard().getConfiguration().get(PackageDetailsKeys.WORKSPACE_CANT_SAVE_TITLE), 
                    MessageFormat.format(getDashboard().getConfiguration().get(
                        PackageDetailsKeys.WORKSPACE_ERROR_INVALID_FILE_NAME), 
                        file.getPath()));
                return null;
            }
            
            FileInputStream configurationInputStream = null;
            try {
                configurationInputStream = new FileInputStream(file);
              
            } catch (FileNotFoundException e) {
                DeliveryLog.io().log(Level.WARNING, "Unable to read the specified file", e);
                TransMessageDialog.openWarning(
                    new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard()), 
                    getShell(), 
                    getDashboard().getConfiguration().get(PackageDetailsKeys.WORKSPACE_CANT_SAVE_TITLE), 
                    MessageFormat.format(getDashboard().getConfiguration().get(
                        PackageDetailsKeys.WORKSPACE_CANT_SAVE_MESSAGE), 
                            file.getName()));
                return null;
            }
            
            // The stream is closed here whatever addTask returns or throws. A failure to close is
            // ignored.
            try {
                return addTask(configurationInputStream, file);
            } finally {
                try {
                    configurationInputStream.close();
                } catch (IOException e) {
                    // safe to ignore
                }
            }
        }
    }
    
	/**
	 * True when every character of the file's last name segment can be encoded as US-ASCII.
	 */
	private boolean isASCIIOnly(File f) {
	    return asciiEncoder.canEncode(f.getName());
	}
	
    /**
     * Adds every dropped file as a workspace task within one model change. All dropped names are
     * checked first, and any error cancels the whole drop before a task is added.
     */
    public class ApplyAddWorkspaceChangeOnDrop implements
            IApplyModelChangesOnDrop<DeliveryPackage> {

        /**
         * Set through setEvent before apply. apply reads the transfer type and the file names from
         * it.
         */
        private DropTargetEvent event;

        public ModelObject[] apply(DeliveryPackage dp) {
            // Permission is checked again through canApply. A refused drop returns null without
            // showing a dialog.
            if(!canApply(dp)){
            	return null;
            }
            
            boolean added = false;
            if (FileTransfer.getInstance().isSupportedType(
                    event.currentDataType)) {
                String errorMessage = "";
                List<File> files = new ArrayList<File>();
                List<InputStream> streams = new ArrayList<InputStream>();
                try {
                    // FileTransfer data is an array of file path strings.
                    String[] names = (String[]) event.data;
                    for (String name : names) {
                        File f = new File(name);
                        // Each failing check appends its own message. Once errorMessage is
                        // non-empty, later files are still checked but no longer opened.
                        if (!isASCIIOnly(f)) {
                            DeliveryLog.io().log(Level.WARNING, "Workspace task file name have invalid characters.\n\nInvalid: " + f.getPath());
                            errorMessage += MessageFormat.format(
                                    getDashboard().getConfiguration().get(PackageDetailsKeys.WORKSPACE_ERROR_INVALID_FILE_NAME), 
                                    f.getPath());
                        }                        
                        if (!f.exists()) {
                            DeliveryLog.io().log(Level.WARNING, "Workspace task does not appear to exist.\n\nInvalid: " + f.getPath());
                            errorMessage += MessageFormat.format(
                                getDashboard().getConfiguration().get(
                                    PackageDetailsKeys.WORKSPACE_ERROR_DONT_EXIST), 
                                    f.getPath());
                        }
                        
                        if (f.isDirectory()) {
                            DeliveryLog.io().log(
                                Level.WARNING, 
                                "Unable to save workspace because " + f.getPath() + " is a directory");
                            errorMessage += MessageFormat.format(
                                getDashboard().getConfiguration().get(
                                        PackageDetailsKeys.WORKSPACE_ERROR_IS_DIRECTORY),
                                            f.getPath());
                        }
                        // The file is added before its stream is opened. If the open fails, the
                        // error message ends the drop below, so the two lists are never used out
                        // of step.
                        if (errorMessage.length() == 0) {
                            files.add(f);
                            try {
                                streams.add(new FileInputStream(f));
                            } catch (FileNotFoundException fe) {
                                DeliveryLog.io().log(
                                    Level.WARNING, 
                                    "Unable to read "
                                            + f.getPath() + "", 
                                    fe);
                                errorMessage += MessageFormat.format(
                                        getDashboard().getConfiguration().get(
                                                PackageDetailsKeys.WORKSPACE_ERROR_DONT_EXIST),f.getPath());
                            }
                        }
                    }
                    
                    // All collected messages are wrapped in one saving message and shown once, and
                    // no task is added.
                    if (errorMessage.length() != 0) {
                        errorMessage = MessageFormat.format(getDashboard().getConfiguration().get(
                            PackageDetailsKeys.WORKSPACE_ERROR_SAVING_MESSAGE), 
                            errorMessage);
                        TransMessageDialog.openWarning(
                            new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard()), 
                            getShell(), 
                            getDashboard().getConfiguration().get(PackageDetailsKeys.WORKSPACE_CANT_SAVE_TITLE), 
                            errorMessage);
                        return null;
                    }
                    // Each file goes through addTask separately, so one can be added while another
                    // is refused or declined. The drop counts as a change if at least one file was
                    // added.
                    for (int i = 0; i<streams.size(); i++) {
                        boolean thisAdded = 
                            addTask(streams.get(i), files.get(i)) != null;
                        // Keeps added true once any file succeeds. For example, results false,
                        // true, false end with added true.
                        added = !added ? thisAdded : added;
                    }
                    if (added) {
                        // Only the package's task list is reported, even when several tasks were
                        // added.
                        return new ModelObject [] { getModelObject().getWorkspaceTasks() };
                    }
                } finally {
                    // Every opened stream is closed here, including on the early return, because
                    // addTask does not close them.
                    for (InputStream is : streams) {
                        try {
                            if (is != null) {       
                                is.close();
                            }
                        } catch (IOException e) {
                            // safe to ignore
                        }
                    }
                }
            }
            // Reached when the data is not a file transfer, or when no dropped file was added. A
            // drop whose files were all refused or declined also shows this warning.
            DeliveryLog.io().log(Level.WARNING, "One or more files dropped are not supported");
            TransMessageDialog.openWarning(
                new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard()), 
                getShell(), 
                getDashboard().getConfiguration().get(
                        PackageDetailsKeys.WORKSPACE_FILE_NOT_SUPPORTED_TITLE),
                getDashboard().getConfiguration().get(
                    PackageDetailsKeys.WORKSPACE_FILE_NOT_SUPPORTED_MESSAGE));
            return null;
        }

        public void setEvent(DropTargetEvent event) {
            this.event = event;
        }

        /**
         * System admins may always apply. For anyone else, a principal package is refused, and
         * other packages are allowed when they are not secondary or when delegation permits
         * workspace tasks. For example, a non-admin dropping on a secondary package without that
         * delegation gets false.
         */
        public boolean canApply(DeliveryPackage model) {
			if(AdminConsoleRoot.getRoot().isSystemAdmin()){
				return true;
			}
			if(AdminConsoleRoot.getRoot().isPrincipalPackage(model.getId())) {
				return false;
			} 
			else if(!model.isSecondaryPackage() || 
						DelegationAccessControlUtil.isPackageSectionAllowed(model, 
						DelegationAccessControlUtil.PackageDelegationSettings.WORKSPACE_TASKS)) {
				return true;
			} 
			return false;
		}
    }
    
    /**
     * Moves the selected task one step down. Removing at index i and inserting at i+1 turns [a, b,
     * c] with b selected into [a, c, b]. It relies on DownAction having checked that the task is
     * in the list and is not the last one.
     */
    private class ApplyDown implements IApplyModelChanges<DeliveryPackage> {

        public ModelObject[] apply(DeliveryPackage dp) {
            DeliveryPackageWorkspaceTask task = (DeliveryPackageWorkspaceTask) ((IStructuredSelection) workspaceTasksViewer.getSelection()).getFirstElement();
            List<DeliveryPackageWorkspaceTask> tasks = dp.getWorkspaceTasks().getTasks();
            int taskIndex = tasks.indexOf(task);
            // The instance held by the list is the one re-inserted, not the element taken from the
            // selection.
            task =tasks.get(taskIndex);
            tasks.remove(taskIndex);
            tasks.add(taskIndex+1, task);
            // Resetting the input rebuilds the table, and the moved task is selected again so
            // repeated clicks keep moving it.
            workspaceTasksViewer.setInput(getModelObject());
            workspaceTasksViewer.setSelection(new StructuredSelection(task));
            return new ModelObject [] { dp.getWorkspaceTasks() };
        }
    }
    
    /**
     * Enabled only when the selected row is one of the package's own tasks and is not the last of
     * them.
     */
    public class DownAction implements ITransSelectionAwareAction {

        boolean enabled;
        
        public DownAction () {
            
        }

        public void run(int x, int y) {
            applyChanges(new ApplyDown());
        }

        public Image getImage() {
            return Activator.getImage(ImageSize.SIZE_16x16, getDashboard().getConfiguration()
                    .get(PackageDetailsKeys.WORKSPACE_DOWN_ACTION_ICON));
        }

        public String getText() {
            return getDashboard().getConfiguration().get(
                    PackageDetailsKeys.WORKSPACE_DOWN_ACTION_TOOL_TIP);
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Recomputes the flag and redraws the group only when the flag changes, so the toolbar
         * shows the new state.
         */
        public void selectionChanged(SelectionChangedEvent event) {
            boolean oldEnablement = enabled;
            
            IStructuredSelection sel = (IStructuredSelection) event.getSelection();
            boolean newEnablement = false;
            if (sel.isEmpty()) {
                newEnablement = false;
            } else {
                newEnablement = checkEnablement(sel);
            }
            
            if (oldEnablement != newEnablement) {
                enabled = newEnablement;
                workspaceGroup.redraw();
            }
        }

    	/**
    	 * A table with a single row disables the move. Rows missing from the package's own list
    	 * give index -1 and are refused, as is the last task in that list.
    	 */
    	public boolean checkEnablement(IStructuredSelection sel) {
            if(workspaceTasksViewer.getTable().getItems().length == 1){
            	return false;
            }
            
            DeliveryPackageWorkspaceTask task = (DeliveryPackageWorkspaceTask) sel.getFirstElement();
            DeliveryPackageWorkspaceTasks ownTasks = getModelObject().getWorkspaceTasks();
            if (ownTasks == null || ownTasks.getTasks() == null) {
                return false;
            }
            List<DeliveryPackageWorkspaceTask> tasks = ownTasks.getTasks();
            int index = tasks.indexOf(task);
            if (index < 0 || index == tasks.size() - 1) {
            	return false;
            }
            
            return true;
    	}
}
    
    /**
     * Asks for confirmation, naming the file by its last path segment, then removes the task from
     * the list and deletes its local file under the package root. When the list becomes empty, the
     * package's task container is set to null and the package itself is reported as changed.
     * Otherwise only the list is reported.
     */
    private class ApplyRemove implements IApplyModelChanges<DeliveryPackage> {

        public ModelObject[] apply(DeliveryPackage dp) {
            DeliveryPackageWorkspaceTask task = (DeliveryPackageWorkspaceTask) ((IStructuredSelection) workspaceTasksViewer.getSelection()).getFirstElement();
        	
            if (!TransMessageDialog.openConfirm(
                    new TransDialogBrandingProvider(getDashboard()), 
                    getShell(), 
                    getDashboard().getConfiguration().get(PackageDetailsKeys.WORKSPACE_CONFIRM_REMOVE_TITLE), 
                    MessageFormat.format(getDashboard().getConfiguration().get(PackageDetailsKeys.WORKSPACE_CONFIRM_REMOVE_MESSAGE), new Path(task.getPath()).lastSegment()))) {
                return null;
            }
        	
            List<DeliveryPackageWorkspaceTask> tasks = dp.getWorkspaceTasks().getTasks();
            tasks.remove(task);
            // The local file is deleted right after the list change, before applyChanges receives
            // the result.
            DataService.getInstance().removeLocalFile(dp.getRoot(), new Path(task.getPath()));
            if (tasks.isEmpty()) {
            	dp.setWorkspaceTasks(null);
            }
            workspaceTasksViewer.setInput(getModelObject());
            if (!tasks.isEmpty()) {
                return new ModelObject [] { dp.getWorkspaceTasks() };
            } else {
                return new ModelObject [] { dp };
            }
        }
    }

    /**
     * Enabled from the selected element alone, without looking at the package's task list.
     */
    public class RemoveAction implements ITransSelectionAwareAction {

        boolean enabled;
        
        public RemoveAction () {
            
        }

        public void run(int x, int y) {
            applyChanges(new ApplyRemove());
        }

        public Image getImage() {
            return Activator.getImage(ImageSize.SIZE_16x16, 
                    getDashboard().getConfiguration().get(AdminConsoleKeys.COMMON_REMOVE_16));
        }

        public String getText() {
            return getDashboard().getConfiguration().get(
                    PackageDetailsKeys.WORKSPACE_REMOVE_ACTION_TOOL_TIP);
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Same flag-and-redraw pattern as the other actions. Only the test on the selected element
         * differs.
         */
        public void selectionChanged(SelectionChangedEvent event) {
            boolean oldEnablement = enabled;
            
            IStructuredSelection sel = (IStructuredSelection) event.getSelection();
            boolean newEnablement = false;
            if (sel.isEmpty()) {
                newEnablement = false;
            } else {
                // Only real task rows owned by the package can be removed. The placeholder add row
                // is excluded even though it passes the task type check, and so are policy tasks.
                newEnablement = sel.getFirstElement() instanceof DeliveryPackageWorkspaceTask && !(sel.getFirstElement() instanceof AddWorkspaceTaskItem)
                        && !((DeliveryPackageWorkspaceTask) sel.getFirstElement()).isFromPolicy();
            }
            
            if (oldEnablement != newEnablement) {
                enabled = newEnablement;
                workspaceGroup.redraw();
            }
        }
    }

    /**
     * Moves the selected task one step up by taking out the task just above it and re-inserting
     * that task at the selected task's old index. For example, with [a, b, c] and c selected at
     * index 2: removing b at 1 gives [a, c], and inserting b at 2 gives [a, c, b]. The code then
     * selects index 1, which now holds c.
     */
    private class ApplyUp implements IApplyModelChanges<DeliveryPackage> {

        public ModelObject[] apply(DeliveryPackage dp) {
            DeliveryPackageWorkspaceTask task = (DeliveryPackageWorkspaceTask) ((IStructuredSelection) workspaceTasksViewer.getSelection()).getFirstElement();

        	List<DeliveryPackageWorkspaceTask> tasks = dp.getWorkspaceTasks().getTasks();
            int taskIndex = tasks.indexOf(task);
            task =tasks.get(taskIndex-1);
            tasks.remove(taskIndex-1);
            tasks.add(taskIndex, task);
            workspaceTasksViewer.setInput(getModelObject());
            workspaceTasksViewer.setSelection(new StructuredSelection(tasks.get(taskIndex-1)));
            return new ModelObject [] { dp.getWorkspaceTasks() };
        }
    }
    
    /**
     * Lets WorkspaceTasksUtil replace the selected task's content. On success the task's package
     * decorator is reloaded, the table is refreshed and the whole package is reported as changed.
     * An empty selection or a false result from the utility returns null.
     */
    private class ApplyReplace implements IApplyModelChanges<DeliveryPackage> {

        public ModelObject[] apply(DeliveryPackage dp) {
        	IStructuredSelection ss = (IStructuredSelection) workspaceTasksViewer.getSelection();
        	if(ss.isEmpty()) return null;
            DeliveryPackageWorkspaceTask workspaceTask = (DeliveryPackageWorkspaceTask) ss.getFirstElement();

        	if(WorkspaceTasksUtil.replaceWorkspaceTask(dp.getRoot(), (IVersionedContentProvider)dp.getContentProvider(), 
        			dp.getWorkspaceTasks(), workspaceTask, 
        			getDashboard(), getShell())) {
        		workspaceTask.getDecorator(PackageTaskDecorator.class, dp).modelReloaded();
        		workspaceTasksViewer.refresh(true);
        		return new ModelObject [] { dp };
        	}
        	return null;
        }
    }
    
    /**
     * Enabled only for a package task that has at least one of the package's own tasks above it.
     */
    public class UpAction implements ITransSelectionAwareAction {

        boolean enabled;
        
        public UpAction () {
            
        }

        public void run(int x, int y) {
            applyChanges(new ApplyUp());
        }

        public Image getImage() {
            return Activator.getImage(ImageSize.SIZE_16x16, getDashboard().getConfiguration()
                    .get(PackageDetailsKeys.WORKSPACE_UP_ACTION_ICON));
        }

        public String getText() {
            return getDashboard().getConfiguration().get(
                    PackageDetailsKeys.WORKSPACE_UP_ACTION_TOOL_TIP);
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void selectionChanged(SelectionChangedEvent event) {
            boolean oldEnablement = enabled;
            
            IStructuredSelection sel = (IStructuredSelection) event.getSelection();
            boolean newEnablement = false;
            if (sel.isEmpty()) {
                newEnablement = false;
            } else {
                newEnablement = checkEnablement(sel);
            }
            
            if (oldEnablement != newEnablement) {
                enabled = newEnablement;
                workspaceGroup.redraw();
            }
        }

    	/**
    	 * index <= 0 covers both the first task and rows missing from the package's list, which
    	 * give -1.
    	 */
    	public boolean checkEnablement(IStructuredSelection sel) {
            if(workspaceTasksViewer.getTable().getItems().length == 1){
            	return false;
            }
            
            DeliveryPackageWorkspaceTask task = (DeliveryPackageWorkspaceTask) sel.getFirstElement();
            DeliveryPackageWorkspaceTasks ownTasks = getModelObject().getWorkspaceTasks();
            if (ownTasks == null || ownTasks.getTasks() == null) {
                return false;
            }
            int index = ownTasks.getTasks().indexOf(task);
            if (index <= 0) {
                return false;
            }

            return true;
    	}
	}
    
    /**
     * Enabled for any selected row whose type is not the add row and that does not come from a
     * policy.
     */
    public class ReplaceAction implements ITransSelectionAwareAction {

        boolean enabled;
        
        public ReplaceAction () {
        }

        public void run(int x, int y) {
            applyChanges(new ApplyReplace());
        }

        public Image getImage() {
            return Activator.getImage(
            								ImageSize.SIZE_16x16, 
            								getDashboard().getConfiguration().get(PackageDetailsKeys.WORKSPACE_REPLACE_ACTION_ICON));
        }

        public String getText() {
            return getDashboard().getConfiguration().get(PackageDetailsKeys.WORKSPACE_REPLACE_ACTION_TOOL_TIP);
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void selectionChanged(SelectionChangedEvent event) {
            boolean oldEnablement = enabled;
            
            IStructuredSelection sel = (IStructuredSelection) event.getSelection();
            boolean newEnablement = false;
            if (sel.isEmpty()) {
                newEnablement = false;
            } else {
            	newEnablement = checkEnablement(sel);
            }
            
            if (oldEnablement != newEnablement) {
                enabled = newEnablement;
                workspaceGroup.redraw();
            }        	
        }
        
		/**
		 * Unlike the up and down checks, this does not consult the package's list. It casts the
		 * first selected element to a workspace task.
		 */
		public boolean checkEnablement(IStructuredSelection sel) {
            DeliveryPackageWorkspaceTask task = (DeliveryPackageWorkspaceTask) sel.getFirstElement();
            return task.getType() != DeliveryPackageWorkspaceTaskType.ADD_TASK 
            						&& !task.isFromPolicy();
		}
}

	/**
	 * Exports the selected task through WorkspaceTasksUtil, reading from the package's versioned
	 * content. It runs directly rather than through applyChanges and reports no change.
	 */
	public class ExportAction implements ITransSelectionAwareAction {

        boolean enabled;
        
        public ExportAction () {
        }

        public void run(int x, int y) {
        	IStructuredSelection ss = (IStructuredSelection) workspaceTasksViewer.getSelection();
        	// Nothing is exported when no row is selected.
        	if(ss.isEmpty()) return;
            DeliveryPackageWorkspaceTask workspaceTask = (DeliveryPackageWorkspaceTask) ss.getFirstElement();
        
            WorkspaceTasksUtil.exportWorkspaceTask(workspaceTask, getShell(), 
            		(IVersionedContentProvider)getModelObject().getContentProvider(), getDashboard());
        }

        public Image getImage() {
            return Activator.getImage(
            								ImageSize.SIZE_16x16, 
            								getDashboard().getConfiguration().get(PackageDetailsKeys.WORKSPACE_EXPORT_ACTION_ICON));
        }

        public String getText() {
            return getDashboard().getConfiguration().get(PackageDetailsKeys.WORKSPACE_EXPORT_ACTION_TOOL_TIP);
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void selectionChanged(SelectionChangedEvent event) {
            boolean oldEnablement = enabled;
            
            IStructuredSelection sel = (IStructuredSelection) event.getSelection();
            boolean newEnablement = false;
            if (sel.isEmpty()) {
                newEnablement = false;
            } else {
            	newEnablement = checkEnablement(sel);
            }
            
            if (oldEnablement != newEnablement) {
                enabled = newEnablement;
                workspaceGroup.redraw();
            }        	
        }
        
		/**
		 * Same rule as the replace action: neither the add row nor policy tasks can be exported.
		 */
		public boolean checkEnablement(IStructuredSelection sel) {
            DeliveryPackageWorkspaceTask task = (DeliveryPackageWorkspaceTask) sel.getFirstElement();
            return task.getType() != DeliveryPackageWorkspaceTaskType.ADD_TASK 
							&& !task.isFromPolicy();
		}
	}
	
	/**
	 * Watches environmental policy events from the console root and from the data service. It
	 * reloads the section only when the changed policy is the one the current package references.
	 * Reloads are posted with asyncExec, so events from any thread end up running modelChanged on
	 * the display thread.
	 */
	private class PoliciesListener implements IVersionedModelObjectListener<VersionedModelObject>, IInboundModelObjectsListener {


		/**
		 * Added objects do not affect this section.
		 */
		public void modelAdded(VersionedModelObject model) {
		}

		/**
		 * Only updates to the environmental policy referenced by the current package matter. Any
		 * other versioned object returns at once.
		 */
		public void modelUpdated(VersionedModelObject model, ModelObject... updatedLeaves) {
			
			if(!(model instanceof EnvironmentalPolicy)) {
				return;
			}
			
			EnvironmentalPolicy updatedPolicy = 
				(EnvironmentalPolicy) model;
			// With no package bound there is nothing to reload. The ID comparison follows the
			// package's policies to its environmental policy.
			if(getModelObject()==null ||
					!updatedPolicy.getId().equals(getModelObject().
						getPolicies().
							getEnvironmentalPolicy().getId())) {
				return;
			}
			
			// Only a changed task or task list in that policy triggers a reload. At most one
			// reload is posted per event, even if several leaves qualify.
			for(ModelObject mo : updatedLeaves) {
				if(isInteresting(mo)) {
					// The disposed check keeps a late event from posting work against a table that
					// no longer exists.
					if(!workspaceTasksViewer.getControl().isDisposed()) {
						workspaceTasksViewer.getControl().getDisplay().asyncExec(new ModelChangedRunnable());
					}
					return;
				}
			}
		}


		private boolean isInteresting(ModelObject mo) {
			if(mo instanceof DeliveryPackageWorkspaceTask ||
					mo instanceof DeliveryPackageWorkspaceTasks) {
				return true;
			}
			return false;
		}

		public void modelCommitted(VersionedModelObject model) {
			//only care about payload downloaded
		}

		public void modelPromoted(VersionedModelObject model) {
			//only care about payload downloaded
		}

		/**
		 * Inbound changes for the package's own policy always reload, whatever they contain.
		 */
		public void modelReceivedInboundChanges(VersionedModelObject model) {
			
			if(!(model instanceof EnvironmentalPolicy)) {
				return;
			}
			
			EnvironmentalPolicy updatedPolicy = 
				(EnvironmentalPolicy) model;
			if(getModelObject()==null ||
					!updatedPolicy.getId().equals(getModelObject().
						getPolicies().
							getEnvironmentalPolicy().getId())) {
				return;
			}
			if(!workspaceTasksViewer.getControl().isDisposed()) {
				workspaceTasksViewer.getControl().getDisplay().asyncExec(new ModelChangedRunnable());
			}
		}


		/**
		 * The set-based inbound callback is not used here.
		 */
		public void receivedInboundModelChanges(Set<ModelObject> added,
				Set<ModelObject> removed) {
		}		
	}
	
	
	/**
	 * Runs modelChanged later on the display thread. PoliciesListener queues it there.
	 */
	private class ModelChangedRunnable implements Runnable {

		public void run() {
			modelChanged();			
		}		
	}
}
