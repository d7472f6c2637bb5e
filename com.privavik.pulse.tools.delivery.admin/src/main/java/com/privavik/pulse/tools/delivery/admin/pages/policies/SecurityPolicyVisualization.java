/*
 * Renders each security policy as a titled row: a bold title, a subtitle summarising what the
 * policy allows and denies, a fixed policy icon, and a right-aligned marker on the system default
 * policy. getSubtitle sorts the expiration, changes and updates settings into an allow list and a
 * deny list. For each entry, setupBuffer writes the allow or deny prefix the first time and a
 * comma after that, and the two lists are joined with "; ".
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TitledItemTransTableVisualization;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.config.DefaultPolicies;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicyEndUserFromSite;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicyOnUpdate;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public class SecurityPolicyVisualization extends TitledItemTransTableVisualization<SecurityPolicy> {
	/**
	 * The X size of this image, passed to the superclass, also sets the width reserved for the
	 * icon.
	 */
	private static final ImageSize IMAGE_SIZE = ImageSize.SIZE_32x32;

	private Font titleFont;
	private final IAdminDashboard dashboard;
	
	public SecurityPolicyVisualization( IAdminDashboard dashboard ) {
		super( "securitypolicies", dashboard.getBranding(), IMAGE_SIZE.getX() );
		this.dashboard = dashboard;
	}

	@Override
	protected String getTitle( SecurityPolicy item ) {
		return item.getTitle();
	}
		
	@Override
	protected String getSubtitle( SecurityPolicy policy ) {
		IConfigurationContext configuration = dashboard.getConfiguration();
		StringBuffer allowedString = new StringBuffer();
		StringBuffer deniedString = new StringBuffer();
		
		// Each of the three settings contributes only when the policy has it, so a missing setting
		// appears in neither list.
		if( policy.hasOnExpiration() ) {
			if( policy.getOnExpiration().hasAllowUse() ) {
				setupBuffer( allowedString, true );
				allowedString.append( configuration.get( SecurityPoliciesKeys.POLICY_SUBTITLE_EXPIRATION ) );
			}
			else {
				setupBuffer( deniedString, false );
				deniedString.append( configuration.get( SecurityPoliciesKeys.POLICY_SUBTITLE_EXPIRATION ) );
			}
		}
		
		if( policy.hasEndUserFromSite() ) {
			SecurityPolicyEndUserFromSite endUserFromSite = policy.getEndUserFromSite();
			if( endUserFromSite.hasAllowAll() || endUserFromSite.hasAllowFromSites() ) {
				setupBuffer( allowedString, true );
				allowedString.append( configuration.get( SecurityPoliciesKeys.POLICY_SUBTITLE_CHANGES ) );
			}
			else {
				setupBuffer( deniedString , false );
				deniedString.append( configuration.get( SecurityPoliciesKeys.POLICY_SUBTITLE_CHANGES ) );
			}
		}
		
		if( policy.hasOnUpdate() ) {
			SecurityPolicyOnUpdate onUpdate = policy.getOnUpdate();
			if( onUpdate.hasAsDesired() || onUpdate.hasAllowDelayed() ) {
				setupBuffer( allowedString, true );
				allowedString.append( configuration.get( SecurityPoliciesKeys.POLICY_SUBTITLE_UPDATES ) );
			}
			else {
				setupBuffer( deniedString, false );
				deniedString.append( configuration.get( SecurityPoliciesKeys.POLICY_SUBTITLE_UPDATES ) );
			}
		}
		
		// For example, with expiration allowing use, changes denied and updates as desired, the
		// result is the allow prefix, the expiration text, a comma and the updates text, then ";
		// ", then the deny prefix and the changes text.
		StringBuffer fullString = new StringBuffer();
		fullString.append( allowedString.toString() );
		// The separator is added only when both lists have text, and a policy with none of the
		// three settings gets an empty subtitle.
		if( allowedString.length() > 0 && deniedString.length() > 0 ) {
			fullString.append( "; " );
		}
		fullString.append( deniedString.toString() );
		
		return fullString.toString();
	}

	/**
	 * An empty buffer gets the allow or deny prefix for its list, and a non-empty one gets a
	 * comma, so the caller always appends its label straight afterwards.
	 */
	private void setupBuffer( StringBuffer buffer, boolean allow ) {
		IConfigurationContext configuration = dashboard.getConfiguration();
		if( buffer.length() > 0 ) {
			buffer.append( ", " );
		}
		else {
			if( allow ) {
				buffer.append( configuration.get( SecurityPoliciesKeys.POLICY_SUBTITLE_ALLOW ) );
			}
			else {
				buffer.append( configuration.get( SecurityPoliciesKeys.POLICY_SUBTITLE_DENY ) );
			}
		}
	}

	@Override
	protected Image getImage( SecurityPolicy item ) {
		return Activator.getImage( IMAGE_SIZE, dashboard.getConfiguration().get( SecurityPoliciesKeys.POLICY_ICON ) );
	}
	
	@Override
	protected Image getRightAlignedImage( SecurityPolicy policy ) {
		// The default is fetched from the system configuration on every call and matched by id, so
		// the marker follows changes to the default.
		DefaultPolicies defaultPolicies = AdminConsoleRoot.getRoot().getSystemConfiguration().getDefaultPolicies();
		
		if( policy.getId().equals( defaultPolicies.getSecurityPolicy().getId() ) ) {
			return Activator.getImage( ImageSize.SIZE_24x24, dashboard.getConfiguration().get( AdminConsoleKeys.COMMON_DEFAULT_24 ) );
		}
		
		return null;
	}
	
	@Override
	protected Font getTitleFont( SecurityPolicy policy ) {
		// The bold font is created once, on first use, and reused for every row; the viewer's
		// table must exist by then.
		if( titleFont == null ) {
			titleFont = dashboard.getToolkit().createManagedFont( viewer.getTable(), SWT.NORMAL, SWT.BOLD );
		}
		return titleFont;
	}
}
