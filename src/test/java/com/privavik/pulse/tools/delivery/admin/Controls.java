package com.privavik.pulse.tools.delivery.admin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The controls that the console's window tests look for in what the pages made.
 */
public final class Controls {

	private Controls() {
	}

	/**
	 * The controls of the type below the parent, visible or not, each before its own children.
	 */
	public static <T extends Control> List<T> findAll(Composite parent, Class<T> type) {
		List<T> result = new ArrayList<T>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				result.add(type.cast(child));
			}
			if (child instanceof Composite) {
				result.addAll(findAll((Composite) child, type));
			}
		}
		return result;
	}
}
