/*
 * Builds the notifications tab of the package details page as a one-column composite holding two
 * sections stacked vertically. The notifications list on top grows in both directions. The details
 * section below it fills the width but keeps its natural height. Selection changes in the list are
 * forwarded to the details section, so choosing an entry drives what the details show. Both
 * sections are registered through addTabSection, and getControl hands back the outer composite for
 * the page to place.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.ModelObjectSectionContainer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PackageNotificationsTabPage extends ModelObjectSectionContainer
{

    private TransComposite composite;

    public PackageNotificationsTabPage(PackageDetailsPage page, Composite composite)
    {
        super(page.getDashboard());
        
        this.composite = new TransComposite( "notificationstab", dashboard.getBranding(), composite );
        this.composite.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
        // Starts from one equal-width column, applies the shared tab defaults, then overrides only
        // the top margin.
        GridLayout gridLayout = GridLayoutUtil.toTabLayout(new GridLayout(1, true));
        gridLayout.marginTop = 4;
        this.composite.setLayout( gridLayout );
        
        TransComposite notificationsTopRightComposite = new TransComposite( "notificationsTop", dashboard.getBranding(), this.composite );
        notificationsTopRightComposite.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
        notificationsTopRightComposite.setLayout( GridLayoutUtil.toPageLayout(new GridLayout()) );
        PackageNotificationsSection notificationsSection = new PackageNotificationsSection(dashboard);
        addTabSection(notificationsSection, notificationsTopRightComposite );
        
        TransComposite notificationsDetailsBottomRightComposite = new TransComposite( "notificationsBottom", dashboard.getBranding(), this.composite );
        // Grabs horizontal space only, so the remaining vertical space goes to the list above.
        notificationsDetailsBottomRightComposite.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false ) );
        notificationsDetailsBottomRightComposite.setLayout( GridLayoutUtil.toPageLayout(new GridLayout()) );
        PackageNotificationsDetailsSection notificationDetailsSection = new PackageNotificationsDetailsSection(dashboard);
        addTabSection(notificationDetailsSection, notificationsDetailsBottomRightComposite );
        // Wired after both sections exist, so the details section receives every selection change
        // made in the list.
        notificationsSection.addSelectionChangedListener( notificationDetailsSection );

    }

    @Override
    public Control getControl()
    {
        return composite;
    }

}
