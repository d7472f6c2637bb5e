package com.privavik.pulse.common.delivery.installer;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

/**
 * The outcome of one activity on a package (resolution, build, install): the statuses it
 * recorded and the listeners told when it completes. A listener added after completion is told at
 * once.
 */
public class PackageActivityResult {

	public static final String PLUGIN_ID = "com.privavik.pulse.common.delivery.installer"; //$NON-NLS-1$

	private DeliveryPackage deliveryPackage;
	private final BuildContext buildContext;
	private final List<IStatus> errors = new ArrayList<IStatus>();
	private final List<IPackageActivityListener> listeners = new ArrayList<IPackageActivityListener>();
	private boolean complete;

	public PackageActivityResult(DeliveryPackage deliveryPackage, BuildContext buildContext) {
		this.deliveryPackage = deliveryPackage;
		this.buildContext = buildContext;
	}

	public DeliveryPackage getDeliveryPackage() {
		return deliveryPackage;
	}

	protected void setDeliveryPackage(DeliveryPackage deliveryPackage) {
		this.deliveryPackage = deliveryPackage;
	}

	public BuildContext getBuildContext() {
		return buildContext;
	}

	/**
	 * The statuses recorded so far; callers add to this list directly.
	 */
	public List<IStatus> getErrors() {
		return errors;
	}

	public void addStatus(IStatus status) {
		synchronized (errors) {
			errors.add(status);
		}
	}

	/**
	 * True when no recorded status is an error.
	 */
	public boolean isSuccess() {
		synchronized (errors) {
			for (IStatus status : errors) {
				if (status.matches(IStatus.ERROR))
					return false;
			}
		}
		return true;
	}

	public IStatus getStatus() {
		synchronized (errors) {
			MultiStatus result = new MultiStatus(PLUGIN_ID, 0, isSuccess() ? "Completed" : "Completed with errors", null); //$NON-NLS-1$ //$NON-NLS-2$
			for (IStatus status : errors)
				result.add(status);
			return result;
		}
	}

	/**
	 * The status tree as text, one status per line, children indented, with stack traces.
	 */
	public String getStatusAsText() {
		StringWriter text = new StringWriter();
		PrintWriter out = new PrintWriter(text);
		IStatus status = getStatus();
		if (status != null)
			print(status, out, ""); //$NON-NLS-1$
		out.flush();
		return text.toString();
	}

	private void print(IStatus status, PrintWriter out, String indent) {
		out.println(indent + status.getMessage());
		if (status.getException() != null)
			status.getException().printStackTrace(out);
		for (IStatus child : status.getChildren())
			print(child, out, indent + "  "); //$NON-NLS-1$
	}

	public void addListener(IPackageActivityListener listener) {
		boolean done;
		synchronized (listeners) {
			done = complete;
			if (!done)
				listeners.add(listener);
		}
		if (done)
			listener.activityComplete();
	}

	public boolean isComplete() {
		synchronized (listeners) {
			return complete;
		}
	}

	public void fireActivityComplete() {
		List<IPackageActivityListener> current;
		synchronized (listeners) {
			complete = true;
			current = new ArrayList<IPackageActivityListener>(listeners);
			listeners.clear();
		}
		for (IPackageActivityListener listener : current)
			listener.activityComplete();
	}
}
