/*
 * Gives a structured viewer the String array passed as its input. Any other input keeps the
 * previous array, and before any array arrives the viewer gets no elements.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class OSRestrictionListContentProvider implements IStructuredContentProvider {

	private String[] elements = null;
	
	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if (newInput instanceof String[]) {
			elements = (String[]) newInput;
		}
	}

	public Object[] getElements(Object inputElement) {
		if (elements == null) {
			return new Object[0];
		}
		// Returns the stored array itself, not a copy.
		return elements;
	}

}
