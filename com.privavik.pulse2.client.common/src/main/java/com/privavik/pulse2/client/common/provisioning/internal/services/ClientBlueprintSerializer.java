/*
 * Copies a blueprint definition into an existing element. It builds the snapshot's element in the
 * target's document, copies that element's attributes onto the target and moves its children over.
 */
package com.privavik.pulse2.client.common.provisioning.internal.services;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes a blueprint definition into a given element, in the form ClientBlueprintSnapshot reads.
 */
public class ClientBlueprintSerializer {

	public enum SerializerMode {
		/** The definition with the requirements of every scope. */
		ALL
	}

	public static void toXML(IClientBlueprintMeta meta, SerializerMode mode, Element target) {
		// Any meta that is not a ClientBlueprint must be a ClientBlueprintSnapshot, or the cast
		// fails.
		ClientBlueprintSnapshot snapshot = meta instanceof ClientBlueprint ? ((ClientBlueprint) meta).getDefinition() : (ClientBlueprintSnapshot) meta;
		Element element = snapshot.toElement(target.getOwnerDocument());
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
			target.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		// appendChild removes the child from element, so reading the first child again walks all
		// the children.
		for (Node child = element.getFirstChild(); child != null; child = element.getFirstChild())
			target.appendChild(child);
	}
}
