/*
 * Label provider that shows a DelegationPolicy's title. Any other element gets empty text, and
 * every element gets no image. Its listener and dispose methods do nothing, and isLabelProperty
 * always returns false, so it never asks for labels to be refreshed.
 */
package com.privavik.pulse.tools.delivery.admin.delegation;

import com.privavik.pulse.common.delivery.model.policy.DelegationPolicy;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

public class ComboLabelProvider implements ILabelProvider {

	public void addListener(ILabelProviderListener listener) {
		
	}

	public void dispose() {
		
	}

	public boolean isLabelProperty(Object element, String property) {
		
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {
		
	}

	public Image getImage(Object element) {
		
		return null;
	}

	public String getText(Object element) {
		if (element instanceof DelegationPolicy) {
			return ((DelegationPolicy) element).getTitle();
		}
		return "";
	}

}
