package com.privavik.pulse.tools.delivery.admin.pages.softwarepack;

import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content provider that returns the versions of a software pack.
 */
public class SoftwarePackVersionsContentProvider implements IStructuredContentProvider {

	protected static final Object[] EMPTY_ARRAY = new Object[0];

	/**
	 * For a pack, its versions; any other input gives an empty array.
	 */
	public Object[] getElements(Object element) {
		if (element instanceof SoftwarePack && ((SoftwarePack) element).getVersions() != null) {
			return ((SoftwarePack) element).getVersions().toArray();
		}
		return EMPTY_ARRAY;
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
