/*
 * Shows the testing history of a delivery package: a fixed-width table on the left lists the
 * TestingActivityResult entries of the package's TestingSandbox, newest first, and a group on the
 * right shows details for the selected entry. modelChanged looks up the sandbox for the current
 * model object, moves this section's listener registration to it when it differs, and makes it the
 * table input. Sandbox callbacks post a refresh to the UI thread that selects the affected result
 * and rebuilds the details. Details are rebuilt by disposing the group's children and adding
 * either a work indicator or a container chosen by outcome and activity. doCreateControls must run
 * before modelChanged, which uses historyViewer.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.testing;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransColumnFitTightData;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransWorkIndicator;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.ModelObjectSectionContainer;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.ITestingSandboxListener;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsKeys;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.TestingActivity;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.TestingActivityResult;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.TestingSandbox;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class PackageBuildResultsSection extends ConsoleVersionedModelObjectSection<DeliveryPackage> implements ITestingSandboxListener, ISelectionChangedListener {

    /**
     * Static but reassigned by every constructor, so all instances format dates with the pattern
     * from the most recently constructed section's configuration.
     */
    private static SimpleDateFormat FORMAT;

    /**
     * Sandbox this section is registered with as a listener; null until the first modelChanged and
     * again after the composite is disposed.
     */
    private TestingSandbox sandbox;

    private TransComposite composite;

    /**
     * Each container here is handed the current model object whenever modelChanged runs.
     */
    private Set<ModelObjectSectionContainer> modelObjectSectionContainers = new HashSet<ModelObjectSectionContainer>();

    private TransTableViewer historyViewer;

    private TransGroup detailsGroup;

    public PackageBuildResultsSection(IAdminDashboard dashboard) {
        super(dashboard);
        FORMAT = new SimpleDateFormat(getDashboard().getConfiguration().get(PackageDetailsKeys.LOCAL_HISTORY_WHEN_DATE_FORMAT));
    }

    @Override
    protected Control doCreateControls(Composite parent) {
        composite = new TransComposite("resultcomp", getDashboard().getBranding(), parent); //$NON-NLS-1$
        composite.setLayout(GridLayoutUtil.toNoMarginLayout(new GridLayout(2, false)));
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        // Unregistering on disposal stops the sandbox from calling back into a section whose
        // widgets are gone; clearing the field makes the next modelChanged register afresh.
        composite.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                if (sandbox != null)
                    sandbox.removeListener(PackageBuildResultsSection.this);
                sandbox = null;
            }
        });

        TransGroup transGroup = new TransGroup("resultgroup", getDashboard().getBranding(), composite); //$NON-NLS-1$
        // No horizontal grab and a 250 pixel width hint keep the history table narrow, so the
        // details group takes the remaining width.
        GridData gd = new GridData(SWT.FILL, SWT.FILL, false, true);
        gd.widthHint = 250;
        transGroup.setLayoutData(gd);
        transGroup.setLayout(GridLayoutUtil.toGroupWithTableLayout(new GridLayout(1, false)));
        transGroup.setText(getDashboard().getConfiguration().get(PackageDetailsKeys.LOCAL_HISTORY_GROUP_TITLE));

        historyViewer = new LocalHistoryVisualization(getDashboard().getBranding()).createViewer(transGroup);
        historyViewer.setContentProvider(new HistoryContentProvider());
        historyViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        historyViewer.getTable().setBackgroundContributor(transGroup);
        // Routes table selection changes to selectionChanged, which rebuilds the details group.
        historyViewer.addSelectionChangedListener(this);

        detailsGroup = new TransGroup("resultdetailsgroup", getDashboard().getBranding(), composite); //$NON-NLS-1$
        detailsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        detailsGroup.setLayout(GridLayoutUtil.toGroupLayout(new GridLayout(1, false)));
        detailsGroup.setText(getDashboard().getConfiguration().get(PackageDetailsKeys.HISTORY_ENTRY_DETAILS_GROUP_TITLE));

        return composite;
    }

    @Override
    protected void modelUpdated(ModelObject... modelObjects) {}

    @Override
    protected void modelChanged() {
        for (ModelObjectSectionContainer container : modelObjectSectionContainers)
            container.setModelObject(getModelObject());

        final TestingSandbox previousSandbox = sandbox;
        sandbox = TestingSandbox.getSandbox(getModelObject(), getDashboard());
        // A null previousSandbox never equals the new one, so the first call always registers; an
        // equal sandbox keeps its single existing registration instead of being added twice.
        if (!sandbox.equals(previousSandbox)) {
            if (previousSandbox != null)
                previousSandbox.removeListener(this);
            sandbox.addListener(this);
        }
        // Setting the input makes HistoryContentProvider read the sandbox's history; the refresh
        // then updates labels of existing rows as well.
        historyViewer.setInput(sandbox);
        historyViewer.refresh(true, true);
    }

    /**
     * Each constant carries the text key whose configured value becomes that column's header.
     */
    private enum LocalHistoryColumns {

        WHEN(PackageDetailsKeys.LOCAL_HISTORY_WHEN_HEADER),

        ACTIVITY(PackageDetailsKeys.LOCAL_HISTORY_ACTIVITY_HEADER);

        TextKey header;

        LocalHistoryColumns(TextKey header) {
            this.header = header;
        }

        public TextKey getHeader() {
            return header;
        }

    }

    private static final class HistoryContentProvider implements IStructuredContentProvider {

        @Override
        public void dispose() {}

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}

        @Override
        public Object[] getElements(Object inputElement) {
            // The viewer input must be a TestingSandbox; rows are the elements of its history at
            // the time of the call.
            TestingSandbox sandbox = (TestingSandbox) inputElement;
            return sandbox.getHistory().toArray();
        }

    }

    /**
     * Non-static so getColumnHeader can reach the enclosing section's dashboard configuration.
     */
    private class LocalHistoryVisualization extends TraditionalTransTableVisualization<TestingActivityResult, PackageBuildResultsSection.LocalHistoryColumns> {

        public LocalHistoryVisualization(ITransBrandingProvider brandingProvider) {
            super("localhistory", brandingProvider, PackageBuildResultsSection.LocalHistoryColumns.class); //$NON-NLS-1$
        }

        @Override
        protected String getText(TestingActivityResult testResult, LocalHistoryColumns columnEnum) {
            switch (columnEnum) {
            	case WHEN: {
            		// startedOn is treated as epoch milliseconds and formatted with the shared
            		// FORMAT pattern.
            		return FORMAT.format(new Date(testResult.getStartedOn()));
            	}

            	case ACTIVITY: {
            		return testResult.getActivity().getPrettyString();
            	}

        	}
            return null;
        }

        @Override
        protected Image getImage(TestingActivityResult testResult, LocalHistoryColumns columnEnum) {
            // Only the ACTIVITY column has icons; each of the five handled activity values maps to
            // its own small image, and any other value gets none.
            if (columnEnum == LocalHistoryColumns.ACTIVITY) {
                switch (testResult.getActivity()) {
                case VERIFY:
                    return testResult.getSandbox().getDashboard().getImages().get(PackageDetailsKeys.TESTING_ACTION_VERIFY_IMAGE_SMALL);
                case BUILD:
                    return testResult.getSandbox().getDashboard().getImages().get(PackageDetailsKeys.TESTING_ACTION_BUILD_IMAGE_SMALL);
                case INSTALL:
                    return testResult.getSandbox().getDashboard().getImages().get(PackageDetailsKeys.TESTING_ACTION_INSTALL_IMAGE_SMALL);
                case COMMIT:
                    return testResult.getSandbox().getDashboard().getImages().get(PackageDetailsKeys.TESTING_ACTION_COMMIT_IMAGE_SMALL);
                case MODEL_CHANGED:
                    return testResult.getSandbox().getDashboard().getImages().get(PackageDetailsKeys.TESTING_MODEL_CHANGED_IMAGE_SMALL);
                }
            }
            return null;
        }

        // Newest results first
        @Override
        protected int compare(TestingActivityResult a, TestingActivityResult b) {
            // Returning only the sign avoids casting the long difference to int, which could wrap
            // for large gaps; for a=1000 and b=2000, diff is 1000, so 1 is returned and a sorts
            // after b.
            long diff = b.getStartedOn() - a.getStartedOn();
            if (diff == 0)
                return 0;
            return diff < 0L ? -1 : 1;
        }

        @Override
        protected ColumnLayoutData getColumnLayoutData(LocalHistoryColumns columnEnum, TransTableViewer viewer) {
            return new TransColumnFitTightData();
        }

        @Override
        protected String getColumnHeader(LocalHistoryColumns columnEnum) {
            return PackageBuildResultsSection.this.getDashboard().getConfiguration().get(columnEnum.getHeader());
        }

    }

    @Override
    public void resultAdded(TestingActivityResult result) {
        // asyncExec runs the refresh later on the display's UI thread, so this callback never
        // touches widgets from the thread that delivered it.
        Display.getDefault().asyncExec(new RefreshViewerRunnable(result));
    }

    @Override
    public void resultStateChanged(TestingActivityResult result) {
        Display.getDefault().asyncExec(new RefreshViewerRunnable(result));
    }

    private final class RefreshViewerRunnable implements Runnable {

        /**
         * Result that triggered the refresh; when non-null it becomes the table selection.
         */
        private TestingActivityResult toSelect;

        public RefreshViewerRunnable(TestingActivityResult toSelect) {
            this.toSelect = toSelect;
        }

        @Override
        public void run() {
            // The runnable can run after the section's controls are disposed, so it does nothing
            // in that case.
            if (!historyViewer.getControl().isDisposed()) {
                historyViewer.refresh(true, true);

                if (toSelect != null) {
                    // Selecting with reveal scrolls the row into view, and rebuilding details lets
                    // a result that just finished switch from the work indicator to its outcome
                    // view.
                    historyViewer.setSelection(new StructuredSelection(toSelect), true);
                    updateDetailsDisplay();
                }
            }
        }
    }

    @Override
    public void selectionChanged(SelectionChangedEvent event) {
        updateDetailsDisplay();
    }

    private void updateDetailsDisplay() {
        IStructuredSelection selection = (IStructuredSelection) historyViewer.getSelection();

        // Old detail controls are always disposed first, so an empty selection leaves the group
        // blank.
        for (Control control : detailsGroup.getChildren()) {
            control.dispose();
        }

        if (selection.isEmpty())
            return;

        TestingActivityResult res = (TestingActivityResult) selection.getFirstElement();
        // A running result has no outcome yet, so only an animated indicator centred in the group
        // is shown.
        if (res.isRunning()) {
            TransWorkIndicator workIndicator = new TransWorkIndicator(getDashboard().getBranding(), detailsGroup, 60, 60, 5);
            workIndicator.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
            workIndicator.setWorking(true);
            workIndicator.setBackgroundContributor(detailsGroup);
        } else {
            AbstractTestActivityResultsContainer container = null;
            // Any unsuccessful result gets the failure view whatever its activity; a successful
            // COMMIT matches no case, so container stays null and the group stays empty.
            if (!res.getResult().isSuccess()) {
                container = new FailedActivityResultsContainer(res);
            } else {
                switch (res.getActivity()) {
                    case VERIFY: {
                        container = new VerifyActivityResultsContainer(res);
                        break;
                    }

                    case BUILD: {
                        container = new BuildActivityResultsContainer(res);
                        break;
                    }

                    case INSTALL: {
                        container = new InstallActivityResultsContainer(res);
                        break;
                    }

                    case MODEL_CHANGED: {
                        container = new ModelChangedActivityResultsContainer(res);
                        break;
                    }
                }
            }

            if (container != null) {
                container.createControls(detailsGroup, detailsGroup);
            }
        }

        // Lays out the group again so newly created detail controls get sizes and positions.
        detailsGroup.layout(true);

    }

}
