/*
 * Base for actions that make a selected policy the default; subclasses supply the text key and the
 * enablement test. Selection events go through updateEnablement, which disables the action on an
 * empty selection and otherwise asks shouldEnable. The group is redrawn only when the enabled
 * state flips. wasPromoted lets subclasses check whether an object's version history holds a 1.0
 * commit.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.trans.ui.ITransUpdatingSelectionAwareAction;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.common.delivery.model.metavc.History;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.graphics.Image;

public abstract class SetDefaultPolicyAction implements ITransUpdatingSelectionAwareAction {
	private IAdminDashboard dashboard;
	private TransGroup group;
	/**
	 * The action starts disabled until the first selection update.
	 */
	private boolean enabled = false;
	
	public SetDefaultPolicyAction( IAdminDashboard dashboard, TransGroup group ) {
		this.dashboard = dashboard;
		this.group = group;
	}
	
	public Image getImage() {
		return dashboard.getImages().get( AdminConsoleKeys.COMMON_DEFAULT_16 );
	}
	
	@Override
	public String getText() {
		return dashboard.getConfiguration().get( getActionTextKey() );
	}
	
	@Override
	public final void selectionChanged(SelectionChangedEvent event) {
		updateEnablement( (IStructuredSelection)event.getSelection() );
	}
	
	@Override
	public void updateEnablement( IStructuredSelection selection ) {
		boolean oldEnabledState = enabled;
		if( selection.isEmpty() ) {
			enabled = false;
		}
		else {
			enabled = shouldEnable( selection );
		}
		// Redrawing only on a change avoids repainting the group for every selection event.
		if( oldEnabledState != enabled ) {
			group.redraw();
		}
	}
	
	@Override
	public boolean isEnabled() {
		return enabled;
	}
	
	protected IAdminDashboard getDashboard()  {
		return dashboard;
	}
	
	protected abstract TextKey getActionTextKey();
	protected abstract boolean shouldEnable( IStructuredSelection selection );
	
	/**
	 * Determines whether a versioned object was promoted
	 */
	protected boolean wasPromoted( VersionedModelObject versionedObject ) {
		History history = DeliveryDataService.getInstance().getVersionHistoryFor( versionedObject );
		if( history == null ) {
			// no history available, treat as not promoted
			return false;
		}
		else {
			for( Commit commit : history.getVersions() ) {
				// The version's text form must equal "1.0" exactly, so "1.0.0" would not match. A
				// history of 0.1, 0.2 and 1.0 returns true, and an empty history returns false.
				if( commit.getVersion().toString().equals( "1.0" ) ) {
					// a 1.0 version marks a promotion
					return true;
				}
			}
			
			return false;
		}
	}
}
