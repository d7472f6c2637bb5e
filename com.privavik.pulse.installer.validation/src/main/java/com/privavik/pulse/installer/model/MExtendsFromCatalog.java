/*
 * Names by id the catalog blueprint that another blueprint extends.
 */
package com.privavik.pulse.installer.model;

public class MExtendsFromCatalog {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
