/*
 * Tree node for a single software pack. Its label is a configured pattern filled with the pack's
 * branding title, except for the pack with id "eclipse-standard". createDetailsPage finds the
 * newest pack version, takes that version's details binding id and resolves it through the
 * packDetailsPage extension point to a page class, which it instantiates reflectively while
 * recording the contributing bundle. canReveal answers whether a requested object is this pack or
 * points to it through a primary pack reference.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AdvancedTeamDelegationHelper;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackDetailsKeys;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackDetailsPage;

import java.text.MessageFormat;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Composite;
import org.osgi.framework.Version;

public class SoftwarePackNode extends AbstractMasterNode
        implements IIdentifiedMasterNode {

    /**
     * Name of the bundle that supplied the most recently created page; null until
     * createDetailsPage succeeds.
     */
    private String pageContributorBundleId;

    public SoftwarePackNode(AbstractMasterNode parent,
            IAdminDashboard dashboard, SoftwarePack softwarePack) {
        super(parent, dashboard);
        setModelObject(softwarePack);
    }

    public SoftwarePack getSoftwarePack() {
        return (SoftwarePack) getModelObject();
    }

    public String getLabel() {
        if (getSoftwarePack().getId()
                .equals("eclipse-standard")) {
            return "Eclipse IDE Packages";
        }
        // The branding title fills {0} in the configured pattern, so "{0} Details" with the title
        // "Acme" gives "Acme Details".
        String label = dashboard.getConfiguration()
                .get(SoftwarePackDetailsKeys.NODE_LABEL);
        try {
            return MessageFormat.format(label,
                    getSoftwarePack().getBranding().getTitle());
        } catch (NullPointerException npe) {
            return "FIXME";
        }
    }

    protected ConsoleDetailsPage createDetailsPage(Composite parent) {
        String detailsId = null;
        Version latest = null;
        // use the details binding of the newest pack version
        for (SoftwarePackVersion packVersion : getSoftwarePack()
                .getVersions()) {
            if (latest == null
                    || packVersion.getVersion().compareTo(latest) > 0) {
                detailsId = packVersion.getBindings().getDetails().getId();
                latest = packVersion.getVersion();
            }
        }
        // Happens when the pack has no versions, or when the selected version's details id is
        // null.
        if (detailsId == null) {
            throw new IllegalStateException(
                    "A details ID has not been defined for software pack version ["
                            + getSoftwarePack().getBranding().getTitle()
                            + "]");
        }

        SoftwarePackDetailsPage result = null;
        IConfigurationElement detailsElements[] = Platform.getExtensionRegistry()
                .getConfigurationElementsFor(
                        "com.privavik.pulse.tools.delivery.admin.packDetailsPage");
        // Elements are tried in registry order; one whose class fails to load or construct is
        // reported and skipped, and the first success ends the loop.
        for (IConfigurationElement element : detailsElements) {
            if (detailsId.equals(element.getAttribute("id"))) {
                IContributor contributor = element.getContributor();
                String className = element.getAttribute("class");
                try {

                    Class<?> pageClass = Platform
                            .getBundle(contributor.getName())
                            .loadClass(className);
                    // The class must be a SoftwarePackDetailsPage with a public (Composite,
                    // IAdminDashboard) constructor; a wrong type throws ClassCastException, which
                    // is caught and reported like any other failure.
                    result = (SoftwarePackDetailsPage) pageClass
                            .getConstructor(new Class[] { Composite.class,
                                    IAdminDashboard.class })
                            .newInstance(parent, dashboard);
                    // Set only after the page is built, so a failed attempt leaves the previous
                    // value in place.
                    pageContributorBundleId = contributor.getName();

                    break;
                } catch (Exception e) {
                    DeliveryErrorService.getDefault().handle(
                            4, 0, "Could not create pack details page [id:" + detailsId
                                    + ", class:" + className + "]",
                            e);
                }
            }
        }
        // Means no element matched the id, or every matching element failed.
        if (result == null) {
            throw new IllegalStateException(
                    "A details page has not been defined for software pack version ["
                            + getSoftwarePack().getBranding().getTitle()
                            + "]");
        }
        return result;
    }

    public String getPageContributorBundleId() {
        return pageContributorBundleId;
    }

    /**
     * Unlike the family node, this does not match a SoftwarePackFamily; unknown types and null
     * return false.
     */
    public boolean canReveal(Object modelObject) {
        if (modelObject instanceof SoftwarePack) {
            return getModelObject().equals(modelObject);
        }
        if (modelObject instanceof PackageCapability) {
            return getModelObject()
                    .equals(AdvancedTeamDelegationHelper
                            .getPrimaryPackReference(
                                    ((PackageCapability) modelObject)
                                            .getDeliveryPackage()));
        }
        if (modelObject instanceof DeliveryPackage) {
            return getModelObject()
                    .equals(AdvancedTeamDelegationHelper
                            .getPrimaryPackReference(
                                    (DeliveryPackage) modelObject));
        }
        if (modelObject instanceof OpenPackageDetailsTab) {
            OpenPackageDetailsTab open = (OpenPackageDetailsTab) modelObject;
            return getModelObject()
                    .equals(AdvancedTeamDelegationHelper
                            .getPrimaryPackReference(
                                    open.getDeliveryPackage()));
        }
        if (modelObject instanceof AddNewPackageForPack) {
            AddNewPackageForPack packAdd = (AddNewPackageForPack) modelObject;
            return getModelObject().equals(packAdd.getSoftwarePack());
        }
        return false;
    }

    /**
     * For example, pack id "abc" gives "softwarepack::abc", which cannot collide with family ids
     * prefixed "family::".
     */
    public String getNodeId() {
        return "softwarepack::" + getSoftwarePack().getId();
    }

}
