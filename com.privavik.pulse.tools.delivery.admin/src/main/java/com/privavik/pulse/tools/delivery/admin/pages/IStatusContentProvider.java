/*
 * Builds a JFace tree from an IStatus. The top level holds its children, or a copy of the status
 * when it has none. A status expands to its error and warning children plus its exception, and an
 * exception to its stack frames followed by its cause. getElements records the top-level rows,
 * which the label provider asks about through isTopLevelError, so that answer only holds after the
 * viewer has fetched elements.
 */
package com.privavik.pulse.tools.delivery.admin.pages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class IStatusContentProvider implements ITreeContentProvider {

	/**
	 * Null until getElements runs, then replaced on each call.
	 */
	private Set<IStatus> topLevelErrors = null;

	public void dispose() {
	}

	public boolean isTopLevelError(IStatus status) {
		if (topLevelErrors != null && topLevelErrors.contains(status))
			return true;
		else
			return false;
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	public Object[] getElements(Object input) {
		List list = new ArrayList(10);

		IStatus[] children = ((IStatus) input).getChildren();
		if (children != null && children.length > 0) {
			list.addAll(Arrays.asList(children));
		} else {
			IStatus status = (IStatus) input;
			// A childless status still gets one row; the new Status, not the input, is what gets
			// recorded as top level.
			list.add(new Status(status.getSeverity(), status.getPlugin(),
					status.getCode(), status.getMessage(), status.getException()));
		}

		topLevelErrors = new HashSet<IStatus>(list);
		return list.toArray();
	}

	public Object[] getChildren(Object object) {
		if (object instanceof IStatus) {
			IStatus status = (IStatus) object;
			List list = new ArrayList(2);
			if (status.isMultiStatus()) {
				IStatus[] children = status.getChildren();
				// matches is true when the severity has either bit, so INFO and OK children are
				// dropped.
				for (IStatus status1 : children)
					if (status1.matches(IStatus.ERROR | IStatus.WARNING))
						list.add(status1);
			}

			Throwable exception = status.getException();
			if (exception != null)
				list.add(exception);

			return list.toArray();
		}

		if (object instanceof StackTraceElement[])
			return (StackTraceElement[]) object;

		if (object instanceof Throwable) {
			Throwable t = (Throwable) object;
			// Frames come first and the cause last, so each cause in the chain nests one level
			// deeper.
			if (t.getCause() != null) {
				List<Object> elements = new ArrayList<Object>();
				elements.addAll(Arrays.asList(t.getStackTrace()));
				elements.add(t.getCause());
				return elements.toArray();
			}
			return ((Throwable) object).getStackTrace();
		}

		return new Object[0];
	}

	public Object getParent(Object object) {
		return null;
	}

	public boolean hasChildren(Object object) {
		if (object instanceof IStatus) {
			if (!((IStatus) object).isMultiStatus()
					&& ((IStatus) object).getException() == null)
				return false;
			else
				return true;
		}

		if (object instanceof StackTraceElement[])
			return true;

		if (object instanceof Throwable)
			return true;

		return false;
	}
}
