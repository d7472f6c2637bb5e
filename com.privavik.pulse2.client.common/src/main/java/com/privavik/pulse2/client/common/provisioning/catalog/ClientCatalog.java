/*
 * Parses a catalog element into its software entries, indexed by each entry's int id, and looks
 * entries up by that id or by their software-id string. Each entry is built with this catalog as
 * its owner. The LinkedHashMap keeps document order, and getSoftware and the software-id search
 * both follow it.
 */
package com.privavik.pulse2.client.common.provisioning.catalog;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The software a realm offers: {@code <catalog realm>} with {@code <software>} children.
 */
public class ClientCatalog {

	private final int realmID;
	private final Map<Integer, ClientCatalogSoftware> software = new LinkedHashMap<Integer, ClientCatalogSoftware>();

	public ClientCatalog(int realmID) {
		this.realmID = realmID;
	}

	public ClientCatalog(Element element) {
		// A missing realm attribute gives a realm id of -1.
		this(element.hasAttribute("realm") ? Integer.parseInt(element.getAttribute("realm")) : -1); //$NON-NLS-1$ //$NON-NLS-2$
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			// Only direct element children named software count; text nodes and other elements are
			// skipped.
			if (node instanceof Element && "software".equals(node.getNodeName())) { //$NON-NLS-1$
				ClientCatalogSoftware s = new ClientCatalogSoftware((Element) node, this);
				// A repeated id replaces the earlier entry but keeps the first one's position in
				// the order.
				software.put(s.getID(), s);
			}
		}
	}

	public int getRealmID() {
		return realmID;
	}

	public Collection<ClientCatalogSoftware> getSoftware() {
		// A live view of the map's values, not a copy.
		return software.values();
	}

	public ClientCatalogSoftware getSoftwareByID(int id) {
		return software.get(id);
	}

	/**
	 * @param includeHidden whether software the catalog hides from choosing is found too
	 */
	public ClientCatalogSoftware getSoftwareByID(int id, boolean includeHidden) {
		ClientCatalogSoftware s = software.get(id);
		// Gives null both for an unknown id and for a hidden entry when includeHidden is false.
		return s == null || (s.isHidden() && !includeHidden) ? null : s;
	}

	public ClientCatalogSoftware getSoftwareBySoftwareID(String softwareID) {
		// Linear scan, so the first match in document order wins.
		for (ClientCatalogSoftware s : software.values())
			if (s.getSoftwareID().equals(softwareID))
				return s;
		return null;
	}
}
