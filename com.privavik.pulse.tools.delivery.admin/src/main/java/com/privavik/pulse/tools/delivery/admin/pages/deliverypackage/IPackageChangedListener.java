/*
 * Callback fired when a package changes, receiving its PackageDetailsDecorator.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

public interface IPackageChangedListener {
    public void packageChanged(PackageDetailsDecorator decorator);
}
