/*
 * Records one optional piece of software the user chose from a catalog entry: the entry's numeric
 * catalog ID plus the capability namespace and name. The resolved catalog software can be attached
 * during resolution and read back afterwards. That link is transient and is never written to XML.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;

import org.w3c.dom.Element;

/**
 * Optional software of a catalog entry that the user chose: the catalog id of the entry and the
 * capability (namespace and name) of the option.
 */
public class ClientBlueprintRelatedSoftware extends ClientBlueprintRequirement {

	static final String TYPE = "related"; //$NON-NLS-1$

	private int catalogSoftwareID;
	private String namespace;
	private String name;
	/**
	 * Set only through markSoftwareInResolve; it stays null until then and is not written by
	 * write.
	 */
	private transient ClientCatalogSoftware resolved;

	@Override
	protected String getType() {
		return TYPE;
	}

	@Override
	protected boolean isComplete() {
		// The catalog ID is not checked, so an entry with ID 0 but namespace and name set counts
		// as complete.
		return namespace != null && name != null;
	}

	@Override
	protected String getKey() {
		// Example: ID 42, namespace ns and name n give the key 42/ns/n, so the same option under
		// two catalog entries yields two keys.
		return catalogSoftwareID + "/" + namespace + '/' + name; //$NON-NLS-1$
	}

	public int getCatalogSoftwareID() {
		return catalogSoftwareID;
	}

	public void setCatalogSoftwareID(int catalogSoftwareID) {
		this.catalogSoftwareID = catalogSoftwareID;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void markSoftwareInResolve(ClientCatalogSoftware software) {
		this.resolved = software;
	}

	public ClientCatalogSoftware retrieveSoftwareFromResolve() {
		return resolved;
	}

	@Override
	protected void read(Element element) {
		// The software attribute must hold a decimal int; Integer.parseInt throws
		// NumberFormatException for anything else, including an absent attribute.
		catalogSoftwareID = Integer.parseInt(element.getAttribute("software")); //$NON-NLS-1$
		namespace = attr(element, "namespace"); //$NON-NLS-1$
		name = attr(element, "name"); //$NON-NLS-1$
	}

	@Override
	protected void write(Element element) {
		attr(element, "software", catalogSoftwareID); //$NON-NLS-1$
		attr(element, "namespace", namespace); //$NON-NLS-1$
		attr(element, "name", name); //$NON-NLS-1$
	}
}
