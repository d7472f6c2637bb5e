/*
 * Keeps the search text for a viewer filter and splits it into lowercase words; the subclass does
 * the matching. Null words mean no search.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import org.eclipse.jface.viewers.ViewerFilter;

public abstract class SearchViewFilter extends ViewerFilter {
	
	private String[] searchWords;
	private String searchText;

	public SearchViewFilter() {
	}

	

	public void setSearchText(final String value) {
		searchText = value;
		if (value == null) {
			searchWords = null;
		} else {
			// Example: "  Foo  Bar " becomes ["foo", "bar"]. Blank text becomes [""], which the
			// next check turns into null.
			searchWords = value.trim().toLowerCase().split("\\s+");
		}
		if (searchWords != null &&
				(searchWords.length == 0 ||
						(searchWords.length == 1 && searchWords[0].trim().length() == 0))) {
			searchWords = null;
		}
	}
	
	public String getSearchText() {
		return searchText;
	}

	protected String[] getSearchWords() {
		return searchWords;
	}



}
