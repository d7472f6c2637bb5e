/*
 * Orders viewer elements by category: DeliveryPackage elements get 1 and AddPackagePackageItem
 * elements get 2, so packages sort ahead of add items. Any other element falls back to
 * ViewerSorter's default category.
 */
package com.privavik.pulse.tools.delivery.admin.pages.softwarepack;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.tools.delivery.admin.model.AddPackagePackageItem;

import org.eclipse.jface.viewers.ViewerSorter;

public class PackagesViewerSorter extends ViewerSorter {

    @Override
    public int category( Object element ) {
        if ( element instanceof DeliveryPackage ) {
            return 1;
        }
        if ( element instanceof AddPackagePackageItem ) {
            return 2;
        }
        return super.category( element );
    }
}
