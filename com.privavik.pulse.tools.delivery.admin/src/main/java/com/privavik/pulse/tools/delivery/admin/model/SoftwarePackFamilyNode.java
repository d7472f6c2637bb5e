/*
 * Tree node for one software pack family. The constructor searches the familyDetailsPage extension
 * point for an element whose id equals the family id, and keeps that element's page class and
 * label. createDetailsPage later instantiates the page class reflectively. canReveal matches the
 * family itself, any of its packs, or any object whose primary pack reference is one of those
 * packs.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackFamily;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AdvancedTeamDelegationHelper;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Composite;

public class SoftwarePackFamilyNode extends AbstractMasterNode
        implements IIdentifiedMasterNode {

    /**
     * Loaded from the contributing bundle in the constructor; it is never null afterwards, because
     * the constructor throws instead.
     */
    private Class<?> pageClass;
    /**
     * Comes from the matching element whose class loaded; it is null if that element has no label
     * attribute.
     */
    private String label;

    public SoftwarePackFamilyNode(AbstractMasterNode parent,
            IAdminDashboard dashboard, SoftwarePackFamily softwarePackFamily) {
        super(parent, dashboard);
        setModelObject(softwarePackFamily);

        IConfigurationElement detailsElements[] = Platform.getExtensionRegistry()
                .getConfigurationElementsFor(
                        "com.privavik.pulse.tools.delivery.admin.familyDetailsPage");

        // A failed class load is reported and the loop moves on, so a later element with the same
        // id can still supply the page; the first successful load ends the search.
        for (IConfigurationElement element : detailsElements) {
            if (softwarePackFamily.getId()
                    .equals(element.getAttribute("id"))) {
                IContributor contributor = element.getContributor();
                label = element.getAttribute("label");
                String className = element.getAttribute("class");
                try {
                    // Loads the class through the bundle named by the contributor, so the class
                    // must be visible from that bundle.
                    pageClass = Platform.getBundle(contributor.getName())
                            .loadClass(className);
                    break;
                } catch (Exception e) {
                    DeliveryErrorService.getDefault().handle(
                            4, 0, "Could not create family details page [id:"
                                    + softwarePackFamily.getId() + ", class:"
                                    + className + "]",
                            e);
                }
            }
        }

        // Reached when no element carries this family's id, or when every matching class failed to
        // load; the node cannot be built in either case.
        if (pageClass == null) {
            throw new RuntimeException("Unable to find binding for page class");
        }
    }

    public SoftwarePackFamily getSoftwarePackFamily() {
        return (SoftwarePackFamily) getModelObject();
    }

    public String getLabel() {
        return label;
    }

    protected ConsoleDetailsPage createDetailsPage(Composite parent) {
        ConsoleDetailsPage result = null;
        try {
            // The page class needs a public (Composite, IAdminDashboard) constructor; any
            // reflective failure is reported, leaves result null and then surfaces as the
            // exception below.
            result = (ConsoleDetailsPage) pageClass
                    .getConstructor(new Class[] { Composite.class,
                            IAdminDashboard.class })
                    .newInstance(parent, dashboard);
        } catch (Exception e) {
            DeliveryErrorService.getDefault()
                    .handle(
                            4, 0, "Could not create pack details page [id:"
                                    + getSoftwarePackFamily().getId()
                                    + ", class:" + pageClass.getName() + "]",
                            e);
        }
        if (result == null) {
            throw new IllegalStateException(
                    "A details page has not been defined for software pack version ["
                            + label + "]");
        }
        return result;
    }

    /**
     * Tests the type of modelObject in order; any other type, and null, is not revealed by this
     * node.
     */
    public boolean canReveal(Object modelObject) {
        if (modelObject instanceof SoftwarePackFamily) {
            return getModelObject().equals(modelObject);
        }
        if (modelObject instanceof SoftwarePack) {
            return getSoftwarePackFamily().getPacks()
                    .contains(modelObject);
        }
        // Matches a capability through the primary pack reference of its delivery package, the
        // same test used below for delivery packages and open-details requests.
        if (modelObject instanceof PackageCapability) {
            return getSoftwarePackFamily().getPacks().contains(
                    AdvancedTeamDelegationHelper.getPrimaryPackReference(
                            ((PackageCapability) modelObject)
                            .getDeliveryPackage()));
        }
        if (modelObject instanceof DeliveryPackage) {
            return getSoftwarePackFamily().getPacks()
                    .contains(
                            AdvancedTeamDelegationHelper
                                    .getPrimaryPackReference(
                                            (DeliveryPackage) modelObject));
        }
        if (modelObject instanceof OpenPackageDetailsTab) {
            OpenPackageDetailsTab open = (OpenPackageDetailsTab) modelObject;
            return getSoftwarePackFamily().getPacks()
                    .contains(
                            AdvancedTeamDelegationHelper
                                    .getPrimaryPackReference(
                                            open.getDeliveryPackage()));
        }
        if (modelObject instanceof AddNewPackageForFamily) {
            AddNewPackageForFamily familyAdd = (AddNewPackageForFamily) modelObject;
            return getModelObject()
                    .equals(familyAdd.getSoftwarePackFamily());
        }
        return false;
    }

    /**
     * For example, a family with id "abc" gets the node id "family::abc".
     */
    public String getNodeId() {
        return "family::" + ((SoftwarePackFamily) getModelObject()).getId();
    }
}
