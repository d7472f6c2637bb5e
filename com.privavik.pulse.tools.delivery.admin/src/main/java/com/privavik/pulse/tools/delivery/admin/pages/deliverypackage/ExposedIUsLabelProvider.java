/*
 * Supplies the text, icon and foreground colour for each node of a JFace viewer that shows
 * deliverable software: packs, pack versions, their components and categories, third-party
 * libraries, exposed units and optional requirements. getText and getImage each dispatch on the
 * element's runtime type and fall back to the plain LabelProvider behaviour for any other type.
 * When an IAddabilityVerifier is given, getImage and getForeground apply the same test to mark
 * elements that are already added, giving them a distinct icon and grey text. The grey Color is
 * shared state that is created on first use and released in dispose.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.ExposedCategory;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.OptionalRequirement;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponentCategory;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.ThirdPartyLibrarySoftwareUtil;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAddabilityVerifier;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.libraries.LibrariesKeys;

import java.util.Collections;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class ExposedIUsLabelProvider extends LabelProvider implements IColorProvider {
    private final IAdminDashboard dashboard;
    /**
     * May be null; then no element is shown as already added.
     */
    private IAddabilityVerifier addabilityVerifier;

    /**
     * Grey used for already-added elements. getForeground creates it on first use, and this
     * provider owns it until dispose.
     */
    private Color addedForeground;

    public ExposedIUsLabelProvider(IAdminDashboard dashboard, IAddabilityVerifier addabilityVerifier) {
        this.dashboard = dashboard;
        this.addabilityVerifier = addabilityVerifier;
    }

    /**
     * Branches are tested in order and the first instanceof match wins, so an element whose type
     * extends another listed type gets the earlier branch. Most types use their branding title.
     * ExposedIU titles are resolved through ThirdPartyLibrarySoftwareUtil against the global
     * AdminConsoleRoot model.
     */
    @Override
    public String getText(Object element) {
        if (element instanceof ThirdPartyLibraryVersion) {
            return ((ThirdPartyLibraryVersion) element).getTitle();
        } else if (element instanceof SoftwarePack) {
            return ((SoftwarePack) element).getBranding().getTitle();
        } else if (element instanceof SoftwarePackVersion) {
            return ((SoftwarePackVersion) element).getBranding().getTitle();
        } else if (element instanceof SoftwarePackVersionComponent) {
            return ((SoftwarePackVersionComponent) element).getBranding().getTitle();
        } else if (element instanceof SoftwarePackVersionComponentCategory) {
            return ((SoftwarePackVersionComponentCategory) element).getBranding().getTitle();
        } else if (element instanceof ExposedCategory) {
            return ((ExposedCategory) element).getName();
        } else if (element instanceof ExposedIU) {
            return ThirdPartyLibrarySoftwareUtil.getTitle((ExposedIU) element, AdminConsoleRoot.getRoot());
        } else if (element instanceof ExposedSoftware) {
            return ((ExposedSoftware) element).getName();
        } else if (element instanceof OptionalRequirement) {
            return ((OptionalRequirement) element).getTitle();
        } else if (element instanceof EnvironmentalPolicyMyeclipseComponentsVisualization) {
            return ((EnvironmentalPolicyMyeclipseComponentsVisualization) element).getName();
        } else {
            // Default LabelProvider text: the element's toString, or an empty string for null.
            return super.getText(element);
        }
    }

    /**
     * Icons are always requested at 16x16. Generic kinds take their icon name from the dashboard
     * configuration. Packs, pack versions, components, categories and the environmental-policy
     * node use their own branding instead.
     */
    @Override
    public Image getImage(Object element) {
        // This check runs before the type checks, so an already-added element shows the added icon
        // whatever its type. An element counts as added when the verifier accepts its type and
        // reports that it is not still pending. The cast assumes every element accepted by
        // isAddableType is a ModelObject.
        if(addabilityVerifier != null && addabilityVerifier.isAddableType(element) && !addabilityVerifier.isNotYetAdded(Collections.singletonList((ModelObject) element))) {
            return Activator.getImage(ImageSize.SIZE_16x16, dashboard.getConfiguration().get(PackageDetailsKeys.BROWSE_EXTRA_SOFTWARE_ADDED_ICON));
        }

        if (element instanceof SoftwarePackVersion) {
            SoftwarePackVersion softwarePack = (SoftwarePackVersion) element;
            return Activator.getImage(ImageSize.SIZE_16x16, softwarePack.getBranding());
        }
        if (element instanceof SoftwarePack) {
            SoftwarePack softwarePackVersion = (SoftwarePack) element;
            return Activator.getImage(ImageSize.SIZE_16x16, softwarePackVersion.getBranding());
        }
        if (element instanceof ThirdPartyLibraryVersion) {
            return Activator.getImage(ImageSize.SIZE_16x16, dashboard.getConfiguration().get(LibrariesKeys.THIRD_PARTY_LIBRARY_IMAGE));
        }
        if (element instanceof ExposedCategory) {
            return Activator.getImage(ImageSize.SIZE_16x16, dashboard.getConfiguration().get(PackageDetailsKeys.BROWSE_EXTRA_SOFTWARE_CATEGORY_ICON));
        }
        if (element instanceof ExposedIU) {
            return Activator.getImage(ImageSize.SIZE_16x16, dashboard.getConfiguration().get(PackageDetailsKeys.BROWSE_EXTRA_SOFTWARE_SOFTWARE_ICON));
        }
        if (element instanceof ExposedSoftware) {
            return Activator.getImage(ImageSize.SIZE_16x16, dashboard.getConfiguration().get(PackageDetailsKeys.BROWSE_EXTRA_SOFTWARE_SOFTWARE_ICON));
        }
        if (element instanceof OptionalRequirement) {
            return Activator.getImage(ImageSize.SIZE_16x16, dashboard.getConfiguration().get(PackageDetailsKeys.BROWSE_EXTRA_SOFTWARE_OPTIONAL_ICON));
        }
        if (element instanceof SoftwarePackVersionComponent) {
            SoftwarePackVersionComponent packVersionComponent = (SoftwarePackVersionComponent) element;
            // Passes both the component's own branding and its parent's branding, so getParent
            // must not return null here.
            return Activator.getImage(ImageSize.SIZE_16x16, packVersionComponent.getBranding(), packVersionComponent.getParent().getBranding());
        }
        if (element instanceof SoftwarePackVersionComponentCategory) {
            SoftwarePackVersionComponentCategory packVersionComponentCategory = (SoftwarePackVersionComponentCategory) element;
            return Activator.getImage(ImageSize.SIZE_16x16, packVersionComponentCategory.getBranding(), packVersionComponentCategory.getParent().getBranding());
        }
        if (element instanceof EnvironmentalPolicyMyeclipseComponentsVisualization) {
            EnvironmentalPolicyMyeclipseComponentsVisualization e = (EnvironmentalPolicyMyeclipseComponentsVisualization) element;
            return Activator.getImage(ImageSize.SIZE_16x16, e.getBranding());
        }

        // Unknown types get the LabelProvider default, which has no image.
        return super.getImage(element);
    }

    @Override
    public Color getForeground(Object element) {
        // Uses the same added test as getImage, so the grey text goes with the added icon.
        if(addabilityVerifier != null && addabilityVerifier.isAddableType(element) && !addabilityVerifier.isNotYetAdded(Collections.singletonList((ModelObject) element))) {
            if(addedForeground == null) {
                // Display.getCurrent is non-null only on the UI thread, which is where JFace calls
                // label providers. The colour is RGB 120,120,120.
                addedForeground = new Color(Display.getCurrent(), 120, 120, 120);
            }
            return addedForeground;
        }

        // Null tells the viewer to use its default foreground.
        return null;
    }

    @Override
    public Color getBackground(Object element) {
        // No element gets a custom background.
        return null;
    }

    @Override
    public void dispose() {
        // SWT colours hold an OS resource and must be disposed explicitly. Nulling the field keeps
        // a second dispose from touching it and lets getForeground create a new colour if the
        // provider is used again.
        if (addedForeground != null) {
            addedForeground.dispose();
            addedForeground = null;
        }
        super.dispose();
    }

}
