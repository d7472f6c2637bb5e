/*
 * Keeps a section registered as a listener on its immutable model object. On each setModelObject
 * the listener moves from the old object to the new one, and it is removed when the parent
 * composite is disposed. Inbound changes re-run the refresh on the UI thread.
 */
package com.privavik.pulse.tools.delivery.admin.pages;

import com.privavik.pulse.common.delivery.model.IImmutableModelObjectListener;
import com.privavik.pulse.common.delivery.model.ImmutableModelObject;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public abstract class ConsoleImmutableModelObjectSection<E extends ImmutableModelObject>
        extends ConsoleModelObjectSection<E>
        implements IImmutableModelObjectListener<ImmutableModelObject> {

    public ConsoleImmutableModelObjectSection(IAdminDashboard dashboard) {
        super(dashboard);
    }

    /**
     * Final, so the dispose listener is always registered before a subclass builds its controls.
     */
    public final Control createControls(Composite parent) {
        parent.addDisposeListener(new ModelDisposeListener());
        return doCreateControls(parent);
    }

    protected abstract Control doCreateControls(Composite parent);

    public void setModelObject(E modelObject) {
        if (getModelObject() != null) {
            getModelObject().removeImmutableModelObjectListener(this);
        }
        super.setModelObject(modelObject);
        if (modelObject != null) {
            modelObject.addImmutableModelObjectListener(this);
        }
    }

    public final void modelReceivedInboundChanges(ImmutableModelObject object) {
        // Display.getCurrent is non-null only on a UI thread, so there the refresh runs at once;
        // elsewhere it is queued asynchronously on the default display.
        if (Display.getCurrent() != null) {
            resetModelObject();
        } else {
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    resetModelObject();
                }
            });
        }
    }

    private void resetModelObject() {
        // Calls the superclass directly with the same object, so modelChanged runs again without
        // removing and re-adding the listener.
        super.setModelObject(getModelObject());
    }

    private final class ModelDisposeListener implements DisposeListener {

        public void widgetDisposed(DisposeEvent event) {
            if (getModelObject() != null) {
                getModelObject().removeImmutableModelObjectListener(
                        ConsoleImmutableModelObjectSection.this);
            }
        }
    }
}
