/*
 * Orders dependency rows by kind first: source URIs, then pack dependencies, then third-party
 * library dependencies. Within one kind, rows are ordered by their URI or id string. Elements of
 * any other type fall back to the `ViewerComparator` defaults for both category and comparison.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.common.delivery.model.URIValue;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackDependency;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryDependency;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

public class DependencyViewerComparator
    extends
        ViewerComparator {

    @Override
    public int compare( Viewer viewer, Object e1, Object e2 ) {
        int category1 = category( e1 );
        int category2 = category( e2 );
        // The difference cannot overflow because categories are 10, 20, 30 or the base class's 0.
        // For example, a URI (10) against a pack dependency (20) gives -10, so the URI sorts
        // first; unknown elements (0) sort before all three kinds.
        if ( category1 != category2 ) {
            return category1 - category2;
        } else if ( e1 instanceof URIValue && e2 instanceof URIValue ) {
            URIValue value1 = (URIValue) e1;
            URIValue value2 = (URIValue) e2;
            // Plain `String` ordering, so case matters: "Zeta" sorts before "alpha".
            return value1.getURI().compareTo( value2.getURI() );
        } else if ( e1 instanceof SoftwarePackDependency
            && e2 instanceof SoftwarePackDependency ) {
            SoftwarePackDependency dep1 = (SoftwarePackDependency) e1;
            SoftwarePackDependency dep2 = (SoftwarePackDependency) e2;
            return dep1.getId().compareTo( dep2.getId() );
        } else if ( e1 instanceof ThirdPartyLibraryDependency
            && e2 instanceof ThirdPartyLibraryDependency ) {
            ThirdPartyLibraryDependency dep1 = (ThirdPartyLibraryDependency) e1;
            ThirdPartyLibraryDependency dep2 = (ThirdPartyLibraryDependency) e2;
            return dep1.getId().compareTo( dep2.getId() );
        } else {
            // Reached only when both elements are of none of the three kinds, since equal known
            // categories are handled above.
            return super.compare( viewer, e1, e2 );
        }
    }

    @Override
    public int category( Object element ) {
        if ( element instanceof URIValue ) {
            return 10;
        } else if ( element instanceof SoftwarePackDependency ) {
            return 20;
        } else if ( element instanceof ThirdPartyLibraryDependency ) {
            return 30;
        }
        return super.category( element );
    }

}
