/*
 * Renders the software chosen for a delivery package as one headerless table column, with a title
 * and an icon for each row. getText and getImage use the same type dispatch to resolve each row
 * against the AdminConsoleRoot singleton. The row types are exposed IUs from a pack or a
 * third-party library, exposed software, IDValue options or components, and environmental policy
 * components. findPack, getPackByID and primaryPack pick the pack or pack version to search.
 * compare sorts by category first, then by the text getText returns for a null column.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransTableRenderer;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransTableRowRenderer;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackVersions;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTask;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicyComponent;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.ThirdPartyLibrarySoftwareUtil;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AdvancedTeamDelegationHelper;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.libraries.LibrariesKeys;


import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Version;

public class SelectedSoftwareVisualization extends
        TraditionalTransTableVisualization<ModelObject, SelectedSoftwareVisualization.Columns> {

    /**
     * There is only one column, TITLE. getColumnLayoutData gives it all the weight, and
     * getColumnHeader gives it an empty header.
     */
    public enum Columns {
        TITLE,
    };

    private final ImageSize imageSize;

    private final IAdminDashboard dashboard;
    /**
     * When true, getPackByID also resolves simulated packs, which affects only the text. getImage
     * always calls getRawOrSimulatedPackByID, and findPack always calls the plain getPackByID.
     */
    private boolean includeSimulatedPacks;
    /**
     * Holds the SWT style bits, which getStyleBits returns unchanged.
     */
    private int style;

    public SelectedSoftwareVisualization(IAdminDashboard dashboard, ImageSize size, boolean includeSimulatedPacks, int style) {
        // The table id, the dashboard's branding and the column enum go to the superclass, so
        // dashboard must not be null here.
        super("selectedsoftware", dashboard.getBranding(), Columns.class);
        this.dashboard = dashboard;
        this.imageSize = size;
        this.includeSimulatedPacks = includeSimulatedPacks;
        this.style = style;
    }

    /**
     * compare passes a null column, which changes only the IDValue-under-software case. Types that
     * match no branch give an empty string.
     */
    public String getText(ModelObject object, Columns column) {

        AdminConsoleRoot root = AdminConsoleRoot.getRoot();
        if (object instanceof DeliveryPackageIncludeExposedIU) {
            DeliveryPackageIncludeExposedIU delivered = (DeliveryPackageIncludeExposedIU) object;
            switch (delivered.getFrom()) {
                case PACK:
                    // A missing pack or a missing IU leaves the switch and ends at the "Unbound:"
                    // text.
                    SoftwarePack iuPack = getPackByID(root, delivered.getReference());
                    ExposedIU ui = iuPack == null ? null : iuPack.getExposedIUByID(delivered.getId());
                    if (ui != null)
                        return ui.getTitle();
                    break;

                case LIBRARY:
                    ThirdPartyLibrary lib = root.getThirdPartyLibraryByID(delivered.getReference());
                    if (lib != null) {
                        // Only the library's last version is searched, matching on installable
                        // unit id. An IU that exists only in an older version is therefore
                        // reported as Unbound.
                        for (ExposedIU _ui : lib.getVersions().last().getExposed()) {
                            if (_ui.getInstallableUnitId().equals(delivered.getId())) {
                                return ThirdPartyLibrarySoftwareUtil.getTitle(_ui, root);
                            }
                        }
                    }
                    break;
            }
            // Both sources reach this line when nothing matched, and any other source value
            // reaches it too.
            return "Unbound: " + delivered.getId();
        } else if (object instanceof DeliveryPackageIncludeExposedSoftware) {
            DeliveryPackageIncludeExposedSoftware software = (DeliveryPackageIncludeExposedSoftware) object;
            SoftwarePack softPack = getPackByID(root, software.getReference());
            ExposedSoftware soft = softPack == null ? null : softPack.getExposedSoftwareByID(software.getId());
            // An unresolved pack or software gives an empty title, not an "Unbound:" label.
            return soft == null ? "" : soft.getName();
        } else if (object instanceof IDValue) {
            IDValue value = (IDValue) object;

            if (value.getParent() instanceof DeliveryPackageIncludeExposedSoftware) {
                DeliveryPackageIncludeExposedSoftware vSoftware = (DeliveryPackageIncludeExposedSoftware) value.getParent();
                SoftwarePack vPack = getPackByID(root, vSoftware.getReference());
                ExposedSoftware soft = vPack == null ? null : vPack.getExposedSoftwareByID(vSoftware.getId());
                if (soft == null)
                    return "";
                // Suppose software "A" has an option titled "B". For sorting (null column) this
                // gives "A: B", so options sort beside their software. In the cell it gives "
                // w/B", indented beneath the software.
                if (column == null) {
                    return soft.getName() + ": " + soft.getTitleForOptionalID(value.getId());
                } else {
                    return "  w/" + soft.getTitleForOptionalID(value.getId());
                }
            } else {
                // Any other IDValue is read as a component id of the primary pack version, which
                // requires the viewer input to be a DeliveryPackage.
                SoftwarePackVersion pv = primaryPack(((DeliveryPackage) viewer.getInput()));
                SoftwarePackVersionComponent com = pv.getComponentByID(((IDValue) object).getId());
                if (com != null) {
                    return com.getBranding().getTitle();
                }
                return "Unknown component " + ((IDValue) object).getId();
            }

        } else if (object instanceof EnvironmentalPolicyComponent) {
            EnvironmentalPolicyComponent comp = (EnvironmentalPolicyComponent) object;
            // Policy components resolve against the last version of a non-simulated pack. A
            // missing pack gives "Unbound:" and a missing component gives "Unknown component".
            SoftwarePackVersion pv = findPack(comp.getReference());
            if (pv == null) {
                return "Unbound: " + comp.getId();
            }
            SoftwarePackVersionComponent com = pv.getComponentByID(comp.getId());
            if (com != null) {
                return com.getBranding().getTitle();
            }
            return "Unknown component " + comp.getId();
        }

        return "";
    }

    @Override
    protected int getStyleBits() {
        return style;
    }

    /**
     * Returns the last version of the pack with this reference, or null when the root has no such
     * pack. Simulated packs are not consulted.
     */
    private SoftwarePackVersion findPack(String reference) {
        SoftwarePack pack = AdminConsoleRoot.getRoot().getPackByID(reference);
        if (pack == null)
            return null;
        return pack.getVersions().last();
    }

    /**
     * Chooses between the raw-or-simulated lookup and the plain lookup according to
     * includeSimulatedPacks.
     */
    private SoftwarePack getPackByID(AdminConsoleRoot root, String id) {
        if (includeSimulatedPacks)
            return root.getRawOrSimulatedPackByID(id);
        else
            return root.getPackByID(id);
    }

    /**
     * Follows getText's dispatch with these differences. A missing pack for an IU or for exposed
     * software gets the configured warning image. An unresolved component or pack version gets
     * null, and so does any unmatched type.
     */
    protected Image getImage(ModelObject object, Columns column) {
        if (object instanceof DeliveryPackageIncludeExposedIU) {
            DeliveryPackageIncludeExposedIU delivered = (DeliveryPackageIncludeExposedIU) object;
            switch (delivered.getFrom()) {
                case PACK:
                    SoftwarePack pack = AdminConsoleRoot.getRoot().getRawOrSimulatedPackByID(delivered.getReference());
                    if (pack != null) {
                        return Activator.getImage(imageSize, pack.getVersions().last().getBranding());
                    }
                    return Activator.getImage(imageSize, dashboard.getConfiguration().get(AdminConsoleKeys.ALERT_WARNING_IMAGE_48));
                case LIBRARY:
                    // Every library IU shows the same configured dependency icon, whichever
                    // library it comes from.
                    return Activator.getImage(imageSize, dashboard.getConfiguration().get(LibrariesKeys.THIRD_PARTY_LIBRARY_DEPENDENCY_IMAGE));
            }
        } else if (object instanceof DeliveryPackageIncludeExposedSoftware) {
            DeliveryPackageIncludeExposedSoftware software = (DeliveryPackageIncludeExposedSoftware) object;
            AdminConsoleRoot root = AdminConsoleRoot.getRoot();
            SoftwarePack pack = root.getRawOrSimulatedPackByID(software.getReference());
            if (pack != null) {
                return Activator.getImage(imageSize, pack.getVersions().last().getBranding());
            }
            return Activator.getImage(imageSize, dashboard.getConfiguration().get(AdminConsoleKeys.ALERT_WARNING_IMAGE_48));
        } else if (object instanceof IDValue) {
            IDValue value = (IDValue) object;

            if (value.getParent() instanceof DeliveryPackageIncludeExposedSoftware) {
                // Every optional IDValue under exposed software shows the same configured optional
                // icon.
                return Activator.getImage(imageSize, dashboard.getConfiguration().get(PackageDetailsKeys.BROWSE_EXTRA_SOFTWARE_OPTIONAL_ICON));
            } else {
                SoftwarePackVersion pv = primaryPack(((DeliveryPackage) viewer.getInput()));
                SoftwarePackVersionComponent com = pv.getComponentByID(((IDValue) object).getId());
                if (com != null) {
                    // The component's branding is passed together with its pack version's
                    // branding.
                    return Activator.getImage(imageSize, com.getBranding(), pv.getBranding());
                }
            }
        } else if (object instanceof EnvironmentalPolicyComponent) {
            EnvironmentalPolicyComponent comp = (EnvironmentalPolicyComponent) object;
            SoftwarePackVersion pv = findPack(comp.getReference());
            if (pv == null)
                return null;
            SoftwarePackVersionComponent com = pv.getComponentByID(comp.getId());
            if (com != null) {
                return Activator.getImage(imageSize, com.getBranding(), pv.getBranding());
            }
        }

        return null;
    }

    /**
     * Returns 0 for items flagged as from policy, and for policy components flagged as for the
     * package. Returns 10 for everything else, including types with no branch here.
     */
    public int category(ModelObject object) {
        if (object instanceof DeliveryPackageIncludeExposedIU) {
            return ((DeliveryPackageIncludeExposedIU) object).isFromPolicy() ? 0 : 10;
        } else if (object instanceof DeliveryPackageIncludeExposedSoftware) {
            return ((DeliveryPackageIncludeExposedSoftware) object).isFromPolicy() ? 0 : 10;
        } else if (object instanceof DeliveryPackageWorkspaceTask) {
            return ((DeliveryPackageWorkspaceTask) object).isFromPolicy() ? 0 : 10;
        } else if (object instanceof EnvironmentalPolicyComponent) {
            return ((EnvironmentalPolicyComponent) object).isForPackage() ? 0 : 10;
        }
        return 10;
    }

    @Override
    protected int compare(ModelObject e1, ModelObject e2) {
        int c1 = category(e1);
        int c2 = category(e2);
        // Categories are only 0 or 10, so the subtraction is -10, 0 or 10 and cannot overflow. For
        // example, a policy IU (0) against a user-chosen IU (10) gives -10, which sorts the policy
        // item first.
        if (c1 != c2)
            return c1 - c2;
        // Ties use the null-column text. Rows that resolve to empty text sort ahead of titled rows
        // in the same category.
        return getText(e1, null).compareTo(getText(e2, null));
    }

    @Override
    protected ColumnLayoutData getColumnLayoutData(Columns column, TransTableViewer viewer) {
        // A weight of 100 on the only column lets it fill the table width.
        return new ColumnWeightData(100);
    }

    @Override
    protected String getColumnHeader(Columns column) {
        return "";
    }

    @Override
    protected ITransTableRenderer getRenderer() {
        // The renderer gets the same height as getRowHeight and hides the header, matching the
        // empty header text.
        TransTableRowRenderer renderer = new TransTableRowRenderer(getRowHeight());
        renderer.setShowHeader(false);
        return renderer;
    }

    @Override
    protected int getRowHeight() {
        // Adds four pixels of padding to the image size's Y. For example, a Y of 16 gives rows 20
        // pixels high.
        return imageSize.getY() + 4;
    }

    /**
     * Returns the package pack version corresponding to the primary
     * pack.
     */
    private SoftwarePackVersion primaryPack(DeliveryPackage dp) {
        SoftwarePack primary = AdvancedTeamDelegationHelper.getPrimaryPackReference(dp);
        SoftwarePackVersion result = null;
        // Searches the primary pack's versions for the one equal to the first version id recorded
        // in the package's primary-pack entry. For example, a recorded "2.1.0" is parsed with OSGi
        // Version.parseVersion and matches the version whose getVersion() is 2.1.0.
        version_loop: for (SoftwarePackVersion version : primary.getVersions()) {
            DeliveryPackagePackVersions versions = AdvancedTeamDelegationHelper.getPrimaryPack(dp).getVersions();
            // An absent or empty version list, or a null id, can never match, so every iteration
            // continues.
            if (versions == null || versions.getVersions() == null || versions.getVersions().isEmpty())
                continue;
            IDValue currentVersion = versions.getVersions().first();
            if (currentVersion.getId() == null || !Version.parseVersion(currentVersion.getId()).equals(version.getVersion()))
                continue;
            result = version;
            break version_loop;
        }
        // If nothing matched, for example because the recorded version is no longer in the pack,
        // the pack's last version is used.
        if (result == null) {
            result = primary.getVersions().last();
        }
        return result;
    }
}
