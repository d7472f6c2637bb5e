/*
 * Builds a console details page with two linked package sections: a principal section, and a
 * secondary section constructed with a reference to it. Each section's table viewer notifies the
 * other on every selection change, so choosing a package in one updates the other. The page image,
 * title and message come from configuration keys and are refreshed whenever a master node is
 * assigned.
 */
package com.privavik.pulse.tools.delivery.admin.delegation;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.TeamDelegationAccessControl;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.model.AbstractMasterNode;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.introduction.IntroductionPageInfo;
import com.privavik.pulse.tools.delivery.admin.pages.introduction.IntroductionPagesKeys;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class TeamDelegationDetailsPage extends ConsoleDetailsPage {

    private PrincipalDeliveryPackagesSection principalPackagesSection;
    private SecondaryDeliveryPackagesSection secondaryPackagesSection;

	public TeamDelegationDetailsPage(String id, Composite pageContainer, IAdminDashboard dashboard) {
		super(id, pageContainer, dashboard);
	}

	@Override
	public void createContents() {
        setAccessControl( new TeamDelegationAccessControl( ) );
		
		principalPackagesSection = new PrincipalDeliveryPackagesSection(branding, getDashboard());
		addSection( principalPackagesSection );
		principalPackagesSection.createControls( this );

		
		secondaryPackagesSection = new SecondaryDeliveryPackagesSection(branding, getDashboard(), principalPackagesSection);
		secondaryPackagesSection.createControls(this);
		
		// The listeners are wired only after both sections have created their controls, because
		// each needs the other's viewer to exist.
		principalPackagesSection.getPackagesViewer().addSelectionChangedListener( secondaryPackagesSection );
		secondaryPackagesSection.getPackagesViewer().addSelectionChangedListener( principalPackagesSection );
	}
		
	@Override
	public void setMasterNode(AbstractMasterNode node) {
		super.setMasterNode(node);
		
		// Refreshes the header image, title and message once the node is set.
		updatePageImage();
		updatePageTitle();
		updatePageMessage();
	}

	@Override
	public Image getPageImage() {
		return Activator.getImage( TITLE_IMAGE_SIZE, getConfiguration().get( TeamDelegationKeys.DELEGATION_PAGE_IMAGE ) );
	}

	@Override
	public String getPageTitle() {
		return getConfiguration().get( TeamDelegationKeys.DELEGATION_PAGE_TITLE );
	}

	@Override
	public String getPageMessage() {
		return getConfiguration().get( TeamDelegationKeys.DELEGATION_PAGE_MESSAGE );
	}

	@Override
	public void selectAndReveal( Object element ) {
		// A DeliveryPackage is selected in the principal section; null or any other object falls
		// back to selecting the first principal package.
		if (element != null && element instanceof DeliveryPackage){
			DeliveryPackage deliveryPackage = (DeliveryPackage) element;
			principalPackagesSection.setSelection(deliveryPackage);
		} else{
			principalPackagesSection.selectFirst();
		}
	}

	@Override
    public IntroductionPageInfo getIntroductionInfo()
    {
        return new IntroductionPageInfo ( 
                IntroductionPagesKeys.TEAM_DELEGATION_LINK,
                IntroductionPagesKeys.TEAM_DELEGATION_IMAGE,
                "introduction.pages.team.delegation" );
    }

}
