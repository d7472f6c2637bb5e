/*
 * Drives the security-policy master table of the admin console by supplying the
 * PoliciesMasterSection base with its visualization, content provider, sorter and the add, remove,
 * duplicate, set-default and help actions. In the constructor it subscribes to inbound change sets
 * from the delivery data service and to per-object events from the admin console root. Each event
 * that touches a SecurityPolicy or the SystemConfiguration schedules a table refresh on the SWT UI
 * thread, then re-evaluates the remove, duplicate and set-default actions against the new
 * selection. Inbound JetBrains-family pack versions are forwarded to the details section
 * registered through setPackLoadListener, which receivedInboundModelChanges relies on having been
 * called. The default policy is whichever ID the SystemConfiguration's DefaultPolicies holds, and
 * isDefault, removal and set-default all compare against it.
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
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicyEndUserFromSite;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicyOnExpiration;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicyOnUpdate;
import com.privavik.pulse.common.delivery.model.policy.UpdateFrequency;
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
import java.util.Iterator;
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

public class SecurityPoliciesMasterSection extends PoliciesMasterSection implements IInboundModelObjectsListener
{
	/**
	 * Details section told to refresh its JetBrains warning; assigned by setPackLoadListener, not
	 * by the constructor.
	 */
	private SecurityPolicyDetailsSection securityPolicyDetailsSection;

	public SecurityPoliciesMasterSection( Composite parent, IAdminDashboard dashboard )
	{
		super( parent, dashboard );
		// Listens both to whole inbound change sets and to per-object versioned events, so the
		// table reacts to remote and local edits alike.
		DeliveryDataService.getInstance().addInboundModelObjectsListener( this );
		AdminConsoleRoot.getRoot().addVersionedModelObjectListener( this );
	}

	@Override
	protected TransTableVisualization<?> getTableVisualization()
	{
		return new SecurityPolicyVisualization( getDashboard() );
	}

	@Override
	protected IStructuredContentProvider getTableContentProvider()
	{
		return new SecurityPoliciesContentProvider();
	}

	@Override
	protected ViewerComparator getTableViewerComparator()
	{
		return new SecurityPoliciesViewerComparator();
	}

	@Override
	protected ITransAction getAddAction()
	{
		return new AddSecurityPolicyAction( getDashboard() );
	}

	@Override
	protected ITransUpdatingSelectionAwareAction getRemoveAction( TransGroup transGroup )
	{
		return new RemoveSecurityPolicyAction( getDashboard(), transGroup );
	}

	@Override
	protected ITransUpdatingSelectionAwareAction getDefaultAction( TransGroup transGroup )
	{
		return new SetDefaultSecurityPolicyAction( getDashboard(), transGroup );
	}
	
	@Override
	protected ITransUpdatingSelectionAwareAction getDuplicateAction( TransGroup transGroup )
	{
	    return new DuplicateSecurityPolicyAction( getDashboard(), transGroup );
	}

	/**
	 * Collects the SecurityPolicy objects from both sets; if either list is non-empty, a refresh
	 * is queued. Unlike modelUpdated, the queued task also reselects the first row, since the
	 * previously selected policy may have been removed.
	 */
	public void receivedInboundModelChanges( Set<ModelObject> added, Set<ModelObject> removed )
	{
		List<SecurityPolicy> removedList = new ArrayList<SecurityPolicy>();
		List<SecurityPolicy> addedList = new ArrayList<SecurityPolicy>();
		containsInterestingObject( added, addedList );
		containsInterestingObject( removed, removedList );
		if( !removedList.isEmpty() || !addedList.isEmpty() )
		{
			// getDisplay on a disposed table would throw, so events arriving after the table is
			// gone are dropped.
			if ( !getPoliciesViewer().getTable().isDisposed() )
			{
				// asyncExec runs the refresh later on the SWT UI thread, the only thread allowed
				// to touch the viewer and its widgets.
				getPoliciesViewer().getTable().getDisplay().asyncExec( new Runnable() 
				{
					public void run()
					{
						getPoliciesViewer().refresh( true );
						IStructuredSelection selection = (IStructuredSelection) getPoliciesViewer().getSelection();
						// Enablement is recomputed after the refresh because the selected policy
						// may now be default, in use, or gone.
						removeAction.updateEnablement( selection );
						duplicateAction.updateEnablement( selection );
						setDefaultAction.updateEnablement( selection );
						selectFirst();
					}
				} );
			}
		}
		
		// Checked independently of the policy lists: a change set holding only pack versions still
		// updates the warning.
		if(containsJetbrainsPacks(added,removed))
		{
		    securityPolicyDetailsSection.updateJetbrainsWarning();
		}
	}

	/**
	 * Returns true at the first SoftwarePackVersion, in either set, that JetBrainsPackVersionUtil
	 * classes as JetBrains family; two empty sets give false.
	 */
	private boolean containsJetbrainsPacks( Set<ModelObject> added, Set<ModelObject> removed )
	{
	    for (ModelObject modelObject : added)
	    {
	        if(modelObject instanceof SoftwarePackVersion)
	        {
	            SoftwarePackVersion pack = (SoftwarePackVersion) modelObject;
	            if(JetBrainsPackVersionUtil.isJetBrainsFamily( pack ))
	                return true;
	        }
	    }
	    
	    for (ModelObject modelObject : removed)
            {
                if(modelObject instanceof SoftwarePackVersion)
                {
                    SoftwarePackVersion pack = (SoftwarePackVersion) modelObject;
                    if(JetBrainsPackVersionUtil.isJetBrainsFamily( pack ))
                        return true;
                }
            }
	    
	    return false;
	}

	/**
	 * Scans the changed subobjects for a SecurityPolicy or SystemConfiguration;
	 * SystemConfiguration counts because it holds the default policy shown in the table. An empty
	 * subobject array schedules nothing.
	 */
	public void modelUpdated( VersionedModelObject model, ModelObject... subobjects )
	{
		for( ModelObject subobject : subobjects )
		{
			if ( subobject instanceof SecurityPolicy || subobject instanceof SystemConfiguration )
			{
				if ( !getPoliciesViewer().getTable().isDisposed() )
				{
					getPoliciesViewer().getTable().getDisplay().asyncExec( new Runnable() 
					{
						public void run()
						{
							getPoliciesViewer().refresh( true );
							IStructuredSelection selection = (IStructuredSelection) getPoliciesViewer().getSelection();
							removeAction.updateEnablement( selection );
                            duplicateAction.updateEnablement( selection );
                            setDefaultAction.updateEnablement( selection );
						}
					} );
				}
				// Stops at the first match, so an update touching five policies still queues a
				// single refresh.
				break;
			}
		}
	}

	/**
	 * Reacts only when the added model itself is a policy or the system configuration; the
	 * selection is kept rather than reset.
	 */
	public void modelAdded( VersionedModelObject model )
	{
		if ( model instanceof SecurityPolicy || model instanceof SystemConfiguration )
		{
			if ( !getPoliciesViewer().getTable().isDisposed() )
			{
				getPoliciesViewer().getTable().getDisplay().asyncExec( new Runnable() 
				{
					public void run()
					{
						getPoliciesViewer().refresh( true );
						IStructuredSelection selection = (IStructuredSelection) getPoliciesViewer().getSelection();
						removeAction.updateEnablement( selection );
                        duplicateAction.updateEnablement( selection );
                        setDefaultAction.updateEnablement( selection );
					}
				} );
			}
		}
	}

	/**
	 * Commits change nothing shown in the table, so this event is ignored.
	 */
	public void modelCommitted( VersionedModelObject model )
	{
	}

	/**
	 * Promotion is also ignored here; wasPromoted is consulted only when the set-default action
	 * computes its enablement or label.
	 */
	public void modelPromoted( VersionedModelObject model )
	{
	}

	/**
	 * Same filter as modelAdded, but the queued task also reselects the first row, as inbound
	 * changes may have removed the selected policy.
	 */
	public void modelReceivedInboundChanges( VersionedModelObject model )
	{
		if ( model instanceof SecurityPolicy || model instanceof SystemConfiguration )
		{
			if ( !getPoliciesViewer().getTable().isDisposed() )
			{
				getPoliciesViewer().getTable().getDisplay().asyncExec( new Runnable() 
				{
					public void run()
					{
						getPoliciesViewer().refresh( true );
						IStructuredSelection selection = (IStructuredSelection) getPoliciesViewer().getSelection();
						removeAction.updateEnablement( selection );
						duplicateAction.updateEnablement( selection );
						setDefaultAction.updateEnablement( selection );
						selectFirst();
					}
				});
			}
		}
	}

	/**
	 * Appends every SecurityPolicy found in the given set to the list; the parameter names are
	 * reused for the removed set too. Other model types are skipped.
	 */
	private void containsInterestingObject( Set<ModelObject> added, List<SecurityPolicy> addedList )
	{
		for ( Iterator<ModelObject> iterator = added.iterator(); iterator.hasNext(); )
		{
			ModelObject modelObject = iterator.next();
			if ( modelObject instanceof SecurityPolicy )
				addedList.add( (SecurityPolicy) modelObject );
		}
	}
	
	/**
	 * Compares IDs rather than object identity, so a policy whose ID equals the one stored in
	 * DefaultPolicies counts as default even if it is a different instance.
	 */
	protected boolean isDefault( SecurityPolicy securityPolicy )
	{
		SystemConfiguration root = AdminConsoleRoot.getRoot().getSystemConfiguration();
		DefaultPolicies defaultPolicies = root.getDefaultPolicies();
		return securityPolicy.getId().equals( defaultPolicies.getSecurityPolicy().getId() );
	}
	
	@Override
	protected ITransAction getHelpAction()
	{
		return new DeliveryHelpAction( getDashboard(), AdminHelpLink.security_security_policies );
	}

	/**
	 * Must be called before any inbound change set containing JetBrains pack versions arrives,
	 * because receivedInboundModelChanges calls into this section unconditionally.
	 */
	public void setPackLoadListener( SecurityPolicyDetailsSection detailsSection )
	{
		securityPolicyDetailsSection = detailsSection;
	}

        /**
         * Creates a new policy from a title typed by the user, with a fixed starting
         * configuration.
         */
        public class AddSecurityPolicyAction extends AddPolicyAction
	{
		public AddSecurityPolicyAction( IAdminDashboard dashboard )
		{
			super( dashboard );
		}

                @Override
		public void run( int x, int y )
		{
			TransDialogBrandingProvider brandingProvider = new TransDialogBrandingProvider( getDashboard().getBranding(), getDashboard() );
			String policyTitle = getDashboard().getConfiguration().get( SecurityPoliciesKeys.ADD_POLICY_TITLE ); 
			String message = getDashboard().getConfiguration().get( SecurityPoliciesKeys.ADD_POLICY_MESSAGE );
			// No initial text; the validator keeps OK blocked until the trimmed title is non-empty
			// and unique.
			final TransInputDialog dlg = new TransInputDialog(brandingProvider, getControl().getShell(), policyTitle, message, null, new NewSecurityPolicyValidator());
			if(dlg.open() == Window.OK)
			{
				String title = dlg.getValue();
				SecurityPolicy policy = new SecurityPolicy();
				policy.setTitle( title );
				// The ID comes from GenerateID, never from the title, so renaming later leaves the
				// ID that DefaultPolicies refers to unchanged.
				policy.setId( GenerateID.generateSecurityPolicyID() );
				
				// create a default configuration
				SecurityPolicyEndUserFromSite endUserPolicy = new SecurityPolicyEndUserFromSite();
				endUserPolicy.setNone( new FlagValue() );
				policy.setEndUserFromSite( endUserPolicy );
				SecurityPolicyOnExpiration expirePolicy = new SecurityPolicyOnExpiration();
				expirePolicy.setDenyUse( new FlagValue() );
				policy.setOnExpiration( expirePolicy );
				SecurityPolicyOnUpdate updatePolicy = new SecurityPolicyOnUpdate();
				updatePolicy.setImmediate( new FlagValue() );
				policy.setOnUpdate( updatePolicy );
				// Resulting defaults: no end-user download from site, use denied on expiration,
				// updates applied immediately, checked daily.
				policy.setUpdateFrequency( UpdateFrequency.DAILY );
				
				// write it
				boolean success = false;
				// success stays false if create throws, so the viewer is refreshed and the
				// selection moved only for a policy that was actually created.
				try
				{
					DeliveryDataService.getInstance().create( policy );
					success = true;
				}
				catch( Exception e )
				{
					StringBuilder logMsg = new StringBuilder( "Could not create security policy [" ).append( title ).append( "]" ); //$NON-NLS-1$ //$NON-NLS-2$
					// The failure is routed to the error service with the title included in the
					// message, and the dialog simply closes.
					DeliveryErrorService.getDefault().handle( IStatus.ERROR, 0, logMsg.toString(), e );
				}
				if(success)
				{
					getPoliciesViewer().refresh();
					// Selection is set after the refresh so the new element already exists among
					// the viewer's rows.
					getPoliciesViewer().setSelection( new StructuredSelection( policy ) );
				}
			}
		}

		@Override
		protected TextKey getActionTextKey()
		{
			return SecurityPoliciesKeys.ADD_POLICY_LABEL;
		}
	}

        /**
         * Copies the selected policy, its policy document and its other content files, under a new
         * ID and a user-chosen title.
         */
        public class DuplicateSecurityPolicyAction extends DuplicatePolicyAction
        {
            /**
             * Kept so dialogs can be parented to the group's shell.
             */
            private final TransGroup    group;

            public DuplicateSecurityPolicyAction( IAdminDashboard dashboard, TransGroup group )
            {
                super( dashboard, group );
                this.group = group;
            }

            @Override
            public void run( int x, int y )
            {
                // Only the first selected element is duplicated; anything other than a
                // SecurityPolicy is ignored.
                IStructuredSelection ssel = (IStructuredSelection) getPoliciesViewer().getSelection();
                if (!ssel.isEmpty() && ssel.getFirstElement() instanceof SecurityPolicy)
                {
                    SecurityPolicy policy = (SecurityPolicy) ssel.getFirstElement();
                    // The dialog is prefilled with the source title and checked by the same
                    // validator used for new policies.
                    TransInputDialog dlg = new TransInputDialog( 
                                    new TransDialogBrandingProvider( getDashboard() ), group.getShell(), 
                                    getDashboard().getConfiguration().get( SecurityPoliciesKeys.DUPLICATE_INPUT_TITLE ),
                                    getDashboard().getConfiguration().get( SecurityPoliciesKeys.DUPLICATE_INPUT_MESSAGE ), 
                                    policy.getTitle(), new NewSecurityPolicyValidator() );

                    if (dlg.open() == Window.OK)
                    {
                        try
                        {
                            String newTitle = dlg.getValue();
                            String id = GenerateID.generateSecurityPolicyID();
                            // Locates the source policy document on disk; its parent folder
                            // becomes the base for making child paths relative.
                            IVersionedContent securityPolicyVC = DataService.getInstance().getCurrentFileFromLocalSystem( policy.getRoot(), new Path( "security-policy.xml" ) );
                            IPath folderPath = new Path( securityPolicyVC.getPathOnLocalSystem().getPath() ).removeLastSegments(1);
                
                            // Reads a fresh object from the file instead of editing the source,
                            // then gives it the new ID and title before creating it, so the source
                            // stays untouched.
                            SecurityPolicy duplicatePolicy = DeliveryMarshaller.getInstance().unmarshalFromFile( SecurityPolicy.class, securityPolicyVC.getPathOnLocalSystem(), false );
                            duplicatePolicy.setId( id );
                            duplicatePolicy.setTitle( newTitle );
                            DeliveryDataService.getInstance().create( duplicatePolicy );

                            // Walks every child path of the source content, skipping vc.meta files
                            // and security-policy.xml, since the duplicate's policy document comes
                            // from create above.
                            IVersionedContentProvider policyContentProvider = (IVersionedContentProvider) policy.getContentProvider();
                            String[] allChildPaths = policyContentProvider.getAllChildPaths();
                            for (String path : allChildPaths)
                            {
                                if (!path.endsWith( "vc.meta" ))
                                {
                                    // Example: with folderPath /data/p1 and path
                                    // /data/p1/img/logo.png, relPath is img/logo.png, written
                                    // under the duplicate's root at the same place.
                                    IPath relPath = new Path( path ).makeRelativeTo( folderPath );
                                    if (!path.endsWith( "security-policy.xml" ))
                                    {
                                        InputStream inStream = null;
                                        CancellableOutputStream outStream = null;
                                        try
                                        {
                                            inStream = new FileInputStream( path );
                                            outStream = DataService.getInstance().getOutputStreamToLocalFile( duplicatePolicy.getRoot(), relPath );
                                            StreamServices.copy( inStream, outStream );
                                        }
                                        finally
                                        {
                                            if (inStream != null)
                                                inStream.close();
                                            if (outStream != null)
                                                outStream.close();
                                        }
                                    }
                                }
                            }
                        }
                        catch( Exception e )
                        {
                            // Any failure, in unmarshalling, creating or copying, is logged and
                            // shown to the user, with the source title and exception message as
                            // the two format arguments.
                            DeliveryLog.io().log( Level.SEVERE, "Unable to duplicate " + policy.getTitle(), e );
                            Object[] errorMsgArguments = { policy.getTitle(), e.getMessage() };
                            TransMessageDialog.openError( new TransDialogBrandingProvider(getDashboard()), group.getShell(),
                                    getDashboard().getConfiguration().get( AdminConsoleKeys.COMMON_DUPLICATE_ERROR_TITLE ),
                                    MessageFormat.format( getDashboard().getConfiguration().get( AdminConsoleKeys.COMMON_DUPLICATE_ERROR_MESSAGE ), errorMsgArguments ));
                        }
                    }
                }
            }

            @Override
            protected TextKey getActionTextKey()
            {
                return SecurityPoliciesKeys.DUPLICATE_ACTION_TEXT;
            }

            /**
             * An empty selection yields a null first element, which fails instanceof, so the
             * action is disabled.
             */
            @Override
            protected boolean shouldEnable( IStructuredSelection selection )
            {
                if (selection.getFirstElement() instanceof SecurityPolicy)
                    return true;
                return false;
            }
        }

	/**
	 * Returns null when the text is acceptable, as IInputValidator expects, otherwise the message
	 * to show.
	 */
	private class NewSecurityPolicyValidator implements IInputValidator
	{
                @Override
		public String isValid( String newText )
		{
			// Trimming means "  Basic  " is checked as "Basic", and whitespace-only input counts
			// as empty.
			String title = newText.trim();
			if(title.length() == 0)
			{
				return getDashboard().getConfiguration().get( SecurityPoliciesKeys.ERROR_POLICY_TITLE_REQUIRED );
			}
			// Uniqueness is checked against the trimmed text with null as the second argument.
			if(!AdminConsoleRoot.getRoot().isSecurityPolicyTitleUnique( title, null ))
			{
				return getDashboard().getConfiguration().get( SecurityPoliciesKeys.ERROR_POLICY_TITLE_NOT_UNIQUE );
			}
			return null;
		}
	}

	/**
	 * Marks a policy deleted after confirmation, unless it is the last, the default, or in use.
	 */
	private class RemoveSecurityPolicyAction extends RemovePolicyAction
	{
		public RemoveSecurityPolicyAction( IAdminDashboard dashboard, TransGroup transGroup )
		{
			super( dashboard, transGroup );
		}

                @Override
		public void run( int x, int y )
		{
			IStructuredSelection ssel = (IStructuredSelection)getPoliciesViewer().getSelection();
			// Repeats the shouldEnable rules so the action cannot remove a protected policy even
			// if invoked with a stale enablement.
			if(ssel.isEmpty() || !shouldEnable( ssel ))
				return;
			
			SecurityPolicy policy = (SecurityPolicy) ssel.getFirstElement();
			TransDialogBrandingProvider brandingProvider = new TransDialogBrandingProvider( getDashboard().getBranding(), getDashboard() );
			String title = getDashboard().getConfiguration().get( SecurityPoliciesKeys.REMOVE_POLICY_TITLE );
			String message = MessageFormat.format( getDashboard().getConfiguration().get( SecurityPoliciesKeys.REMOVE_POLICY_MESSAGE ),
					policy.getTitle() );
			boolean confirmed = TransMessageDialog.openConfirm( brandingProvider, getControl().getShell(), title, message );
			if(confirmed)
			{
				// Removal is a deleted flag persisted on the policy itself; the table is then
				// refreshed and the first row selected.
				policy.setDeleted( true );
				policy.persist( new ModelObject[] { policy } );
				getPoliciesViewer().refresh();
				selectFirst();
			}
		}

		/**
		 * Picks a label explaining why removal is blocked: the default check comes first, then use
		 * by active models.
		 */
		@Override
		protected TextKey getActionTextKey()
		{
			IStructuredSelection ssel = (IStructuredSelection)getPoliciesViewer().getSelection();
			if(ssel.getFirstElement() instanceof SecurityPolicy)
			{
				SecurityPolicy policy = (SecurityPolicy) ssel.getFirstElement();
                // This uses the ACTIVE filter, while shouldEnable uses
                // ACTIVE_OR_DELETE_PENDING_COMMIT.
                Set modelsUsingPolicy = AdminConsoleRoot.getRoot().getModelsUsingSecurityPolicy( policy, AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE );
                if(isDefault( policy ))
					return SecurityPoliciesKeys.CANT_REMOVE_POLICY_IS_DEFAULT;
				if(modelsUsingPolicy != null && !modelsUsingPolicy.isEmpty())
					return SecurityPoliciesKeys.CANT_REMOVE_POLICY_LABEL;
			}
			return SecurityPoliciesKeys.REMOVE_POLICY_LABEL;
		}

		/**
		 * Disabled when the selection is not a policy, when the table has a single row, or when
		 * the policy is default or used by active or delete-pending models.
		 */
		@Override
		protected boolean shouldEnable( IStructuredSelection ssel )
		{
			if(ssel.getFirstElement() instanceof SecurityPolicy && getPoliciesViewer().getTable().getItemCount() == 1)
			{
				//don't allow users to remove the last security policy.
				return false;
			}
			if(ssel.getFirstElement() instanceof SecurityPolicy)
			{
				SecurityPolicy policy = (SecurityPolicy) ssel.getFirstElement();
                Set modelsUsingPolicy = AdminConsoleRoot.getRoot().getModelsUsingSecurityPolicy( policy, AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT );
                if(modelsUsingPolicy != null && (!modelsUsingPolicy.isEmpty() || isDefault( policy )))
					return false;
				return true;
			}
			return false;
		}
	}

	/**
	 * Makes the selected policy the one referenced by DefaultPolicies in the system configuration.
	 */
	private class SetDefaultSecurityPolicyAction extends SetDefaultPolicyAction
	{
		public SetDefaultSecurityPolicyAction( IAdminDashboard dashboard, TransGroup transGroup )
		{
			super( dashboard, transGroup );
		}

                @Override
		public void run( int x, int y )
		{
			IStructuredSelection ssel = (IStructuredSelection)getPoliciesViewer().getSelection();
			// Rechecks shouldEnable, so a local-only, unpromoted or already-default policy is
			// never stored.
			if(ssel.isEmpty() || !shouldEnable( ssel ))
				return;
			
			SecurityPolicy policy = (SecurityPolicy) ssel.getFirstElement();
			SystemConfiguration root = AdminConsoleRoot.getRoot().getSystemConfiguration();
			DefaultPolicies defaultPolicies;
			// The read, change and persist of DefaultPolicies happen under the configuration lock;
			// finally releases it even when persist throws.
			root.lock();
			try
			{
				defaultPolicies = root.getDefaultPolicies();
				// Stores the policy's ID wrapped in an IDValue; isDefault later compares against
				// this ID.
				defaultPolicies.setSecurityPolicy( new IDValue( policy.getId() ) );
				root.persist( new ModelObject[] { defaultPolicies } );
			}
			finally
			{
				root.unlock();
			}
			// Refreshes the viewer so the default marker moves from the old default row to the new
			// one.
			getPoliciesViewer().refresh( true, true );
		}

		/**
		 * A local-only or unpromoted policy gets the cannot-set label; an already-default policy
		 * still gets the normal label.
		 */
		@Override
		protected TextKey getActionTextKey()
		{
			IStructuredSelection ssel = (IStructuredSelection)getPoliciesViewer().getSelection();
			if(ssel.getFirstElement() instanceof SecurityPolicy)
			{
				SecurityPolicy policy = (SecurityPolicy) ssel.getFirstElement();
				if(((IVersionedContentProvider) policy.getContentProvider()).isLocalOnly() || !wasPromoted( policy ))
					return SecurityPoliciesKeys.CANT_SET_DEFAULT_POLICY_LABEL;
				return SecurityPoliciesKeys.SET_DEFAULT_POLICY_LABEL;
			}
			return SecurityPoliciesKeys.SET_DEFAULT_POLICY_LABEL;
		}

		/**
		 * Enabled only for a policy that is promoted, not local-only and not already the default.
		 */
		@Override
		protected boolean shouldEnable( IStructuredSelection ssel )
		{
			if(ssel.getFirstElement() instanceof SecurityPolicy)
			{
				SecurityPolicy policy = (SecurityPolicy) ssel.getFirstElement();
				if(((IVersionedContentProvider) policy.getContentProvider()).isLocalOnly() || !wasPromoted( policy ) || isDefault( policy ))
					return false;
				return true;
			}
			return false;
		}
	}
}
