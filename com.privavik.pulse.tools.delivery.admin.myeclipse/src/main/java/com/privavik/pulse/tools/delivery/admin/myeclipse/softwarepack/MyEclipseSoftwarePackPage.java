/*
 * Builds the MyEclipse variant of the single software pack page: a two-column grid with a packages
 * section, a license usage section and a metrics section, under system-wide delivery package
 * access control. createContents must run before addOpenListener, since listeners are handed to
 * the packages section created there. The page message is read from the page configuration.
 */
package com.privavik.pulse.tools.delivery.admin.myeclipse.softwarepack;

import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.SystemWideDeliveryPackageAccessControl;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.LicenseUsageSection;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.MetricsSection;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.PackagesSection;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackDetailsKeys;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackPage;

import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class MyEclipseSoftwarePackPage extends SoftwarePackPage {

    /**
     * Set in createContents and used by addOpenListener; null before then.
     */
    private PackagesSection packagesSection;
    
    public MyEclipseSoftwarePackPage(Composite parent, IAdminDashboard dashboard,
        SoftwarePackDetailsPage stackedPage) {
        super(parent, dashboard, stackedPage);
    }
    
    public void setPageLayout() {
        // Two columns of equal width, since the GridLayout's second argument is true.
        setLayout(GridLayoutUtil.toPageLayout(
            new GridLayout(2, true)
        ));
    }

    public void createContents() {
        setAccessControl(new SystemWideDeliveryPackageAccessControl());
        
        // Stored in the field as well as added, so that open listeners can be attached to this
        // section later.
        packagesSection = new PackagesSection(this, branding, getDashboard(), true);
        addSection(packagesSection);   
        
        addSection(new LicenseUsageSection(this, dashboard, getConfiguration()));
        addSection(new MetricsSection(this, branding, getConfiguration(), getDashboard()));
    }
    
    public void addOpenListener(IOpenListener listener) {
        // Calling this before createContents throws NullPointerException, because packagesSection
        // is still null.
        packagesSection.addOpenListener(listener);
    }

    @KeyMeta(name = "software.pack.page.myeclipse.message")
    TextKey SOFTWARE_PACK_PAGE_MYECLIPSE_MESSAGE = new TextKey();
    
    @Override
    public String getPageMessage() {
        // The message text is looked up in the page configuration under the
        // SoftwarePackDetailsKeys MyEclipse message key.
        return getConfiguration().get(SoftwarePackDetailsKeys.SOFTWARE_PACK_PAGE_MYECLIPSE_MESSAGE);
    }
}
