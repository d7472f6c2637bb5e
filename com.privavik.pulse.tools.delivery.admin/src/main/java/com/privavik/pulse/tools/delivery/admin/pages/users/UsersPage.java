/*
 * Builds the user administration page: a two-column body guarded by SystemUsersAccessControl, with
 * a list of users on the left and a details section on the right. The details section receives the
 * users section and is registered as its selection listener, so choosing a user updates it. The
 * users table is filled when the contents are created and again each time the page is shown for a
 * UsersNode.
 */
package com.privavik.pulse.tools.delivery.admin.pages.users;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.SystemUsersAccessControl;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.model.UsersNode;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class UsersPage extends ConsoleDetailsPage {
	private UsersSection  usersSection;
	private UserDetailsSection  userDetailsSection;
	private TransComposite body;
	
	public UsersPage( Composite parent, IAdminDashboard dashboard ) {
		super( "userspage", parent, dashboard );
	}

	/**
	 * @see ConsoleDetailsPage#createContents()
	 */
	public void createContents() {
		ITransBrandingProvider branding = dashboard.getBranding();
		
		body = new TransComposite( "userstabbody", branding, this );
		body.setAccessControl( new SystemUsersAccessControl() );
		// Two equal-width columns; since GridLayout fills cells in creation order, usersSection
		// ends up left and userDetailsSection right.
		body.setLayout( GridLayoutUtil.toNoMarginLayout( new GridLayout( 2, true )));
		body.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ));
		
		usersSection  = new UsersSection( dashboard );
		
		usersSection.createControls( body );
		
		// Must be created after usersSection, which it takes as a constructor argument.
		userDetailsSection  = new UserDetailsSection( dashboard, usersSection );
		
		userDetailsSection.createControls( body );
		
		// connect user details section to users section
		usersSection.addSelectionChangeListener( userDetailsSection );
		
		// populate the users table
		usersSection.populate();
	}
	
	/**
	 * @see ConsoleDetailsPage#setPageLayout()
	 */
	protected void setPageLayout() {
		setLayout( GridLayoutUtil.toPageLayout( new GridLayout( 1, true )));
		GridData gd = new GridData( SWT.FILL, SWT.FILL, true, true);
		// The width hint asks for about 400 pixels; the fill flags still let the page grow with
		// its parent.
		gd.widthHint = 400;
		setLayoutData(gd);
	}

	/**
	 * @see ConsoleDetailsPage#getPageMessage()
	 */
	public String getPageMessage() {
		return "View and manage the users of this system.";
	}

	/**
	 * @see ConsoleDetailsPage#getPageTitle()
	 */
	public String getPageTitle() {
		return "User Administration";
	}

	public Image getPageImage() {
		return Activator.getImage(TITLE_IMAGE_SIZE,
				getConfiguration().get(UsersKeys.USERS_PAGE_IMAGE));
	}

	/**
	 * @see ConsoleDetailsPage#aboutToShow()
	 */
	public void aboutToShow() {
		// Repopulates only when the master node is a UsersNode and the contents already exist;
		// usersSection stays null until createContents has run.
		if( getMasterNode() == null )
			return;

		if( !(getMasterNode() instanceof UsersNode))
			return;
		
		if( usersSection != null )
			usersSection.populate();
	}
}
