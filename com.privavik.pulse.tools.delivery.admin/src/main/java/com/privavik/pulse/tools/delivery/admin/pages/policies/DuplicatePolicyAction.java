/*
 * Base for a dashboard action that duplicates a policy and switches itself on or off as the
 * selection in a viewer changes. Subclasses decide from the selection whether to enable, and they
 * supply the text key that names the action. The text and the duplicate image are looked up
 * through the dashboard.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.trans.ui.ITransUpdatingSelectionAwareAction;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.graphics.Image;

public abstract class DuplicatePolicyAction implements
        ITransUpdatingSelectionAwareAction {
    private IAdminDashboard dashboard;
    private TransGroup group;
    /**
     * Starts disabled until the first selection update, and only updateEnablement changes it.
     */
    private boolean enabled = false;

    public DuplicatePolicyAction(IAdminDashboard page, TransGroup group) {
        this.dashboard = page;
        this.group = group;
    }

    public Image getImage() {
        return dashboard.getImages().get(
                AdminConsoleKeys.COMMON_DUPLICATE_MODEL);
    }

    @Override
    public String getText() {
        return dashboard.getConfiguration().get(getActionTextKey());
    }

    @Override
    public final void selectionChanged(SelectionChangedEvent event) {
        // Casts without a check, so a selection that isn't an IStructuredSelection throws
        // ClassCastException.
        updateEnablement((IStructuredSelection) event.getSelection());
    }

    @Override
    public void updateEnablement(IStructuredSelection selection) {
        boolean prevEnablement = enabled;
        // An empty selection disables the action without asking the subclass. The group is redrawn
        // only when the state actually flips, not on every selection event.
        boolean enablement = selection.isEmpty() ? false : shouldEnable(selection);
        if (prevEnablement != enablement) {
            enabled = enablement;
            group.redraw();
        }
    };

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    protected IAdminDashboard getDashboard() {
        return dashboard;
    }

    protected abstract boolean shouldEnable(IStructuredSelection sel);
    protected abstract TextKey getActionTextKey();
}
