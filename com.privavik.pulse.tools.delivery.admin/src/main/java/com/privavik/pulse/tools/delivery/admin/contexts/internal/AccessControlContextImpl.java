/*
 * Keeps the parent SWT Control of an access-control step in the inherited context data, so steps
 * sharing the context can hand the widget on; validate accepts every state.
 */
package com.privavik.pulse.tools.delivery.admin.contexts.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.tools.delivery.admin.contexts.IAccessControlContext;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Control;

@SuppressWarnings("restriction")
public class AccessControlContextImpl extends TypedContext implements
        IAccessControlContext {

    private static final String CONTROL="control";
    
    public IStatus validate() {
        return Status.OK_STATUS;
    }

    public void setParentControl(Control control) {
        data.setData(CONTROL, control);
    }

    public Control getParentControl() {
        // Casts whatever is stored under the key, so a value that is not a Control throws
        // ClassCastException here.
        return (Control)data.getData(CONTROL);
    }
}
