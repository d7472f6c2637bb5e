/*
 * Shows the package's testing steps as table rows inside a group, and selecting an enabled row
 * starts that activity in the package's testing sandbox. Each row is a TestingActivityState.
 * updateEnablement recomputes the enabled and checked flags of every row from the sandbox's latest
 * activity result. The section registers with the sandbox as a listener when the model is set.
 * Sandbox notifications are posted to the display thread before the rows are recomputed. The
 * dispose listener unregisters the section again.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.trans.ui.IEnablementProvider;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTableThumbTitleRenderer;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PackageBuildAndVerifySection extends
		ConsoleVersionedModelObjectSection<DeliveryPackage> implements
		ITestingSandboxListener, IEnablementProvider {

	/**
	 * Sandbox for the current package, null until modelChanged runs; updateEnablement then treats
	 * the history as empty and the selection listener starts nothing.
	 */
	private TestingSandbox sandbox;
	private TransGroup buildGroup;
	private TransTableViewer testingActionViewer;
	/**
	 * Row objects handed to the viewer as input; updateEnablement changes their flags in place and
	 * then refreshes, so the array is not replaced after creation.
	 */
	private TestingActivityState[] activities;

	public PackageBuildAndVerifySection(IAdminDashboard dashboard) {
		super(dashboard);
	}

	@Override
	public Control doCreateControls(Composite parent) {
		buildGroup = new TransGroup("buildgroup", getDashboard().getBranding(),
				parent);

		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		data.heightHint = 225;
		buildGroup.setLayoutData(data);
		buildGroup.setLayout(GridLayoutUtil.toGroupLayout(new GridLayout(1,
				false)));
		buildGroup
				.setText(getDashboard()
						.getConfiguration()
						.get(PackageDetailsKeys.BUILD_AND_VERIFY_GROUP));
		buildGroup.addAction(new DeliveryHelpAction(getDashboard(),
				AdminHelpLink.testing_a_package));

		TransLabel label = new TransLabel(getDashboard().getBranding(),
				buildGroup);
		label.setText(getDashboard()
				.getConfiguration()
				.get(PackageDetailsKeys.BUILD_VERIFY_INFO));
		GridData labelData = new GridData(SWT.FILL, SWT.TOP, false, false);
		labelData.widthHint = 300;
		label.setLayoutData(labelData);
		label.setBackgroundContributor(buildGroup);

		TransTableThumbTitleRenderer tableRenderer = new TransTableThumbTitleRenderer(
				64, 64, 1024);

		testingActionViewer = new TransTableViewer("testingactionviewer",
				getDashboard().getBranding(), tableRenderer, buildGroup);

		GridData tableData = new GridData(GridData.FILL_BOTH);
		testingActionViewer.getControl().setLayoutData(tableData);
		testingActionViewer.getTable().setBackgroundContributor(buildGroup);

		testingActionViewer.setContentProvider(new ArrayContentProvider());
		testingActionViewer
				.setLabelProvider(new PackageBuildAndVerifyLabelProvider(
						getDashboard()));
		testingActionViewer.setEnablementProvider(this);

		testingActionViewer
				.addSelectionChangedListener(new RunActivitySelectionListener());

		// One state per entry of actionableValues, each built from values() at the same index, so
		// row order follows the enum's declaration order.
		activities = new TestingActivityState[TestingActivity
				.actionableValues().length];
		for (int i = 0; i < activities.length; i++) {
			activities[i] = new TestingActivityState(TestingActivity.values()[i]);
		}
		testingActionViewer.setInput(activities);
		// Without this removal the sandbox would keep calling resultAdded on a section whose group
		// is gone.
		buildGroup.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (sandbox != null)
					sandbox.removeListener(PackageBuildAndVerifySection.this);
			}
		});

		return buildGroup;
	}

	@Override
	protected void modelChanged() {
		setSectionEnablement(DelegationAccessControlUtil
				.isPrincipalSectionEnabled(getModelObject()));
		TestingSandbox oldSandbox = sandbox;
		sandbox = TestingSandbox.getSandbox(getModelObject(), getDashboard());
		// The listener is moved only when the sandbox object differs, so repeated model changes
		// for the same package do not register the section twice.
		if (!sandbox.equals(oldSandbox)) {
			if (oldSandbox != null)
				oldSandbox.removeListener(this);
			sandbox.addListener(this);
		}
		updateEnablement();
	}

	private void setSectionEnablement(boolean enabled) {
		buildGroup.setActionsEnabled(enabled);
		buildGroup.setChildrenEnabled(enabled);
		buildGroup.layout(true, true);
	}

	@Override
	protected void modelUpdated(ModelObject... updatedObjects) {
		if (sandbox != null) {
			sandbox.packageChanged();
			updateEnablement();
		}
	}

	public void updateEnablement() {
		TestingActivityResult activity = sandbox == null ? null : sandbox
				.getLatestActivity();

		for (TestingActivityState state : activities) {
			// Every row starts disabled and unchecked; the branches below only switch flags on.
			state.enabled = state.checked = false;
		}

		if (activity == null) {
			// nothing was done yet, only the first action is available
			activities[0].enabled = buildGroup.isEnabled();
		} else if (activity.isRunning()) {
			// mark everything before the running activity as done
			for (int i = 0; i < activities.length; i++) {
				// Rows up to but not including the running activity are checked, and no row is
				// enabled, so nothing can be started while it runs.
				if (activities[i].activity == activity.getActivity())
					break;
				activities[i].checked = true;
			}
		} else {
			// A failed activity, or any activity other than VERIFY and BUILD, stays its own
			// successor, so the same step is offered again; only a successful VERIFY advances to
			// BUILD and a successful BUILD to INSTALL.
			TestingActivity successor = activity.getActivity();
			if (activity.getResult().isSuccess()) {
				switch (activity.getActivity()) {
				case VERIFY:
					successor = TestingActivity.BUILD;
					break;
				case BUILD:
					successor = TestingActivity.INSTALL;
					break;
				default:
					break;
				}
			}
			// Rows before the successor become enabled and checked, the successor becomes enabled
			// but unchecked, and the loop stops there so later rows stay disabled. Example: after
			// a successful BUILD the successor is INSTALL, so earlier rows are checked and INSTALL
			// is the row to click next.
			for (int i = 0; i < activities.length; i++) {
				activities[i].enabled = true;
				if (activities[i].activity != successor) {
					activities[i].checked = true;
				} else {
					if (successor == TestingActivity.INSTALL) {
						// When the package root has locally changed files, the row after INSTALL
						// is also enabled so those changes can be committed.
						if (!DataService.getInstance()
								.getLocallyChangedFilesAt(
										getModelObject().getRoot()).isEmpty()) {
							activities[i + 1].enabled = true; // commit!
						}
					}
					break;
				}
			}
			// Clearing the selection lets the same row be clicked again and produce a new
			// selection change; the empty selection this fires is ignored by
			// RunActivitySelectionListener.
			if (!testingActionViewer.getSelection().isEmpty())
				testingActionViewer.setSelection(StructuredSelection.EMPTY);
		}
		testingActionViewer.refresh(true, true);
		testingActionViewer.getTable().redraw();
	}

	@Override
	public void resultAdded(TestingActivityResult result) {
		// Results can arrive after disposal, and getDisplay on a disposed widget throws, so those
		// results are dropped.
		if (buildGroup.isDisposed())
			return;
		// asyncExec runs the recompute later on the UI thread, since sandbox notifications need
		// not come from that thread.
		buildGroup.getDisplay().asyncExec(new UpdateButtonEnablementRunnable());
	}

	@Override
	public void resultStateChanged(TestingActivityResult result) {
		if (buildGroup.isDisposed())
			return;
		buildGroup.getDisplay().asyncExec(new UpdateButtonEnablementRunnable());
	}

	public boolean isEnabled(Object element) {
		return ((TestingActivityState) element).enabled;
	}

	/**
	 * Returning false keeps disabled rows from being selected, so a disabled activity cannot be
	 * started.
	 */
	public boolean isAllowSelectDisabled() {
		return false;
	}

	private final class UpdateButtonEnablementRunnable implements Runnable {
		public void run() {
			updateEnablement();
		}
	}

	private final class RunActivitySelectionListener implements
			ISelectionChangedListener {
		public void selectionChanged(SelectionChangedEvent evt) {
			if (evt.getSelection().isEmpty())
				return;
			TestingActivityState selection = (TestingActivityState) ((IStructuredSelection) evt
					.getSelection()).getFirstElement();
			if (sandbox != null) {
				// The commit row runs no activity; it shows the outgoing changes instead.
				if (selection.activity == TestingActivity.COMMIT) {
					sandbox.revealOutgoingChanges();
				} else {
					sandbox.runActivity(selection.activity);
				}
			}
		}
	}
}
