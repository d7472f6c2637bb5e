/*
 * Edits the package's free-text notes and writes them back to the package, except while the
 * testing sandbox has an activity running. During a run, UpdateNotes only records in needsPersist
 * whether the text differs from the stored notes, and it reports no changed objects. Each sandbox
 * result event calls checkIfNeedsPersist. Once nothing is running, that method posts
 * ApplyChangesRunnable to the display thread to apply the pending text. modelChanged reloads the
 * text from the package and moves the sandbox listener when the sandbox changes.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PackageBuildNotesSection extends
		ConsoleVersionedModelObjectSection<DeliveryPackage> implements
		ITestingSandboxListener {

	private TransGroup notesGroup;
	private TransText buildNotes;
	private TestingSandbox sandbox;
	/**
	 * Set when an edit was withheld during a run; cleared once a deferred apply has been
	 * scheduled.
	 */
	private boolean needsPersist = false;

	public PackageBuildNotesSection(IAdminDashboard dashboard) {
		super(dashboard);
	}

	@Override
	public Control doCreateControls(Composite parent) {
		notesGroup = new TransGroup("notesgroup", getDashboard().getBranding(),
				parent);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		data.heightHint = 225;
		notesGroup.setLayoutData(data);
		notesGroup.setLayout(GridLayoutUtil.toGroupLayout(new GridLayout(1,
				false)));
		notesGroup.setText(getDashboard().getConfiguration().get(
				PackageDetailsKeys.BUILD_NOTES_GROUP));
		notesGroup.addAction(new DeliveryHelpAction(getDashboard(),
				AdminHelpLink.package_testing_notes));

		buildNotes = new TransText("buildnotes", getDashboard().getBranding(),
				notesGroup, TransText.getStyleConstantsForAutoWrapWithScrolling());
		buildNotes.setLayoutData(new GridData(GridData.FILL_BOTH));
		addApplyingModifyListener(buildNotes, new UpdateNotes());
		// Unregisters the section so sandbox results no longer reach it after its group is gone.
		notesGroup.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (sandbox != null)
					sandbox.removeListener(PackageBuildNotesSection.this);
			}
		});
		return notesGroup;
	}

	@Override
	protected void modelChanged() {
		setSectionEnablement(DelegationAccessControlUtil
				.isPrincipalSectionEnabled(getModelObject()));
		TestingSandbox oldSandbox = sandbox;
		sandbox = TestingSandbox.getSandbox(getModelObject(), getDashboard());
		// Re-registering only for a different sandbox keeps the section from being added twice for
		// the same package.
		if (!sandbox.equals(oldSandbox)) {
			if (oldSandbox != null)
				oldSandbox.removeListener(this);
			sandbox.addListener(this);
		}
		DeliveryPackage dp = getModelObject();
		// Null notes are shown as empty text; UpdateNotes maps empty text back to null, so the two
		// directions match.
		if (dp.getNotes() != null)
			buildNotes.setText(dp.getNotes());
		else
			buildNotes.setText("");
	}

	private void setSectionEnablement(boolean enabled) {
		notesGroup.setActionsEnabled(enabled);
		notesGroup.setChildrenEnabled(enabled);
		notesGroup.layout(true, true);
		buildNotes.setEnabled(enabled);		
	}

	@Override
	protected void modelUpdated(ModelObject... updatedObjects) {
		// Only a DeliveryPackage among the updated objects reloads the text, and the break keeps
		// it to one reload per call.
		for (ModelObject mo : updatedObjects)
			if (mo instanceof DeliveryPackage) {
				modelChanged();
				break;
			}
	}

	@Override
	public void resultAdded(TestingActivityResult result) {
		checkIfNeedsPersist();
	}

	@Override
	public void resultStateChanged(TestingActivityResult result) {
		checkIfNeedsPersist();
	}

	private final class UpdateNotes implements IApplyModelChanges<DeliveryPackage> {
		public ModelObject[] apply(DeliveryPackage dp) {
			if (sandbox.hasAnyActivityRunning()) {
				// Comparing with the stored notes means that reverting the text during a run
				// clears the pending flag again.
				needsPersist = !buildNotes.getText().equals(dp.getNotes());
				return new ModelObject[0];
			}
			dp.setNotes(buildNotes.getText().length() == 0 ? null : buildNotes
					.getText());
			return new ModelObject[] { dp };
		}
	}

	private final class ApplyChangesRunnable implements Runnable {
		public void run() {
			applyChanges(new UpdateNotes());
		}
	}

	protected void checkIfNeedsPersist() {
		if (needsPersist && !sandbox.hasAnyActivityRunning()) {
			if (!notesGroup.isDisposed())
				notesGroup.getDisplay().asyncExec(new ApplyChangesRunnable());
			// The flag is reset right after posting, so one deferred apply is queued per pending
			// edit.
			needsPersist = false;
		}
	}
}
