/*
 * Shows the versions of the library picked in a libraries section as a table inside a titled
 * group, and keeps that table in step with model objects arriving from the shared delivery data
 * service. Subclasses supply the table visualization, sort order, viewer input, current-library
 * bookkeeping and optional import, remove and help actions, and the constructor wires them in that
 * order. A library selection change records the first selected element as the current library,
 * reloads the input and selects the first row. Inbound changes that pass hasInterestingChange
 * reload the table on the display thread and then pick a new selection.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransSelectionAwareAction;
import com.privavik.pulse.client.trans.ui.TitledItemTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransSeparator;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.Set;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public abstract class LibraryVersionsSection implements ISelectionChangedListener, IInboundModelObjectsListener {

    private final IAdminDashboard dashboard;
    
    private TransTableViewer versionsViewer;
    
    private TransGroup group;
    
    public LibraryVersionsSection(Composite parent, IAdminDashboard dashboard, LibrariesSection librariesSection) {
        // Registering before the viewer exists is tolerated because receivedInboundModelChanges
        // returns early while versionsViewer is still null.
        DeliveryDataService.getInstance().addInboundModelObjectsListener(this);
        this.dashboard = dashboard;
        // Selection changes in the libraries section arrive in selectionChanged below.
        librariesSection.addSelectionChangedListener(this);
        ITransBrandingProvider branding = dashboard.getBranding();
        group = new TransGroup("versionsgroup", branding, parent);
        group.setLayout(GridLayoutUtil.toGroupWithTableLayout(new GridLayout()));
        group.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
                | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL));
        group.setText(dashboard.getConfiguration().get(
                LibrariesKeys.LIBRARY_VERSIONS_SECTION));
        // This abstract call runs inside the superclass constructor, so fields a subclass assigns
        // in its own constructor are not yet set when it executes.
        versionsViewer = getTableVisualization().createViewer(group);
        GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL
                | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
                | GridData.GRAB_VERTICAL);
        gridData.heightHint = 150;
        versionsViewer.getTable().setLayoutData(gridData);
        // we will need import and delete actions
        versionsViewer.setContentProvider(new ArrayContentProvider());
        // ArrayContentProvider means setViewerInput must supply an array or a collection; the
        // comparator sets the row order, so index 0 later means the first sorted row.
        versionsViewer.setComparator(getTableViewerComparator());
        ITransAction importAction = getImportAction(group);
        if (importAction != null) {
            group.addAction(importAction);
        }
        // The remove action listens to the table selection so it acts on the versions currently
        // selected.
        ITransSelectionAwareAction removeAction = getRemoveAction(group);
        if (removeAction != null) {
            versionsViewer.addSelectionChangedListener(removeAction);
            group.addAction(removeAction);
        }
        DeliveryHelpAction helpAction = getHelpAction();
        // A separator appears only between help and at least one other action; with import null,
        // remove and help present, the order is remove, separator, help.
        if ((removeAction != null || importAction !=null) && helpAction != null) {
            group.addAction(new TransSeparator());    
        }
        if (helpAction != null) {
            group.addAction(helpAction);    
        }
    }

    /**
     * An empty library selection gives a null first element, which the subclass receives as the
     * current library.
     */
    public void selectionChanged(SelectionChangedEvent event) {
        setCurrentLibrary(((IStructuredSelection) event.getSelection())
                .getFirstElement());
        setViewerInput();
        // After reloading, the first sorted version is selected so dependent sections show
        // something; an empty table leaves the selection untouched.
        Object element = versionsViewer.getElementAt(0);
        if (element != null) {
            versionsViewer
                    .setSelection(new StructuredSelection(element));
        }
    }

    /**
     * Table updates are posted to the display thread with asyncExec. The disposal check is made
     * here, before posting, and again when the posted update runs.
     */
    public void receivedInboundModelChanges(
            final Set<ModelObject> newModelObjects,
            final Set<ModelObject> removedModelObjects) {
        if (versionsViewer == null || versionsViewer.getTable() == null
                || versionsViewer.getTable().isDisposed()) {
            return;
        }
        // Both flags are computed on the caller's thread before posting, but the two sets are
        // still read later inside the posted runnable.
        final boolean hasInterestingAdded = hasInterestingChange(newModelObjects);
        final boolean hasInterestingRemoved = hasInterestingChange(removedModelObjects);
        if (hasInterestingAdded
                || hasInterestingRemoved) {
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    if (versionsViewer.getTable() == null || versionsViewer.getTable().isDisposed()) {
                        return;
                    }
                    setViewerInput();
                    // Additions win: when a change both adds and removes interesting objects, only
                    // selectInterestingAddition runs and the removal branch is skipped.
                    if (hasInterestingAdded) {
                        selectInterestingAddition(newModelObjects);
                    } else if (hasInterestingRemoved) {
                        IStructuredSelection currentSelection = (IStructuredSelection) versionsViewer.getSelection();
                        // The selection is kept unless it is empty or its first element is among
                        // the removed objects; for example, removing version B while A is selected
                        // leaves A selected.
                        if (currentSelection.isEmpty()
                                || removedModelObjects.contains(currentSelection.getFirstElement())) {
                            // selected version is gone, select the first remaining one
                            Object element = versionsViewer.getElementAt(0);
                            if (element != null) {
                                versionsViewer.setSelection(new StructuredSelection(element));
                            } else {
                                // Setting an empty selection notifies selection listeners that no
                                // version is selected any more.
                                versionsViewer.setSelection(new StructuredSelection());
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Called on the display thread after the input is reloaded, only when at least one added
     * object was judged interesting.
     */
    protected abstract void selectInterestingAddition(Set<ModelObject> newModelObjects);

    /**
     * Filters an added or removed set; returning false for both sets means no table update is
     * posted at all.
     */
    protected abstract boolean hasInterestingChange(Set<ModelObject> modelObjects);

    public TransTableViewer getVersionsViewer() {
        return versionsViewer;
    }

    protected IAdminDashboard getDashboard() {
        return dashboard;
    }

    public Control getControl() {
        return group;
    }

    /**
     * Once the table is disposed or not yet created, the listener is silently not registered.
     */
    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        if (versionsViewer == null || versionsViewer.getTable() == null
                || versionsViewer.getTable().isDisposed()) {
            return;
        }
        versionsViewer.addSelectionChangedListener(listener);
    }

    protected abstract TitledItemTransTableVisualization<?> getTableVisualization();

    protected abstract ViewerComparator getTableViewerComparator();

    /**
     * Receives null when the libraries section selection is empty.
     */
    protected abstract void setCurrentLibrary(Object firstElement);

    protected abstract void setViewerInput();

    /**
     * Returning null leaves the import action off the group.
     */
    protected abstract ITransAction getImportAction(TransGroup group);

    /**
     * Returning null leaves the remove action off the group and unregistered from the table.
     */
    protected abstract ITransSelectionAwareAction getRemoveAction(TransGroup group);
    
    /**
     * Returning null omits both the help action and its separator.
     */
    protected abstract DeliveryHelpAction getHelpAction();
    

}
