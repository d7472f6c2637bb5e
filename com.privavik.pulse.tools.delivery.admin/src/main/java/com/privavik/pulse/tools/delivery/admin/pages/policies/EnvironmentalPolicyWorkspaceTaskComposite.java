/*
 * Builds the workspace-task tab for one OS scope of an environmental policy: a header with add,
 * remove, replace, export and move actions above a table of the policy's workspace tasks, filtered
 * to that scope. Tasks arrive either from a file dialog or from files dropped on the table, and
 * both paths end in addTask. addTask builds the task, checks it, merges it into the policy's task
 * list and copies the file's bytes into the policy's versioned content. Model changes are wrapped
 * in IApplyModelChanges or IApplyModelChangesOnDrop objects and handed to the parent section, and
 * each apply returns the changed model objects, or null when nothing changed. createControls must
 * run before populate or any action, since it creates the viewer that they read.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.NotCommitedException;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransSelectionAwareAction;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransHeaderWithActions;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransSeparator;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.OSScope;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTask;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTaskType;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTasks;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChangesOnDrop;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.ClassTaskLoader;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsKeys;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageTaskDecorator;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.WorkspaceTasksContentProvider;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.WorkspaceTasksUtil;
import com.privavik.pulse2.common.util.BinarySignatureService;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;

/**
 * The tab holds no task list of its own; the actions edit the workspace tasks of the policy model
 * and then refresh or repopulate the viewer to show the result.
 */
public class EnvironmentalPolicyWorkspaceTaskComposite  implements EnvironmentalPolicyTabComposite {

    /**
     * Root control, null until createControls runs; getControl returns it, and most dialogs take
     * their shell from it.
     */
    private TransComposite composite;
    /**
     * Table of tasks, set in createControls; populate, the apply classes and the enablement checks
     * read it to find the selected task.
     */
    private TransTableViewer tasksViewer;
    
    private final IAdminDashboard dashboard;
    private final EnvironmentalPolicyDetailsSection parentSection;

    /**
     * One encoder instance is shared by every isASCIIOnly call on this tab.
     */
    private CharsetEncoder asciiEncoder = Charset.forName( "US-ASCII").newEncoder();

    /**
     * Decides which tasks the tab shows and where new tasks are stored: ALL means tasks with no
     * OS, and any other scope means tasks tagged with that scope's OS.
     */
    private OSScope scope;
    
    /**
     * Stores the collaborators only; no controls exist until createControls is called.
     */
    public EnvironmentalPolicyWorkspaceTaskComposite( OSScope scope, IAdminDashboard dashboard, EnvironmentalPolicyDetailsSection parentSection) {
        this.scope = scope;
	    this.dashboard = dashboard;
	    this.parentSection = parentSection;
    }
    
    /**
     * {@inheritDoc}
     */
    public OSScope getScope() {
        return scope;
    }

    /**
     * {@inheritDoc}
     */
    public void createControls( Composite parent, ITransBackgroundContributor backgroundContributor) {
        // The composite fills its parent and stacks the header above the table in a single-column
        // grid.
        this.composite = new TransComposite( "workspacecomp", dashboard.getBranding(), parent);
	    GridLayout gl = new GridLayout();
	    composite.setLayout( gl);
	    GridData gd = new GridData( GridData.FILL_BOTH);
	    composite.setLayoutData( gd);
	    composite.setBackgroundContributor( backgroundContributor);

	    TransHeaderWithActions tasksHeader = new TransHeaderWithActions( "propertiesheader", dashboard.getBranding(), composite, true);
	    tasksHeader.setText( "Configured workspace tasks:");
	    tasksHeader.setLayoutData( new GridData( SWT.FILL, SWT.FILL, false, false));
	    tasksHeader.setBackgroundContributor( backgroundContributor);
	    // The actions are created before the viewer because the selection-aware ones are
	    // registered as its selection listeners further down; AddTaskAction is always enabled and
	    // needs no listener.
	    tasksHeader.addAction( new AddTaskAction());
	    RemoveTaskAction removeAction = new RemoveTaskAction( tasksHeader);
	    tasksHeader.addAction( removeAction);

	    tasksHeader.addAction(new TransSeparator() );
	    ReplaceTaskAction  taskAction = new ReplaceTaskAction( tasksHeader);
	    tasksHeader.addAction( taskAction );
	    
	    ExportTaskAction exportTaskAction = new ExportTaskAction( tasksHeader );
	    tasksHeader.addAction( exportTaskAction);
	    
	    tasksHeader.addAction(new TransSeparator() );
	    
	    MoveTaskUpAction upAction = new MoveTaskUpAction( this, tasksHeader);
	    tasksHeader.addAction( upAction );
	    
	    MoveTaskDownAction downAction = new MoveTaskDownAction( this, tasksHeader);
	    tasksHeader.addAction( downAction );
	    
	    // Columns, labels and style bits of the table come from TasksVisualization.
	    this.tasksViewer = new TasksVisualization( dashboard.getBranding()).createViewer( composite);
	    GridData tgd = new GridData( GridData.FILL_BOTH);
	    // A height hint of 100 pixels gives the table a starting height, while FILL_BOTH lets it
	    // grow with the tab.
	    tgd.heightHint = 100;
	    tasksViewer.getTable().setLayoutData( tgd);
	    tasksViewer.getTable().setBackgroundContributor( backgroundContributor);
	    // The content provider and the filter both take this tab's scope; the filter hides tasks
	    // from other scopes and any element that is not a workspace task.
	    tasksViewer.setContentProvider( new WorkspaceTasksContentProvider( getScope() ));
	    tasksViewer.addFilter( new TaskScopeFilter( getScope()) );
	    // Each selection-aware action recomputes its enabled flag on every selection change, so
	    // the header buttons follow the table selection.
	    tasksViewer.addSelectionChangedListener( removeAction);
	    tasksViewer.addSelectionChangedListener( upAction);
	    tasksViewer.addSelectionChangedListener( downAction);
	    tasksViewer.addSelectionChangedListener( exportTaskAction);
	    tasksViewer.addSelectionChangedListener( taskAction);
	    
	    // Only file transfers are accepted, and only as copy or default drops.
	    DropTarget dpropsTarget = new DropTarget( tasksViewer.getTable(), DND.DROP_COPY | DND.DROP_DEFAULT);
	    dpropsTarget.setTransfer( new Transfer[] { FileTransfer.getInstance() });
	    // The parent section routes drops through ApplyAddWorkspaceChangeOnDrop, which reads the
	    // dropped paths from the event it is given.
	    parentSection.addApplyingDropListener( dpropsTarget, new ApplyAddWorkspaceChangeOnDrop());
	}

    /**
     * Validate entire string is ASCII
     * @param file file to check.
     * @return <code>true</code> if name of the file is ASCII.
     */
    private boolean isASCIIOnly( File file ) {
	    // Only the file name is tested, not its directory path; for example, a name with an
	    // accented letter fails, while an ASCII name inside a folder with non-ASCII characters
	    // passes.
	    return asciiEncoder.canEncode( file.getName());
	}
	
    /**
     * {@inheritDoc}
     */
    public void populate() {
	    // Sets the whole policy as input; the content provider and TaskScopeFilter reduce it to
	    // this scope's tasks. The remove and move operations also call this to rebuild the rows
	    // after they change the list.
	    tasksViewer.setInput( parentSection.getModelObject());
	}

    /**
     * {@inheritDoc}
     */
    public Control getControl() {
	    return composite;
	}
	
	/**
	 * @return the taskViewer
	 */
	public TransTableViewer getTasksViewer() {
		// The move actions read this to count table rows when deciding whether they are enabled.
		return tasksViewer;
	}
	
    /**
     * Adds a task to the package.
     * 
     * @param fis InputStream for the file to add to the package
     * @param file the File to add to the package
     */
    private ModelObject[] addTask( InputStream fis, File file) {
	    // Creates the tasks container and its list on first use, so the first task can be added to
	    // a policy that had none; both stay attached to the policy even if the add is abandoned
	    // later.
	    DeliveryPackageWorkspaceTasks tasks = parentSection.getModelObject().getWorkspaceTasks();
	    if ( tasks == null) {
		    tasks = new DeliveryPackageWorkspaceTasks();
		    parentSection.getModelObject().setWorkspaceTasks( tasks);
		}
	    
	    if ( tasks.getTasks() == null) {
	        tasks.setTasks( new ArrayList<DeliveryPackageWorkspaceTask>());
	    }
	    
	    // For a file named setup.epf, scope ALL gives the path workspace/setup.epf, and any other
	    // scope gives workspace/, then its OS, a slash and setup.epf, so same-named files of
	    // different scopes do not collide.
	    DeliveryPackageWorkspaceTask task  = new DeliveryPackageWorkspaceTask();
	    String taskPath;
	    if ( getScope() == OSScope.ALL ) {
	        taskPath = "workspace/" + file.getName();
	    } else {
	        taskPath = "workspace/" + getScope().getOs() + "/" + file.getName();
	    }
		task.setPath( taskPath);
		// Leaving the OS unset for ALL is what lets TaskScopeFilter show the task on the ALL tab,
		// which accepts only tasks with a null or empty OS.
		if ( OSScope.ALL != getScope() ) {
		    task.setOs( getScope().getOs() ); 
		}
	    
	    // The checksum is computed from the file on disk, apart from the stream that is copied
	    // later; if it cannot be computed the user is warned and nothing is added.
	    String checkSum = null;
	    try {
	        checkSum = BinarySignatureService.calculateBinarySignature( file);
	        task.setChecksum( checkSum);
	    } catch ( IOException e) {
	        DeliveryLog.admin().log( Level.WARNING, "Unable to calculate workspace task checksum", e);
	        TransMessageDialog.openWarning( new TransDialogBrandingProvider( dashboard.getBranding(), dashboard),
	                getControl().getShell(), 
	                dashboard.getConfiguration().get( PackageDetailsKeys.WORKSPACE_CANT_SAVE_TITLE),
	                MessageFormat.format( dashboard.getConfiguration().get( PackageDetailsKeys.WORKSPACE_ERROR_CALCULATING_CHECKSUM), file.getPath()));
	        return null;
	    }

        // keep the previous modifiedOn if the checksum is unchanged
	    task.setModifiedOn( getTaskModifiedOn( parentSection.getModelObject(), task ));
	    
		// The type is read after the path and checksum are set; an unknown type is only reported,
		// and the add continues.
		if (task.getType() == DeliveryPackageWorkspaceTaskType.UNKNOWN) {
	        TransMessageDialog.openInformation( new TransDialogBrandingProvider( dashboard.getBranding(), dashboard),
                    getControl().getShell(),
                    dashboard.getConfiguration().get( PackageDetailsKeys.WORKSPACE_FILE_UNRECOGNIZED_TITLE),
                    MessageFormat.format( dashboard.getConfiguration().get( PackageDetailsKeys.WORKSPACE_FILE_UNRECOGNIZED_MESSAGE),
                        file.getName()));
		}
		
		// Check to see if we have a valid task class file
		if ( task.getType() == DeliveryPackageWorkspaceTaskType.CLASS) {
			// A class task is checked by loading the file with this class's class loader; an
			// invalid class aborts the add before the task list gains an entry.
			if( !new ClassTaskLoader(this.getClass().getClassLoader()).isValidWorkspaceTaskClass(file) ) { 
			   TransMessageDialog.openInformation(
					   new TransDialogBrandingProvider( dashboard.getBranding(), dashboard),
	                   getControl().getShell(), 
	                   "Invalid Workspace Task", 
                       MessageFormat.format( "The class file {0} that you are attempting to add is " +
                       		"not a valid workspace task class file.  " +
                       		"Valid workspace task class files need to " +
                       		"implement com.google.eclipse.mechanic.Task.", file.getName())
	               );
			   return null;
			}
			
		}
		
	    // An existing task in this scope with the same path counts as the same file, so adding it
	    // again becomes a replace rather than a second entry.
	    boolean showReplaceDialog = false;
	    DeliveryPackageWorkspaceTask taskToReplace = null;
	    int replacedIndex = -1;
	    // Only this scope's raw tasks are searched, matching the path rule above, and the first
	    // match wins.
	    for ( DeliveryPackageWorkspaceTask existingTask: tasks.getRawTasks( getScope() )) {
	        if ( task.getPath().equals( existingTask.getPath())) {
	            taskToReplace = existingTask;
	            showReplaceDialog = true;
	            break;
	        }
	    }

	    // If the new task equals the existing one, the user is told there is nothing to change and
	    // null is returned; otherwise the replace needs confirmation, and declining returns null
	    // with the list untouched.
	    if ( showReplaceDialog ) {
	        // skip the replace if the task is unchanged
            if ( taskToReplace.equals( task ) ) {
                TransMessageDialog.openInformation( new TransDialogBrandingProvider( dashboard.getBranding(), dashboard),
                        getControl().getShell(), 
                        "Task Already Uploaded", 
                        "The task you are adding already exists on the server.  There are no changes to make to this configuration.");
                
                return null;
            }
                TransDialogBrandingProvider provider = new TransDialogBrandingProvider( dashboard.getBranding(), dashboard);
                String confirmTitle = dashboard.getConfiguration().get( PackageDetailsKeys.WORKSPACE_REPLACE_DIALOG_TITLE);
                String confirmMessgae = dashboard.getConfiguration().get( PackageDetailsKeys.WORKSPACE_REPLACE_DIALOG_MESSAGE);
                if ( !TransMessageDialog.openConfirm( 
                    provider,
                    getControl().getShell(),
                    confirmTitle, 
                    MessageFormat.format( confirmMessgae, file.getPath()))) {
                
                return null;
            }

            // The old position is captured before replaceTask so that, if copying the file fails
            // and the new task is removed again, the old task can be put back at the same index.
            replacedIndex = tasks.getTasks().indexOf( taskToReplace);
            tasks.replaceTask( taskToReplace, task);
        } else {
            // A path not yet present is added to the container under this tab's scope.
            tasks.addTask( task, getScope() );
        }
		
		ModelObject[] changed = copyConfigurationToLocalStorage( fis, file, tasks, task );
		// Worked case: with [a, b, c] and b replaced at index 1, if replaceTask left the new task
		// b2 there, the failed copy turns [a, b2, c] into [a, c], and this insert restores [a, b,
		// c].
		if ( changed == null && replacedIndex >= 0 ) {
		    // the new task was taken out again, so the replaced task goes back into its slot
		    tasks.getTasks().add( replacedIndex, taskToReplace);
		}
		// Holds the task and its container on success, or null when the copy failed.
		return changed;
	}
	
	/**
	 * Keeps a task's modification time stable across re-uploads of identical content. It defaults
	 * to now, but if the latest policy on the server has a task with the same path and the same
	 * checksum, that task's time is reused. It relies on newTask's checksum being set already,
	 * which addTask does first.
	 */
	private long getTaskModifiedOn( EnvironmentalPolicy policyNew , DeliveryPackageWorkspaceTask newTask ) {
	    long modifiedOn = System.currentTimeMillis();
	    try {
	        // NotCommitedException means the policy has no server version yet, so the current time
	        // stands; any other failure is logged at INFO and also keeps the current time.
	        EnvironmentalPolicy policyOld = (EnvironmentalPolicy) DeliveryDataService.getInstance().getLatestFromServer( policyNew );
	        if ( policyOld.getWorkspaceTasks() != null && policyOld.getWorkspaceTasks().getTasks() != null ) {
	            for ( DeliveryPackageWorkspaceTask oldTask : policyOld.getWorkspaceTasks().getTasks() ) {
	                // Both path and checksum must match, so a changed file at the same path gets a
	                // fresh time.
	                if ( newTask.getPath().equals( oldTask.getPath() ) 
	                        && newTask.getChecksum().equals( oldTask.getChecksum() )) {
	                    modifiedOn = oldTask.getModifiedOn();
	                    break;
	                }
	            }
	        }
        } catch ( NotCommitedException e ) {
            // old file does not yet exist
        } catch ( Exception e ) {
            DeliveryLog.io().log( Level.INFO, "Can not get previous task modified on", e);
        }
	    return modifiedOn;
	}
	
    /**
     * Copies the source stream into the policy's versioned content at the task's path. On an I/O
     * error the task is taken out of the list again, the user is warned and null is returned; on
     * success the viewer is refreshed and the task is returned with its container.
     */
    private ModelObject[] copyConfigurationToLocalStorage( InputStream fis, 
            File file,
            DeliveryPackageWorkspaceTasks tasks, 
            DeliveryPackageWorkspaceTask task) {
	
	    try {
	        String contentSHA1 = null;
	        String taskPath = "";

	        // The content provider is cast to IVersionedContentProvider, and the output is keyed
	        // by the same workspace-relative path that is stored on the task.
	        OutputStream fos = ((IVersionedContentProvider )parentSection.getModelObject().getContentProvider() ).getOutputStream( task.getPath());
	        try {
	            StreamServices.copy( fis, fos);
	        } finally {
	            // Closing in finally releases the output even when the copy throws; the input
	            // stream is closed by the caller, not here.
	            fos.close();
	        }
		} catch ( IOException e) {
		    // Removing the task here undoes either the add or the replace done by addTask, which
		    // then puts a replaced task back.
		    tasks.getTasks().remove( task);
			DeliveryLog.io().log( Level.WARNING, "Unable to save off workspace task", e);
	        TransMessageDialog.openWarning( new TransDialogBrandingProvider( dashboard.getBranding(), dashboard),
	                getControl().getShell(), 
	                dashboard.getConfiguration().get( PackageDetailsKeys.WORKSPACE_CANT_SAVE_TITLE),
	                MessageFormat.format( dashboard.getConfiguration().get( PackageDetailsKeys.WORKSPACE_CANT_SAVE_MESSAGE),
	                    file.getName()));
			return null;
		}
		
		// refresh the tasks listing
		ISelection selection = tasksViewer.getSelection();
		// The selection is saved before the refresh and set again afterwards, so the table keeps
		// the row the user had selected.
		tasksViewer.refresh( true );
		if ( selection != null ) {
		    tasksViewer.setSelection( selection );
		}

		return new ModelObject[] { task, tasks };
	}
	
	/**
	 * Drop handler for files dragged onto the table. Every dropped path is checked first, and if
	 * any check fails, one warning listing the failures is shown and nothing is added. Otherwise
	 * each file is passed to addTask in drop order, and the streams opened here are closed in
	 * finally whatever happens.
	 */
	private class ApplyAddWorkspaceChangeOnDrop implements IApplyModelChangesOnDrop<EnvironmentalPolicy> {
	    
	    /**
	     * Must be set through setEvent before apply runs; apply reads its data type and its array
	     * of dropped paths.
	     */
	    private DropTargetEvent event;
	    
	    public ModelObject[] apply( EnvironmentalPolicy modelObject) {
	        // Any other transfer type leaves the model unchanged and returns null.
	        if ( FileTransfer.getInstance().isSupportedType( event.currentDataType)) {
	            // Collects one formatted message per failed check, so one file can add several;
	            // for example, a non-ASCII name that also does not exist adds two.
	            String failedFiles = "";
	            List<File> files = new ArrayList<File>();
	            List<InputStream> inputStreams = new ArrayList<InputStream>();
	            try {
	                // FileTransfer delivers its data as an array of file path strings.
	                for ( String filePath : (String[]) event.data) {
	                    File f = new File( filePath );
	                    // check for normal ASCII name
	                    if( !isASCIIOnly( f )) {
	                        DeliveryLog.io().log( Level.WARNING, "Workspace task file name have invalid characters.\n\nInvalid: " + f.getPath());
	                        failedFiles += MessageFormat.format( dashboard.getConfiguration().get( PackageDetailsKeys.WORKSPACE_ERROR_INVALID_FILE_NAME ), f.getPath() );
	                    }
	                    if ( !f.exists()) {
	                        DeliveryLog.io().log( Level.WARNING, "Workspace task does not appear to exist.\n\nInvalid: " + f.getPath());
	                        failedFiles += MessageFormat.format( dashboard.getConfiguration().get( PackageDetailsKeys.WORKSPACE_ERROR_DONT_EXIST ), f.getPath() );
	                    }
	                    if ( f.isDirectory()) {
	                        DeliveryLog.io().log( Level.WARNING, "Unable to save workspace because " + f.getPath() + " is a directory");
	                        failedFiles += MessageFormat.format( dashboard.getConfiguration().get( PackageDetailsKeys.WORKSPACE_ERROR_IS_DIRECTORY ), f.getPath() );
	                    }
	                    
	                    // Once any failure has been recorded, later files are still checked, but
	                    // no more streams are opened, because the whole drop will be refused
	                    // below.
	                    if ( failedFiles.length() == 0) {
	                        files.add( f);
	                        try {
	                            // Files and streams are added in pairs so the same index in both
	                            // lists means the same file; a file that cannot be opened stays in
	                            // files without a stream, but the failure it records makes the
	                            // drop be refused before the lists are used.
	                            inputStreams.add( new FileInputStream( f));
	                        } catch ( FileNotFoundException e) {
	                            DeliveryLog.io().log( Level.WARNING, "Unable to read " + f.getPath(), e);
	                            failedFiles += MessageFormat.format( dashboard.getConfiguration().get( PackageDetailsKeys.WORKSPACE_ERROR_DONT_EXIST ), f.getPath() );
	                        }
	                    }
	                }
	                
	                // Example: three dropped files where the second is a directory; the first is
	                // opened, the second and third are not, the warning names the directory, and
	                // no task is added.
	                if ( failedFiles.length() != 0) {
	                    String msg = MessageFormat.format( dashboard.getConfiguration().get( PackageDetailsKeys.WORKSPACE_ERROR_SAVING_MESSAGE ), failedFiles );
	                    String title = dashboard.getConfiguration().get( PackageDetailsKeys.WORKSPACE_CANT_SAVE_TITLE );
	                    
	                    TransDialogBrandingProvider datp = new TransDialogBrandingProvider( dashboard.getBranding(), 
	                            dashboard);
	                    
	                    TransMessageDialog.openWarning( 
	                            datp,
	                            parentSection.getControl().getShell(),
	                            title, 
	                            msg);
	                    return null;
	                }
	                
	                // Each file is added on its own, so a file that addTask rejects (declined
	                // replace, invalid class, failed copy) does not stop the others.
	                boolean added = false;
	                for ( int i = 0; i < inputStreams.size(); i++ ) {
                        if ( addTask( inputStreams.get( i ), files.get( i ) ) != null ) {
                            added = true;
                        }
	                }
	                
	                // nothing was added
                    if ( !added ) {
                        return null;
                    }
	                
	                // The container is the single changed object when at least one file was added;
	                // null is returned when none was.
	                return new ModelObject[] { parentSection.getModelObject().getWorkspaceTasks()};    
	            } finally {
	                // Closing here covers both the refusal and the normal path; close errors are
	                // ignored.
	                for ( InputStream stream : inputStreams ) {
	                    if ( stream != null ) {
	                        try { stream.close(); } catch ( IOException e ) {}
	                    }
	                }
	            }
	        }
	        
	        return null;
	    }
	    
	    /**
	     * Keeps the event for the next apply call.
	     */
	    public void setEvent( DropTargetEvent event) {
	        this.event = event;
	    }
	}
	
    /**
     * Applies a file picked in the file dialog: it rejects a non-ASCII name, opens the file, hands
     * it to addTask and closes the stream afterwards.
     */
    private final class ApplyTaskAdd implements IApplyModelChanges<EnvironmentalPolicy> {
        private final String fileSelected;

        public ApplyTaskAdd( String fileSelected) {
            this.fileSelected = fileSelected;
        }

        public ModelObject[] apply( EnvironmentalPolicy modelObject) {
            File f = new File( fileSelected );
            // check for normal ASCII name
            if( !isASCIIOnly( f ) ) {
                DeliveryLog.io().log( Level.WARNING, "Workspace task file name have invalid characters.\n\nInvalid: " + f.getPath());
                TransMessageDialog.openWarning( new TransDialogBrandingProvider( dashboard.getBranding(), dashboard),
                        composite.getShell(), 
                        dashboard.getConfiguration().get( PackageDetailsKeys.WORKSPACE_CANT_SAVE_TITLE),
                        MessageFormat.format( dashboard.getConfiguration().get( PackageDetailsKeys.WORKSPACE_ERROR_INVALID_FILE_NAME ), f.getPath()));
                return null;
            }
            
            FileInputStream fis = null;
            try {
                // FileInputStream throws FileNotFoundException for a missing file, a directory or
                // an unreadable file, so this one catch covers the existence and directory checks
                // that the drop path makes separately.
                fis = new FileInputStream( f );
            } catch ( FileNotFoundException e) {
                DeliveryLog.io().log( Level.WARNING, "Unable to read the specified file", e);
                TransMessageDialog.openWarning( new TransDialogBrandingProvider( dashboard.getBranding(), dashboard),
                        composite.getShell(), 
                        dashboard.getConfiguration().get( PackageDetailsKeys.WORKSPACE_CANT_SAVE_TITLE),
                        MessageFormat.format( dashboard.getConfiguration().get( PackageDetailsKeys.WORKSPACE_CANT_SAVE_MESSAGE),
                            f.getName()));
                return null;
            }
            
            try {
                // The result of addTask is passed through, so a declined or failed add reports no
                // change.
                return addTask( fis, f );
            } finally {
                try { fis.close(); } catch ( IOException e ) {}
            }
        }
    }

    /**
     * Removes the selected task after confirmation, deleting both the list entry and its stored
     * file.
     */
    private class ApplyTaskRemove implements IApplyModelChanges<EnvironmentalPolicy> {
        public ModelObject[] apply( EnvironmentalPolicy modelObject) {
            // The first selected element is cast to a workspace task; RemoveTaskAction is enabled
            // only when it is one.
            DeliveryPackageWorkspaceTask task = (DeliveryPackageWorkspaceTask) 
                 ((IStructuredSelection) tasksViewer.getSelection()).getFirstElement();
            String confirmTitle = dashboard.getConfiguration().get( PackageDetailsKeys.WORKSPACE_CONFIRM_REMOVE_TITLE);
            String confirmMsg = dashboard.getConfiguration().get( PackageDetailsKeys.WORKSPACE_CONFIRM_REMOVE_MESSAGE);

            // The prompt names only the last path segment, for example setup.epf for
            // workspace/setup.epf.
            boolean remove = 
                TransMessageDialog.openConfirm( 
                        new TransDialogBrandingProvider( dashboard.getBranding(), dashboard),
                        getControl().getShell(),
                        confirmTitle, 
                        MessageFormat.format( confirmMsg, new Path( task.getPath()).lastSegment()));
            
            if ( !remove ) {
                return null;
            }
            
            DeliveryPackageWorkspaceTasks tasks = modelObject.getWorkspaceTasks();
            java.util.List<DeliveryPackageWorkspaceTask> taskList = tasks.getTasks();
            taskList.remove( task);
            // The stored file is removed from local storage under the policy root at the task's
            // path, the same path copyConfigurationToLocalStorage wrote to.
            DataService.getInstance().removeLocalFile( modelObject.getRoot(), new Path( task.getPath()));
            // An empty list clears the policy's tasks container, so a policy with no tasks holds
            // null rather than an empty container; the next add creates a new one.
            if ( taskList.isEmpty()) {
                modelObject.setWorkspaceTasks( null);
            }
            
            // refresh the tasks listing
            populate();
            
            // The container is still returned as the changed object, even when the policy no
            // longer refers to it.
            return new ModelObject[] { tasks};
        }        
    }

    /**
     * Swaps the selected task with the one before it in the policy's full task list, repopulates
     * and reselects it.
     */
    private class ApplyMoveTaskUp implements IApplyModelChanges<EnvironmentalPolicy> {
        public ModelObject[] apply( EnvironmentalPolicy modelObject) {
            DeliveryPackageWorkspaceTask task = (DeliveryPackageWorkspaceTask) 
                ((IStructuredSelection) tasksViewer.getSelection()).getFirstElement();
            // The index is taken in the full list from getTasks, not in the scope's raw list.
            java.util.List<DeliveryPackageWorkspaceTask> tasks = modelObject.getWorkspaceTasks().getTasks();
            int index = tasks.indexOf( task);
            // Worked case: [a, b, c] with b selected at index 1; a is taken out, giving [b, c],
            // then inserted at index 1, giving [b, a, c], and index 0, now b, is selected.
            DeliveryPackageWorkspaceTask taskUp = tasks.get( index - 1);
            tasks.remove( index-1);
            tasks.add( index, taskUp);
            populate();
            tasksViewer.setSelection( new StructuredSelection( tasks.get( index - 1)));
            return new ModelObject[] { modelObject.getWorkspaceTasks()};
        }
    }

    /**
     * Swaps the selected task with the one after it in the policy's full task list, repopulates
     * and reselects it.
     */
    private class ApplyMoveTaskDown implements IApplyModelChanges<EnvironmentalPolicy> {
        public ModelObject[] apply( EnvironmentalPolicy modelObject) {
            DeliveryPackageWorkspaceTask task = (DeliveryPackageWorkspaceTask) 
                ((IStructuredSelection) tasksViewer.getSelection()).getFirstElement();
            java.util.List<DeliveryPackageWorkspaceTask> tasks = modelObject.getWorkspaceTasks().getTasks();
            int index = tasks.indexOf( task);
            DeliveryPackageWorkspaceTask taskUp = tasks.get( index);
            // Worked case: [a, b, c] with b at index 1; b is taken out, giving [a, c], then
            // inserted at index 2, giving [a, c, b].
            tasks.remove(index);
            tasks.add( index + 1, taskUp);
            populate();
            tasksViewer.setSelection( new StructuredSelection( task ));
            return new ModelObject[] { modelObject.getWorkspaceTasks()};
        }
    }

    /**
     * Toolbar action that adds a file as a task; it is always enabled.
     */
    private final class AddTaskAction implements ITransAction {
        public AddTaskAction() {
        }

        public Image getImage() {
            return dashboard.getImages().get( AdminConsoleKeys.COMMON_ADD_16 );
        }

        public String getText() {
            return "Add Task";
        }

        /**
         * The SWT file dialog returns null when cancelled, and then nothing happens; otherwise the
         * chosen path goes to ApplyTaskAdd through the parent section.
         */
        public void run(int x, int y) {
            String fileSelected =
                new FileDialog( getControl().getShell(), SWT.OPEN).open();
            if ( fileSelected != null ) {
                parentSection.applyChanges( new ApplyTaskAdd(fileSelected));
            }
        }

        public boolean isEnabled() {
            return true;
        }
    }
    
    /**
     * Columns of the tasks table in display order; each constant carries its header text.
     */
    private enum TasksColumns {
	    FILE( "File"),
	    TYPE( "Type"),
	    ;
	    
	    private String header;

	    private TasksColumns( String header) {
	        this.header = header;
	    }
	    
	    public String getHeader() {
	        return header;
	    }
	}
    
    /**
     * Header action that replaces the selected task's file through ApplyTaskReplace.
     */
    public class ReplaceTaskAction implements ITransSelectionAwareAction {
        
        /**
         * False until the first selection event, then true whenever the selection is non-empty.
         */
        boolean enabled;
        private final TransHeaderWithActions propertiesHeader;
        
        public ReplaceTaskAction( TransHeaderWithActions propertiesHeader ) {
            this.propertiesHeader = propertiesHeader;
        }
        
        public void run( int x, int y ) {
            parentSection.applyChanges( new ApplyTaskReplace() );
        }

        public Image getImage() {
            return Activator.getImage( ImageSize.SIZE_16x16, dashboard.getConfiguration().get( PackageDetailsKeys.WORKSPACE_REPLACE_ACTION_ICON ) );
        }

        public String getText() {
            return dashboard.getConfiguration().get( PackageDetailsKeys.WORKSPACE_REPLACE_ACTION_TOOL_TIP );
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void selectionChanged( SelectionChangedEvent event ) {
            boolean oldEnablement = enabled;
            enabled = !((IStructuredSelection) event.getSelection()).isEmpty();
            // The header is redrawn only when the flag flips, which is when the button's look
            // needs to change.
            if( oldEnablement != enabled ) {
                propertiesHeader.redraw();
            }
        }
    }
    
    /**
     * Delegates the replace to WorkspaceTasksUtil with the policy's root, content provider and
     * task container; only a true result counts as a change.
     */
    private class ApplyTaskReplace implements IApplyModelChanges<EnvironmentalPolicy> {
        public ModelObject[] apply( EnvironmentalPolicy pkg ) {
            IStructuredSelection sel = (IStructuredSelection) tasksViewer.getSelection();
            // An empty selection means there is nothing to replace and no change.
            if ( sel.isEmpty() ) {
                return null;
            }
            
            DeliveryPackageWorkspaceTask task = (DeliveryPackageWorkspaceTask) sel.getFirstElement();
            
            if ( WorkspaceTasksUtil.replaceWorkspaceTask( 
                    pkg.getRoot(), 
                    (IVersionedContentProvider) pkg.getContentProvider(), 
                    pkg.getWorkspaceTasks(), 
                    task, 
                    dashboard, 
                    tasksViewer.getControl().getShell() ) ) {
                // The selected task's PackageTaskDecorator is told the model was reloaded, and
                // then the table is refreshed.
                PackageTaskDecorator decorator = 
                    task.getDecorator( PackageTaskDecorator.class, pkg ); 
                decorator.modelReloaded();
                tasksViewer.refresh( true );
                return new ModelObject[] { pkg.getWorkspaceTasks()};
            }
            return null;
        }
    }

    /**
     * Header action that exports the selected task through WorkspaceTasksUtil; it changes no
     * model, so it runs directly instead of through applyChanges.
     */
    public class ExportTaskAction implements ITransSelectionAwareAction {
        
        boolean enabled;
        private final TransHeaderWithActions propertiesHeader;
        
        public ExportTaskAction( TransHeaderWithActions propertiesHeader ) {
            this.propertiesHeader = propertiesHeader;
        }
        
        public void run( int x, int y ) {
            IStructuredSelection sel = (IStructuredSelection) tasksViewer.getSelection();
            // With an empty selection the click does nothing.
            if ( sel.isEmpty() ) {
                return;
            }
            WorkspaceTasksUtil.exportWorkspaceTask( 
                    (DeliveryPackageWorkspaceTask) sel.getFirstElement(),
                    tasksViewer.getControl().getShell(),
                    ( IVersionedContentProvider) parentSection.getModelObject().getContentProvider(),
                    dashboard );
        }

        public Image getImage() {
            return Activator.getImage( ImageSize.SIZE_16x16, dashboard.getConfiguration().get( PackageDetailsKeys.WORKSPACE_EXPORT_ACTION_ICON ) );
        }

        public String getText() {
            return dashboard.getConfiguration().get( PackageDetailsKeys.WORKSPACE_EXPORT_ACTION_TOOL_TIP );
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void selectionChanged( SelectionChangedEvent event ) {
            boolean oldEnablement = enabled;
            enabled = !((IStructuredSelection) event.getSelection()).isEmpty();
            if( oldEnablement != enabled ) {
                propertiesHeader.redraw();
            }
        }
    }

    /**
     * Enabled only when the table has at least two rows and the selected task is not first among
     * this scope's raw tasks.
     */
    public class MoveTaskUpAction implements ITransSelectionAwareAction {
        private final EnvironmentalPolicyWorkspaceTaskComposite tab;
        private boolean enabled = false;
        private final TransHeaderWithActions propertiesHeader;
        
        public MoveTaskUpAction( EnvironmentalPolicyWorkspaceTaskComposite tab, TransHeaderWithActions propertiesHeader ) {
            this.tab = tab;
            this.propertiesHeader = propertiesHeader;
        }

        public Image getImage() {
            return dashboard.getImages().get( PackageDetailsKeys.WORKSPACE_UP_ACTION_ICON, 16, 16 );
        }

        public String getText() {
            return dashboard.getConfiguration().get( PackageDetailsKeys.WORKSPACE_UP_ACTION_TOOL_TIP );
        }

        public void run( int x, int y ) {
            parentSection.applyChanges( new ApplyMoveTaskUp());
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void selectionChanged( SelectionChangedEvent event) {
            boolean oldEnablement = enabled;
            IStructuredSelection selection = (IStructuredSelection) event.getSelection();
            // An empty selection always disables the action, without calling shouldEnable.
            enabled = selection.isEmpty() ? false: shouldEnable(selection);
            if ( oldEnablement != enabled ) {
                propertiesHeader.redraw();
            }
        }
        
        private boolean shouldEnable( IStructuredSelection selection ) {
            // The row count comes from the table, which shows only this scope's tasks after
            // filtering.
            if ( tab.getTasksViewer().getTable().getItems().length <= 1 ) {
                return false;
            }
            DeliveryPackageWorkspaceTask task = (DeliveryPackageWorkspaceTask) selection.getFirstElement();
            EnvironmentalPolicy modelObject = parentSection.getModelObject();
            // The position is taken in the scope's raw task list rather than in the table rows.
            java.util.List<DeliveryPackageWorkspaceTask> tasks = modelObject.getWorkspaceTasks().getRawTasks( tab.getScope());
            int index = tasks.indexOf( task);
            if ( index == 0) {  // disable move up for first item
                return false;
            }
            return true;
        }
    }

    /**
     * Enabled only when the table has at least two rows and the selected task is not last among
     * this scope's raw tasks; for example, with three tasks, index 2 disables it.
     */
    public class MoveTaskDownAction implements ITransSelectionAwareAction {
        private final EnvironmentalPolicyWorkspaceTaskComposite tab;
        private boolean enabled = false;
        private final TransHeaderWithActions propertiesHeader;
        
        public MoveTaskDownAction( EnvironmentalPolicyWorkspaceTaskComposite tab, TransHeaderWithActions propertiesHeader ) {
            this.tab = tab;
            this.propertiesHeader = propertiesHeader;
        }

        public Image getImage() {
            return dashboard.getImages().get( PackageDetailsKeys.WORKSPACE_DOWN_ACTION_ICON, 16, 16);
        }

        public String getText() {
            return dashboard.getConfiguration().get( PackageDetailsKeys.WORKSPACE_DOWN_ACTION_TOOL_TIP );
        }

        public void run( int x, int y ) {
            parentSection.applyChanges( new ApplyMoveTaskDown());
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void selectionChanged( SelectionChangedEvent event) {
            boolean oldEnablement = enabled;
            IStructuredSelection selection = (IStructuredSelection) event.getSelection();
            enabled = selection.isEmpty() ? false: shouldEnable(selection);
            if ( oldEnablement != enabled ) {
                propertiesHeader.redraw();
            }
        }
        
        /**
         * Same row-count test as MoveTaskUpAction, but it blocks the last position instead of the
         * first.
         */
        private boolean shouldEnable( IStructuredSelection selection ) {
            if ( tab.getTasksViewer().getTable().getItems().length <= 1 ) {
                return false;
            }
            DeliveryPackageWorkspaceTask task = (DeliveryPackageWorkspaceTask) selection.getFirstElement();
            EnvironmentalPolicy modelObject = parentSection.getModelObject();
            java.util.List<DeliveryPackageWorkspaceTask> tasks = 
                modelObject.getWorkspaceTasks().getRawTasks( tab.getScope());
            int index = tasks.indexOf( task);
            if ( index == (tasks.size() - 1 )) {  // disable move down for last item
                return false;
            }
            return true;
        }
    }

    /**
     * Enabled only when the first selected element is a workspace task, which ApplyTaskRemove
     * relies on when it casts it.
     */
    private final class RemoveTaskAction implements ITransSelectionAwareAction {
        private boolean enabled = false;
        private final TransHeaderWithActions propertiesHeader;
        
        public RemoveTaskAction( TransHeaderWithActions propertiesHeader ) {
            this.propertiesHeader = propertiesHeader;
        }

        public Image getImage() {
            return dashboard.getImages().get( AdminConsoleKeys.COMMON_REMOVE_16);
        }

        public String getText() {
            return "Remove Task";
        }

        public void run(int x, int y) {
            parentSection.applyChanges( new ApplyTaskRemove());
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void selectionChanged( SelectionChangedEvent event) {
            boolean oldEnablement = enabled;
            IStructuredSelection selection = (IStructuredSelection) event.getSelection();
            enabled = selection.isEmpty() ? false: shouldEnable(selection);
            if ( oldEnablement != enabled ) {
                propertiesHeader.redraw();
            }
        }
        
        private boolean shouldEnable( IStructuredSelection selection ) {
            return selection.getFirstElement() instanceof DeliveryPackageWorkspaceTask;
        }
    }

    /**
     * Shows a task on the ALL tab only if its OS is null or empty, and on an OS tab only if its OS
     * equals that scope's OS exactly; anything that is not a workspace task is hidden.
     */
    private final class TaskScopeFilter extends ViewerFilter {
        
        private final OSScope scope;
        
        public TaskScopeFilter( OSScope scope ) {
            this.scope = scope;
        }
        
        @Override
        public boolean select( Viewer viewer, Object parentElement, Object element) {
            if ( !( element instanceof DeliveryPackageWorkspaceTask )) {
                return false;
            }
            
            DeliveryPackageWorkspaceTask task = (DeliveryPackageWorkspaceTask) element;
            if ( OSScope.ALL == scope ) {
                if ( task.getOs() == null || task.getOs().length() == 0  ) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // A task with a null OS never appears on an OS-specific tab.
                if ( task.getOs() == null || !scope.getOs().equals( task.getOs() )) {
                    return false;
                } else {
                    return true;
                }
            } 
        }
    }

    /**
     * Table layout for tasks: two equal-weight columns, File showing the last path segment and
     * Type showing a label for the task type.
     */
    private final class TasksVisualization extends TraditionalTransTableVisualization<DeliveryPackageWorkspaceTask, TasksColumns> {

        public TasksVisualization( ITransBrandingProvider branding) {
            super( "tasks", branding, TasksColumns.class);
        }

        @Override
        protected int getStyleBits() {
            return SWT.BORDER;
        }

        @Override
        protected String getText(DeliveryPackageWorkspaceTask task, TasksColumns column) {
            String columnText = "";
            switch ( column ) {
                case FILE:
                    // For example, workspace/setup.epf shows as setup.epf.
                    columnText = new Path( task.getPath()).lastSegment();
                    break;
                case TYPE:
                    columnText = getTaskType( task );
                    break;
            }
            return columnText;
        }
        
        /**
         * Maps each task type to its display label; a type not listed here yields an empty string.
         */
        private String getTaskType( DeliveryPackageWorkspaceTask task ) {
            String columnText = "";
            switch( task.getType() ) {
                case PROJECT_SET:
                    columnText = "Project Set File (.psf)";
                    break;
                case PREFERENCES:                    
                    columnText = "Eclipse Preferences File (.epf)";
                    break;
                case ARBITRARY_FILE:
                    columnText = "Arbitrary File (.wrkspc)";
                    break;
                case CLASS:
                    columnText = "Class Task File (.class)";
                    break;
                case GIT_PROJECTS:
                    columnText = "Git Repositories & Projects (.git)";
                    break;
                case TARGET_PLATFORM:
                    columnText = "Target Platform Definition (.targetplatform)";
                    break;
                case UNKNOWN:
                    columnText = "Unknown file type";
                    break;
            }
            return columnText;
        }

        /**
         * Every pair compares as equal, so no row is ranked ahead of another.
         */
        @Override
        protected int compare(DeliveryPackageWorkspaceTask bean1, 
                DeliveryPackageWorkspaceTask bean2) {
            return 0;
        }

        /**
         * FILE and TYPE split the width evenly at weight 50 each; the default weight applies only
         * to constants beyond these two.
         */
        @Override
        protected ColumnLayoutData getColumnLayoutData(TasksColumns column, 
                TransTableViewer viewer) {
            switch (column) {
            case FILE:
                return new ColumnWeightData(50);
            case TYPE:
                return new ColumnWeightData(50);
            default:
                return new ColumnWeightData(100);
            }
        }

        /**
         * The header text comes from the enum constant.
         */
        @Override
        protected String getColumnHeader(TasksColumns column) {
            return column.getHeader();
        }
    }
}
