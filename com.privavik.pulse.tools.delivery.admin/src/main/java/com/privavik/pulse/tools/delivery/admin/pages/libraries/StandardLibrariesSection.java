/*
 * Shows the standard library packs held by the admin console root in a one-column table,
 * read-only. The nested visualization supplies each row's icon and text from the pack's branding,
 * or its id when there is none, and also the row order, column width, header text and row height.
 * The outer class supplies the table input, the help action, and the tests that pick which inbound
 * model changes matter. Both the visualization and the outer class get the dashboard from the
 * enclosing section through getDashboard.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransSelectionAwareAction;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.Set;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.graphics.Image;

/**
 * Library list for standard library packs. It is read-only, with no import or remove action.
 */
public class StandardLibrariesSection extends LibrariesSection {

    public StandardLibrariesSection(IAdminDashboard dashboard) {
        super(dashboard);
    }

    protected TraditionalTransTableVisualization<?, ?> getTableVisualization() {
        return new StandardLibraryVisualization();
    }

    /**
     * A non-static inner class, so it can reach the enclosing section's dashboard for branding and
     * header text; rows are SoftwarePack objects and columns come from LibraryColumns.
     */
    private class StandardLibraryVisualization
            extends
            TraditionalTransTableVisualization<SoftwarePack, LibrariesSection.LibraryColumns> {

        public StandardLibraryVisualization() {
            // The enclosing section's dashboard must already be set when this runs, because its
            // branding is passed to the superclass constructor.
            super("libraries", StandardLibrariesSection.this.getDashboard().getBranding(),
                    LibrariesSection.LibraryColumns.class);
        }

        /**
         * Only the TITLE column has an icon, and packs without branding show none.
         */
        protected Image getImage(SoftwarePack element,
                LibrariesSection.LibraryColumns columnId) {
            // Any column other than TITLE falls through to the final null, so it shows no icon.
            switch (columnId) {
            case TITLE:
                if (element.getBranding() != null) {
                    return Activator.getImage(ImageSize.SIZE_16x16, element.getBranding());
                }
                break;
            }
            return null;
        }

        /**
         * Packs without branding show their id in place of a title.
         */
        protected String getText(SoftwarePack element,
                LibrariesSection.LibraryColumns columnId) {
            // Columns other than TITLE get null text.
            switch (columnId) {
            case TITLE:
                if (element.getBranding() != null) {
                    return element.getBranding().getTitle();
                } else {
                    return element.getId();
                }
            }
            return null;
        }

        /**
         * Sorts case-insensitively by title, and breaks ties case-sensitively so "abc" and "ABC"
         * keep a fixed order. Packs without branding sort after branded ones, ordered by id.
         */
        protected int compare(SoftwarePack item1, SoftwarePack item2) {
            // Example: "alpha" vs "Beta" gives a negative result, so alpha comes first; "abc" vs
            // "ABC" ties ignoring case, then compareTo gives a positive result because 'a' (97) is
            // greater than 'A' (65), so "ABC" comes first.
            if (item1.getBranding() != null && item2.getBranding() != null) {
                int compare = item1.getBranding().getTitle()
                        .compareToIgnoreCase(item2.getBranding().getTitle());
                if (compare == 0) {
                    compare = item1.getBranding().getTitle()
                            .compareTo(item2.getBranding().getTitle());
                }
                return compare;
            }
            if (item1.getBranding() != null) {
                return -1;
            }
            if (item2.getBranding() != null) {
                return 1;
            }
            // When neither pack is branded, ids are compared case-sensitively with
            // String.compareTo.
            return item1.getId().compareTo(item2.getId());
        }

        protected ColumnLayoutData getColumnLayoutData(
                LibrariesSection.LibraryColumns columnId, TransTableViewer viewer) {
            // The single column takes the full table width.
            return new ColumnWeightData(100);
        }

        protected String getColumnHeader(LibrariesSection.LibraryColumns columnId) {
            // The header text is looked up in the dashboard configuration, keyed by the column's
            // header key.
            return StandardLibrariesSection.this.getDashboard().getConfiguration().get(
                    columnId.getHeaderKey());
        }

        /**
         * 18-pixel rows leave room for the 16x16 title icons.
         */
        protected int getRowHeight() {
            return 18;
        }
    }

    @Override
    protected void setViewerInput() {
        // Each call reads the library packs from the admin console root again, so a reload picks
        // up the current list.
        getLibrariesViewer().setInput(
                AdminConsoleRoot.getRoot().getLibraryPacks());
    }

    @Override
    protected ITransAction getImportAction() {
        // Returning null adds no import action, which keeps this section read-only.
        return null;
    }

    @Override
    protected ITransSelectionAwareAction getRemoveAction(TransGroup group) {
        // Returning null likewise adds no remove action.
        return null;
    }

    /**
     * Returns the first pack met in set iteration order, mapping a version to its owning pack.
     * With several candidates the winner is not fixed. Returns null when none qualifies.
     */
    protected ModelObject getInterestingChange(Set<ModelObject> modelObjects) {
        // Objects of any other type are skipped, and an empty set returns null.
        for (ModelObject object : modelObjects) {
            if (object instanceof SoftwarePack) {
                return (SoftwarePack) object;
            }
            if (object instanceof SoftwarePackVersion) {
                return ((SoftwarePackVersion) object).getSoftwarePack();
            }
        }
        return null;
    }

    @Override
    protected boolean isInterestingChange(ModelObject modelObject) {
        // True for packs, delivery packages and environmental policies; a SoftwarePackVersion on
        // its own returns false here, even though getInterestingChange maps it to its pack.
        return modelObject instanceof SoftwarePack
                || modelObject instanceof DeliveryPackage
                || modelObject instanceof EnvironmentalPolicy;
    }

    @Override
    protected DeliveryHelpAction getHelpAction() {
        // Each call builds a new help action for the standard libraries help link.
        return new DeliveryHelpAction(getDashboard(),
                AdminHelpLink.standard_libraries);
    }

}
