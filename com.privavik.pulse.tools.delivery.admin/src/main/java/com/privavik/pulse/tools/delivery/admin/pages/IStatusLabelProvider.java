/*
 * Labels the status tree's nodes with status messages, exception messages and stack frames, and
 * bolds the statuses that the shared content provider recorded as top level.
 */
package com.privavik.pulse.tools.delivery.admin.pages;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Font;

public class IStatusLabelProvider extends LabelProvider implements IFontProvider {

	private Font boldFont;

	private IStatusContentProvider contentProvider;

	public IStatusLabelProvider(IStatusContentProvider contentProvider,
			Font boldFont) {
		this.boldFont = boldFont;
		this.contentProvider = contentProvider;
	}

	public String getText(Object object) {

		if (object instanceof String) {
			return (String) object;
		}

		if (object instanceof IStatus) {
			return ((IStatus) object).getMessage();
		}

		if (object instanceof StackTraceElement[]) {
			return "Stack Trace Details";
		}

		if (object instanceof Throwable) {
			Throwable t = (Throwable) object;
			// An exception without a message falls back to toString, which names its class.
			if (t.getMessage() != null)
				return t.getMessage();
			else
				return t.toString();
		}

		if (object instanceof StackTraceElement)
			return object.toString();

		return super.getText(object);
	}

	public Font getFont(Object element) {
		if (!(element instanceof IStatus))
			return null;

		// Before getElements has run, the provider knows no top-level rows, so nothing is bold.
		if (contentProvider.isTopLevelError((IStatus) element))
			return boldFont;
		else
			return null;
	}
}
