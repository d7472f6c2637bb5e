/*
 * Holds the name-to-value properties a blueprint sets, one property child element each in XML.
 * Merging copies the wider map and then puts the narrower one over it. Example: wide a=1, b=2 and
 * narrow b=3 merge to a=1, b=3.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The properties a blueprint sets. Merged over scopes, a narrower scope's value wins.
 */
public class ClientBlueprintProperties extends ClientBlueprintRequirement {

	static final String TYPE = "properties"; //$NON-NLS-1$

	/**
	 * A TreeMap keeps names sorted, so write emits property elements in name order.
	 */
	private Map<String, String> properties = new TreeMap<String, String>();

	@Override
	protected String getType() {
		return TYPE;
	}

	@Override
	protected String getKey() {
		return TYPE;
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	public Map<String, String> getProperties() {
		// Returns the live map, so changes through it alter this requirement directly.
		return properties;
	}

	@Override
	protected ClientBlueprintRequirement mergeWith(ClientBlueprintRequirement narrower) {
		ClientBlueprintProperties merged = (ClientBlueprintProperties) clone();
		// A new map is built so the merge does not change this instance's properties.
		merged.properties = new TreeMap<String, String>(properties);
		merged.properties.putAll(((ClientBlueprintProperties) narrower).properties);
		return merged;
	}

	@Override
	protected void read(Element element) {
		// Descendant property elements are read in document order, so a repeated name keeps the
		// value found last.
		NodeList list = element.getElementsByTagName("property"); //$NON-NLS-1$
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			properties.put(e.getAttribute("name"), e.getAttribute("value")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	protected void write(Element element) {
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			Element e = element.getOwnerDocument().createElement("property"); //$NON-NLS-1$
			e.setAttribute("name", entry.getKey()); //$NON-NLS-1$
			e.setAttribute("value", entry.getValue()); //$NON-NLS-1$
			element.appendChild(e);
		}
	}
}
