/*
 * Filters user rows by search words: a DeliveryGroupUser or DeliveryUser passes only if its id
 * contains every word, ignoring case. Other elements, and any element while the word list is null,
 * pass.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.common.delivery.model.deliverypack.system.DeliveryUser;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroupUser;

import org.eclipse.jface.viewers.Viewer;

public class UsersSearchFilter extends SearchViewFilter {

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (getSearchWords() == null) {
			return true;
		}

		String elementToSearch = null;

		if (element instanceof DeliveryGroupUser) {
			elementToSearch = ((DeliveryGroupUser) element).getId()
					.toLowerCase();
		} else if (element instanceof DeliveryUser) {
			elementToSearch = ((DeliveryUser) element).getId().toLowerCase();
		}

		if (elementToSearch != null) {
			boolean elementMatches = true;
			for (String entry : getSearchWords()) {
				// Any missing word rejects the element; with an empty word list the element
				// passes.
				if (elementToSearch.indexOf(entry.toLowerCase()) == -1) {
					elementMatches = false;
					break;
				}
			}
			return elementMatches;
		}
		return true;
	}
}
