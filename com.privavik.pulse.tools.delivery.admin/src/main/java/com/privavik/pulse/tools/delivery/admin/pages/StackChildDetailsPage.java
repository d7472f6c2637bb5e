/*
 * Abstract base for details pages shown inside a stacked parent page; it passes id, parent
 * composite and dashboard to ModelObjectDetailsPage and keeps the stacked parent in a protected
 * field for subclasses.
 */
package com.privavik.pulse.tools.delivery.admin.pages;

import com.privavik.pulse.common.delivery.model.ModelObject;

import org.eclipse.swt.widgets.Composite;

public abstract class StackChildDetailsPage<E extends ModelObject> extends
        ModelObjectDetailsPage<E> {
    protected final StackParentDetailsPage<? extends ModelObject> stackedPage;

    public StackChildDetailsPage(String id, Composite parent, IAdminDashboard dashboard, StackParentDetailsPage<? extends ModelObject> stackedPage) {
        super(id, parent, dashboard);
        this.stackedPage = stackedPage;
    }
}
