/*
 * Builds the MyEclipse variant of the software pack family page. It is a two-column grid holding a
 * packages section, a license usage section and a metrics section, under system-wide delivery
 * package access control. The page message is read from the page configuration. The title image
 * depends on the family held in the stacked page's master node: it prefers the branding of the
 * newest pro pack version, then the newest version of any pack. It falls back to the configured
 * page image when nothing is selected or no pack has a version. Open listeners are forwarded to
 * the packages section, so they can only be added once createContents has built it.
 */
package com.privavik.pulse.tools.delivery.admin.myeclipse.softwarepack;

import com.privavik.pulse.common.delivery.model.IImagesSource;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.SystemWideDeliveryPackageAccessControl;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.model.SoftwarePackFamilyNode;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.LicenseUsageSection;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.MetricsSection;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.PackagesSection;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackDetailsKeys;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackFamilyDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackFamilyPage;

import java.util.SortedSet;

import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class MyEclipseSoftwarePackFamilyPage extends SoftwarePackFamilyPage {

    /**
     * Kept so addOpenListener can reach the packages section; it stays null until createContents
     * runs.
     */
    private PackagesSection packagesSection;
    
    public MyEclipseSoftwarePackFamilyPage(Composite parent, IAdminDashboard dashboard,
        SoftwarePackFamilyDetailsPage stackedPage) {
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
        
        // Stored in the field as well as added, because addOpenListener forwards listeners to this
        // section.
        packagesSection = new PackagesSection(this, branding, getDashboard(), true);
        addSection(packagesSection);   
        
        addSection(new LicenseUsageSection(this, dashboard, getConfiguration()));
        addSection(new MetricsSection(this, branding, getConfiguration(), getDashboard()));
    }

    public void addOpenListener(IOpenListener listener) {
        // Forwards to the packages section; calling it before createContents throws
        // NullPointerException on the null field.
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
    
    @Override
    public Image getPageImage() {
        // Without a master node the configured page image is used.
        if (stackedPage.getMasterNode() == null) {
            // no selection made
            return Activator.getImage(TITLE_IMAGE_SIZE, this.getConfiguration().get(
                SoftwarePackDetailsKeys.PAGE_IMAGE));
        } else {
            // The master node is cast to SoftwarePackFamilyNode, so it must be that type; packs
            // are visited in the sorted set's order.
            SortedSet<SoftwarePack> packs
                = ((SoftwarePackFamilyNode) stackedPage.getMasterNode()).getSoftwarePackFamily().getPacks();
            
            SoftwarePackVersion proVersion = null;
            SoftwarePackVersion newestVersion = null;
            // One pass tracks two maxima: the highest latest version among packs whose id starts
            // with myeclipse-pro, and the highest latest version overall. Strict less-than keeps
            // the first one seen on ties. Example: a pro pack at 2.0 and another pack at 3.0 give
            // proVersion 2.0 and newestVersion 3.0, and the pro branding is chosen.
            for (SoftwarePack pack: packs) {
                SoftwarePackVersion latestVersion = pack.getLatestVersion();
                // Packs without any version are skipped, so they affect neither maximum.
                if (latestVersion == null)
                    continue;
                
                if (   pack.getId().startsWith("myeclipse-pro")
                    && (proVersion == null 
                        || proVersion.getVersion().compareTo(latestVersion.getVersion()) < 0))
                {
                    proVersion = latestVersion;
                }
                
                if (newestVersion == null
                    || newestVersion.getVersion().compareTo(latestVersion.getVersion()) < 0)
                {
                    newestVersion = latestVersion;
                }
            }
            
            // newestVersion is null only when every pack was skipped or the set is empty;
            // proVersion is then null too, so this check must come first.
            if (newestVersion == null){
                // no pack has a version
                return Activator.getImage(TITLE_IMAGE_SIZE, this.getConfiguration().get(
                    SoftwarePackDetailsKeys.PAGE_IMAGE));
            } else if (proVersion != null) {
                //use pro image if available
                return Activator.getImage(TITLE_IMAGE_SIZE, new IImagesSource[]{proVersion.getBranding()});
            } else {
                //otherwise, use the image of the newest version
                return Activator.getImage(TITLE_IMAGE_SIZE, new IImagesSource[]{newestVersion.getBranding()});
            }
        }
    }
}
