/*
 * Filters sets of versioned model objects down to the members an access control lets the user see
 * or edit, and finds that access control for an SWT control. Each filter method first resolves the
 * access control, either passed in or found from a control. It returns the input set itself when
 * none is found or it is an EnabledAccessControl. Otherwise it builds a new set holding only the
 * accepted elements.
 */
package com.privavik.pulse.tools.delivery.admin.accesscontrol;

import com.privavik.pulse.client.trans.ui.EnabledAccessControl;
import com.privavik.pulse.client.trans.ui.ITransAccessControl;
import com.privavik.pulse.client.trans.ui.TransCanvas;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.swt.widgets.Control;

public class AccessControlUtil {

	public static <T extends VersionedModelObject> SortedSet<T> selectVisible(
			SortedSet<T> av, Control control) {
		// A null input set yields null rather than an empty set, so callers must handle null.
		if (av == null)
			return null;
		ITransAccessControl ac = findAccessControl(control);
		if (ac == null || ac instanceof EnabledAccessControl)
			return av;
		// The derived set keeps the comparator av was built with, or natural ordering if none.
		SortedSet<T> derived = new TreeSet<T>(av.comparator());
		for (T el : new ArrayList<T>(av)) {
			if (ac.canDisplay(el))
				derived.add(el);
		}
		// av is not changed, so a restricted user gets back a different set instance than the one
		// passed in.
		return derived;
	}

	public static <T extends VersionedModelObject> Set<T> selectVisible(Set<T> av,
			Control control) {
		if (av == null)
			return null;
		ITransAccessControl ac = findAccessControl(control);
		if (ac == null || ac instanceof EnabledAccessControl)
			return av;
		// Unlike the sorted overload, the result is a HashSet, so any ordering of av is lost.
		Set<T> derived = new HashSet<T>();
		for (T el : new ArrayList<T>(av)) {
			if (ac.canDisplay(el))
				derived.add(el);
		}
		return derived;
	}

	public static <T extends VersionedModelObject> Set<T> selectEditable(Set<T> av,
			ITransAccessControl ac) {
		if (av == null)
			return null;
		if (ac == null || ac instanceof EnabledAccessControl)
			return av;
		Set<T> derived = new HashSet<T>();
		for (T el : new ArrayList<T>(av)) {
			if (ac.canEdit(el))
				derived.add(el);
		}
		return derived;
	}

	public static <T extends VersionedModelObject> Set<T> selectEditable(Set<T> av,
			Control control) {
		// A null or disposed control finds no access control, so the set comes back unfiltered.
		return selectEditable(av, findAccessControl(control));
	}

	public static ITransAccessControl findAccessControl(Control control) {
		if (control == null || control.isDisposed())
			return null;
		// A TransCanvas answers its own lookup, so the data-key walk below is skipped for it.
		if (control instanceof TransCanvas)
			return ((TransCanvas) control).findAccessControl();
		// Walks up the parent chain and returns the first access control stored under the data
		// key. For example, a text field without one, inside a composite that has one, gets the
		// composite's. Reaching the top without a hit returns null.
		while (control != null) {
			ITransAccessControl accessControl = (ITransAccessControl) control
					.getData(TransCanvas.ACCESS_CONTORL_DATA_KEY);
			if (accessControl != null)
				return accessControl;
			control = control.getParent();
		}
		return null;
	}
}
