/*
 * Supplies a JFace structured viewer with the same two fixed tag labels, "Stable" and "Beta",
 * whatever the input; dispose and inputChanged do nothing.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class PackageSoftwarePackTagsContentProvider implements IStructuredContentProvider {

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    public Object[] getElements(Object inputElement) {
    	boolean selectPackage =  inputElement instanceof DeliveryPackage;
    	// A new array is built on each call.
    	return new Object[] { "Stable", "Beta" };
    }
}
