/*
 * Shows a modal installer window as a child of a given parent shell, centred over that parent.
 * waitForCompletion blocks the caller by running the display's event loop until the window is
 * closed.
 */
package com.privavik.pulse.tools.delivery.admin.container;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.container.ui.base.BaseInstallerGUIContainer;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

@ContextConsumer(IInstallerInstanceContext.class)
public class AdminConsoleActionContainer 
    extends BaseInstallerGUIContainer {

    private Shell parentShell;

    public AdminConsoleActionContainer(Shell parentShell) {
        this.parentShell = parentShell;
    }

    @Override
    protected void createShell() {
        // The TITLE and CLOSE styles give a title bar with a close box, and APPLICATION_MODAL
        // blocks input to the application's other shells while this one is open.
        shell = new Shell(parentShell, SWT.TITLE | SWT.CLOSE | SWT.APPLICATION_MODAL);
    }
    
    @Override
    protected Point getShellLocation(Rectangle rect) {
        Rectangle parentRect = parentShell.getBounds();
        // Centres rect inside the parent's bounds. For example, a parent 800 wide and a window 400
        // wide give an offset of 200, which is then added to the parent's x. A window larger than
        // the parent gets a negative offset.
        int x = (parentRect.width - rect.width) / 2;
        int y = (parentRect.height - rect.height) / 2;
        return new Point(parentRect.x + x, parentRect.y + y);
    }
    
    /**
     * Delays return until the container shell has been disposed.
     */
    public void waitForCompletion() {
        Display display = Display.getDefault();
        // shell must already exist. Pumping events here keeps the UI responsive while the caller
        // waits.
        while (!display.isDisposed() && !shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

}
