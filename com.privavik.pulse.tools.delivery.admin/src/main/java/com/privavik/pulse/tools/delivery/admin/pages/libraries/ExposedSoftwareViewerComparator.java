/*
 * Sorts a viewer holding exposed installable units and exposed software. Units are ordered by
 * display title, falling back to their id when no title is found. Software is ordered by name.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.ThirdPartyLibrarySoftwareUtil;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

public class ExposedSoftwareViewerComparator
    extends
        ViewerComparator {

    @Override
    public int compare( Viewer viewer, Object e1, Object e2 ) {
        if ( e1 instanceof ExposedIU && e2 instanceof ExposedIU ) {
            ExposedIU left = (ExposedIU) e1;
            ExposedIU right = (ExposedIU) e2;
            // The title comes from `ThirdPartyLibrarySoftwareUtil` looked up against the root;
            // when it yields null, the unit id is used instead. For example, a unit titled
            // "Widgets" and an untitled one with id "a.b" compare as "Widgets" against "a.b", and
            // uppercase sorts first.
            AdminConsoleRoot root = AdminConsoleRoot.getRoot();
            String t1 = ThirdPartyLibrarySoftwareUtil.getTitle( left, root );
            String t2 = ThirdPartyLibrarySoftwareUtil.getTitle( right, root );
            if ( t1 == null ) {
                t1 = left.getInstallableUnitId();
            }
            if ( t2 == null ) {
                t2 = right.getInstallableUnitId();
            }
            return t1.compareTo( t2 );
        }
        if ( e1 instanceof ExposedSoftware && e2 instanceof ExposedSoftware ) {
            ExposedSoftware left = (ExposedSoftware) e1;
            ExposedSoftware right = (ExposedSoftware) e2;
            // Ordered by name using case-sensitive `String` order.
            return left.getName().compareTo( right.getName() );
        }
        // Mixed pairs order installable units first, then software, then anything else; two other
        // elements compare as equal.
        return Integer.compare( rank( e1 ), rank( e2 ) );
    }

    /**
     * Ranks only matter for mixed pairs, because same-type pairs return above.
     */
    private static int rank( Object element ) {
        if ( element instanceof ExposedIU ) {
            return 0;
        }
        if ( element instanceof ExposedSoftware ) {
            return 1;
        }
        return 2;
    }
}
