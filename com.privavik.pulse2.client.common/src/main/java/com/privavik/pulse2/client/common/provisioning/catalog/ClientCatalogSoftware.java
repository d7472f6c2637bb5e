package com.privavik.pulse2.client.common.provisioning.catalog;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Software of a realm's catalog: {@code <software id software-id name hidden>} with the capabilities it
 * requires, the optional ones a user can add, and the update sites it comes from.
 */
public class ClientCatalogSoftware {

	private final ClientCatalog catalog;
	private final Element element;
	private final int id;
	private final String softwareID;
	private final String name;
	private final boolean hidden;
	private final Set<ClientCatalogSoftwareRequiredCapability> requiredCapabilities = new LinkedHashSet<ClientCatalogSoftwareRequiredCapability>();
	private final Set<ClientCatalogSoftwareRequiredCapability> optionalCapabilities = new LinkedHashSet<ClientCatalogSoftwareRequiredCapability>();
	private final Set<URI> updateSiteURIs = new LinkedHashSet<URI>();

	public ClientCatalogSoftware(Element element, ClientCatalog catalog) {
		this.catalog = catalog;
		this.element = element;
		id = Integer.parseInt(element.getAttribute("id")); //$NON-NLS-1$
		softwareID = element.getAttribute("software-id"); //$NON-NLS-1$
		name = element.getAttribute("name"); //$NON-NLS-1$
		hidden = Boolean.parseBoolean(element.getAttribute("hidden")); //$NON-NLS-1$
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (!(node instanceof Element))
				continue;
			Element e = (Element) node;
			if ("capability".equals(e.getNodeName())) //$NON-NLS-1$
				requiredCapabilities.add(new ClientCatalogSoftwareRequiredCapability(e));
			else if ("optional".equals(e.getNodeName())) //$NON-NLS-1$
				optionalCapabilities.add(new ClientCatalogSoftwareRequiredCapability(e));
			else if ("site".equals(e.getNodeName())) //$NON-NLS-1$
				updateSiteURIs.add(URI.create(e.getAttribute("uri"))); //$NON-NLS-1$
		}
	}

	/**
	 * Writes this software, as it was read, under the given element.
	 */
	public void toXML(Element parent) {
		parent.appendChild(parent.getOwnerDocument().importNode(element, true));
	}

	public ClientCatalog getCatalog() {
		return catalog;
	}

	public int getID() {
		return id;
	}

	public String getSoftwareID() {
		return softwareID;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return whether the catalog offers this software only as a requirement of others
	 */
	public boolean isHidden() {
		return hidden;
	}

	public Set<ClientCatalogSoftwareRequiredCapability> getRequiredCapabilities() {
		return requiredCapabilities;
	}

	public Set<URI> getUpdateSiteURIs() {
		return updateSiteURIs;
	}

	public boolean hasOptionalSoftware() {
		return !optionalCapabilities.isEmpty();
	}

	/**
	 * @return the optional capability of that namespace and name, or null
	 */
	public ClientCatalogSoftwareRequiredCapability getOptionalCapability(String namespace, String name) {
		for (ClientCatalogSoftwareRequiredCapability capability : optionalCapabilities)
			if (capability.getNamespace().equals(namespace) && capability.getName().equals(name))
				return capability;
		return null;
	}
}
