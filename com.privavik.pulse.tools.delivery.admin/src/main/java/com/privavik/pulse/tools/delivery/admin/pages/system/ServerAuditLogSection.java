/*
 * Builds a titled group box for the server audit log inside a dashboard page and returns it as the
 * section's control; the title is read from the dashboard configuration under
 * SystemKeys.SERVER_AUDIT_LOG_SECTION, and the selected master node is not used.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.tools.delivery.admin.model.AbstractMasterNode;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.IDetailsSection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ServerAuditLogSection implements IDetailsSection {

	private TransGroup group;
	
	public ServerAuditLogSection( Composite parent, IAdminDashboard dashboard ) {
		ITransBrandingProvider branding = dashboard.getBranding();
	    group = new TransGroup( "auditloggroup", branding, parent );
	    GridLayout layout = GridLayoutUtil
                .toGroupLayout(new GridLayout());
	    group.setLayout( layout );
	    
	    GridData layoutData = new GridData( SWT.FILL, SWT.FILL, true, true );
	    // With fill and grab set in both directions, this 100-pixel height hint is the preferred
	    // height the grid layout starts from before it shares out any extra space.
	    layoutData.heightHint = 100;
	    group.setLayoutData( layoutData );
	    
	    group.setText( dashboard.getConfiguration().get( SystemKeys.SERVER_AUDIT_LOG_SECTION ) );		
	}
	

	@Override
	public Control getControl() {
		return group;
	}
	
	@Override
	public void setMasterNode( AbstractMasterNode node ) {
		
	}

}
