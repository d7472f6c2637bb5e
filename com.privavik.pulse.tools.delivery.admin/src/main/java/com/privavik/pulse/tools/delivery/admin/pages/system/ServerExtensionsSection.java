/*
 * Shows a titled group with a help action and three toggles that report whether the server runtime
 * uses an external provider for user login, for user lookup and for administrator permissions.
 * doCreateControls builds the group and the toggles. modelChanged copies the three flags from the
 * current ServerRuntime onto the toggles, and populate sets the admin console root's runtime as
 * the model object. modelChanged reads the toggle fields, which stay null until doCreateControls
 * has run, so it must not run before the controls exist.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleImmutableModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ServerExtensionsSection extends ConsoleImmutableModelObjectSection<ServerRuntime> {

	private TransGroup group;

	/**
	 * Each toggle field is assigned once in doCreateControls and then read in modelChanged.
	 */
	private CapabilityToggle userLoginCapability;

	private CapabilityToggle adminPermsCapability;

	private CapabilityToggle userLookupCapability;
	
	public ServerExtensionsSection( IAdminDashboard dashboard ) {
		super( dashboard );
	}
	
	@Override
	protected Control doCreateControls( Composite parent ) {
		ITransBrandingProvider branding = getDashboard().getBranding();
	    group = new TransGroup( "serverextensions", branding, parent );
	    GridLayout layout = GridLayoutUtil
                .toGroupLayout(new GridLayout(1, false));
	    group.setLayout( layout );
	    
	    // Fills horizontally and takes extra width but not extra height, so the group keeps its
	    // preferred height.
	    GridData layoutData = new GridData( SWT.FILL, SWT.FILL, true, false );
	    group.setLayoutData( layoutData );
	    
	    group.setText( "Enabled Server Extensions" ); //$NON-NLS-1$
	    
	    group.addAction( new DeliveryHelpAction( getDashboard(), AdminHelpLink.extending_sdc ) );
	    
	    userLoginCapability = new CapabilityToggle( "userlogin", getDashboard(), group, //$NON-NLS-1$
	    		"External User Login", //$NON-NLS-1$
	    		"When configured, server is running with an external authentication provider which is being used to process login authentication requests." ); //$NON-NLS-1$
	    userLoginCapability.setBackgroundContributor( group );
	    GridData capLayout = new GridData( SWT.FILL, SWT.FILL, true, false );
	    // Each toggle gets its own GridData with the same 340-pixel width hint, because SWT layout
	    // data objects must not be shared between controls.
	    capLayout.widthHint = 340;
	    userLoginCapability.setLayoutData( capLayout );
	    
	    userLookupCapability = new CapabilityToggle( "userlookup", getDashboard(), group, //$NON-NLS-1$
	    		"External User Lookup", //$NON-NLS-1$
	    		"When configured, server is running with an external authentication provider which is being used to find details about users when needed." ); //$NON-NLS-1$
	    userLookupCapability.setBackgroundContributor( group );
	    GridData capLayout2 = new GridData( SWT.FILL, SWT.FILL, true, false );
	    capLayout2.widthHint = 340;
	    userLookupCapability.setLayoutData( capLayout2 );
	    
	    adminPermsCapability = new CapabilityToggle( "adminperms", getDashboard(), group, //$NON-NLS-1$
	    		"Externally Defined Administrators", //$NON-NLS-1$
	    		"When configured, server is running with an external authentication provider which is used to determine who is a valid administrator of the system, bypassing management within this administration console." ); //$NON-NLS-1$
	    adminPermsCapability.setBackgroundContributor( group );
	    GridData capLayout3 = new GridData( SWT.FILL, SWT.FILL, true, false );
	    capLayout3.widthHint = 340;
	    adminPermsCapability.setLayoutData( capLayout3 );

	    return group;
	}

	@Override
	protected void modelChanged() {
		// Each toggle's selected state mirrors one ServerRuntime flag, so a toggle is on exactly
		// when the runtime reports that capability.
		ServerRuntime runtime = getModelObject();
		userLoginCapability.setSelected( runtime.hasExternalUserLogin() );
		userLookupCapability.setSelected( runtime.hasExternalUserLookup() );
		adminPermsCapability.setSelected( runtime.hasExternalAdministratorPermissions() );
	}

	public void populate() {
		// Uses the ServerRuntime that the console root holds at the time of the call; calling this
		// again picks up whatever runtime is held then.
		setModelObject( AdminConsoleRoot.getRoot().getServerRuntime() );
	}

}
