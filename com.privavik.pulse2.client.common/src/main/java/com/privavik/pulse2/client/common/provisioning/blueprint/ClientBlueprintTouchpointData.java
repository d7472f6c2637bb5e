/*
 * Keeps the action strings of one touchpoint type, grouped by phase name, and reads and writes
 * them as action elements nested in the requirement element. The touchpoint type is the key, so
 * the requirement is incomplete until the type is set. Phases sit in a TreeMap, so write emits
 * them in phase-name order and, within a phase, in the order they were read.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Touchpoint actions a blueprint runs, by phase, for one touchpoint type.
 */
public class ClientBlueprintTouchpointData extends ClientBlueprintRequirement {

	static final String TYPE = "touchpoint"; //$NON-NLS-1$

	private String touchpointType;
	private Map<String, List<String>> actionsByPhase = new TreeMap<String, List<String>>();

	@Override
	protected String getType() {
		return TYPE;
	}

	@Override
	protected boolean isComplete() {
		return touchpointType != null;
	}

	@Override
	protected String getKey() {
		return touchpointType;
	}

	public String getTouchpointType() {
		return touchpointType;
	}

	public SortedSet<String> getPhases() {
		// Returns a copy, so adding or removing phases through it leaves this requirement
		// unchanged.
		return new TreeSet<String>(actionsByPhase.keySet());
	}

	public List<String> getActionsByPhase(String phase) {
		List<String> actions = actionsByPhase.get(phase);
		// An unknown phase gets a fresh empty list that is not stored, so additions to it are
		// lost. A known phase returns the stored list itself, and changes to it show up on the
		// next write.
		return actions == null ? new ArrayList<String>() : actions;
	}

	@Override
	protected void read(Element element) {
		// A missing touchpoint attribute yields an empty string rather than null, so a requirement
		// that was read always counts as complete.
		touchpointType = element.getAttribute("touchpoint"); //$NON-NLS-1$
		// getElementsByTagName matches action elements at any depth below the element, not just
		// direct children.
		NodeList list = element.getElementsByTagName("action"); //$NON-NLS-1$
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			String phase = e.getAttribute("phase"); //$NON-NLS-1$
			// Repeated phases append to one list in document order. For example, two actions with
			// phase install become a single list of two.
			if (!actionsByPhase.containsKey(phase))
				actionsByPhase.put(phase, new ArrayList<String>());
			actionsByPhase.get(phase).add(e.getTextContent());
		}
	}

	@Override
	protected void write(Element element) {
		element.setAttribute("touchpoint", touchpointType); //$NON-NLS-1$
		for (Map.Entry<String, List<String>> entry : actionsByPhase.entrySet()) {
			for (String action : entry.getValue()) {
				Element e = element.getOwnerDocument().createElement("action"); //$NON-NLS-1$
				e.setAttribute("phase", entry.getKey()); //$NON-NLS-1$
				e.setTextContent(action);
				element.appendChild(e);
			}
		}
	}
}
