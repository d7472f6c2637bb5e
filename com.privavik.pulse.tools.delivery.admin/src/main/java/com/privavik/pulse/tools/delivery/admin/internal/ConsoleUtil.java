package com.privavik.pulse.tools.delivery.admin.internal;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Util class with helpers for painting SWT widgets.
 */
public class ConsoleUtil {

    /**
     * Makes sure all the elements have a redraw called so that they are
     * re-painted.
     * 
     * @param controls
     *            - the controls to redraw
     */
    public static void ensureBordersArePainted(final Control... controls) {
        // Display.getCurrent() is null off the UI thread, so this must be called from the UI
        // thread.
        Display current = Display.getCurrent();
        current.asyncExec(new Runnable() {

            @Override
            public void run() {
                for (Control control : controls) {
                    // The redraw runs later, so controls may have been disposed by then.
                    if (control != null && !control.isDisposed())
                        control.redraw();
                }
            }

        });
    }

}
