/*
 * An update site given by its URL; it compares and prints by the URL string, a null URL as "null".
 */
package com.privavik.pulse.installer.model;

public class MUpdateSite implements Comparable<MUpdateSite> {

	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	String sortKey() {
		return String.valueOf(url);
	}

	public int compareTo(MUpdateSite o) {
		return sortKey().compareTo(o.sortKey());
	}

	@Override
	public String toString() {
		return sortKey();
	}
}
