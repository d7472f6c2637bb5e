/* Small stand-in for the Maynstall client library, which no registry serves; written from its callers in this repository. */
package org.eclipse.maynstall.common.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** DOM helpers; an instance is a list of the child elements that {@link #findChildren} found. */
public class MaynstallElements implements NodeList, Iterable<Element> {

	private final List<Element> elements = new ArrayList<Element>();

	/** Creates an element named name and appends it to parent. */
	public static Element createElement(Element parent, String name) {
		Element element = parent.getOwnerDocument().createElement(name);
		parent.appendChild(element);
		return element;
	}

	/** The direct child elements of parent named name, in document order; empty for a null parent. */
	public static MaynstallElements findChildren(Element parent, String name) {
		MaynstallElements result = new MaynstallElements();
		if (parent != null) {
			for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof Element && name.equals(node.getNodeName()))
					result.elements.add((Element) node);
			}
		}
		return result;
	}

	/** The first direct child element of parent named name, or null. */
	public static Element findFirstChild(Element parent, String name) {
		MaynstallElements found = findChildren(parent, name);
		return found.elements.isEmpty() ? null : found.elements.get(0);
	}

	public Node item(int index) {
		return index < elements.size() ? elements.get(index) : null;
	}

	public int getLength() {
		return elements.size();
	}

	public Iterator<Element> iterator() {
		return elements.iterator();
	}
}
