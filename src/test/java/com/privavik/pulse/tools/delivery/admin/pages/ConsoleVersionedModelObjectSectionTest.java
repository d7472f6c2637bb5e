/*
 * Checks how a section that edits a delivery group's name handles changes, going by the assertions
 * below. Edits typed into its field are applied to the group and persisted. Field changes made
 * while the section is updating are not applied. The section is told only of changes persisted
 * from elsewhere. CountingContent takes the place of storage so persists can be counted, and
 * NameSection records every modelUpdated call. Each test gets a new Display and Shell, and the
 * display is disposed afterwards.
 */
package com.privavik.pulse.tools.delivery.admin.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.CancellableOutputStream;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.IVersionedRoot;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Needs a display: run under Xvfb with DISPLAY set. */
class ConsoleVersionedModelObjectSectionTest {

	/** Counts the persisted objects instead of writing them. */
	private static class CountingContent implements IVersionedContentProvider {
		/**
		 * Read by the test after each step: 0 after the group is shown, 1 after the typed edit, 2
		 * after the group is persisted from outside.
		 */
		int persisted;

		/**
		 * Only counts the call and stores nothing; the remaining methods return null, true or an
		 * empty array.
		 */
		public void persist(VersionedModelObject modelObject) {
			persisted++;
		}

		public IVersionedRoot getRoot() {
			return null;
		}

		public boolean isLocalOnly() {
			return true;
		}

		public CancellableOutputStream getOutputStream(String path) {
			return null;
		}

		public String getVCVersion() {
			return null;
		}

		public InputStream getStream(String path) {
			return null;
		}

		public String[] getAllChildPaths() {
			return new String[0];
		}

		public File getFileFor(String path) {
			return null;
		}
	}

	/** Edits the group name; records the changes it is told of. */
	private static class NameSection extends ConsoleVersionedModelObjectSection<DeliveryGroup> {
		/**
		 * Assigned in doCreateControls, so createControls must run before setModelObject, because
		 * modelChanged writes to this field.
		 */
		TransText name;
		/**
		 * Filled by modelUpdated; the test expects it to stay empty after the section's own edit
		 * and to hold one entry after the outside persist.
		 */
		final List<ModelObject> updates = new ArrayList<ModelObject>();

		NameSection() {
			super(null);
		}

		protected Control doCreateControls(Composite parent) {
			name = new TransText("name", new ITransBrandingProvider() {
			}, parent, SWT.BORDER);
			// Runs on each modify of the field: it copies the text into the group's name and
			// reports the group as the changed object, which leads to the single persist counted
			// at the edit step.
			addApplyingModifyListener(name, new IApplyModelChanges<DeliveryGroup>() {
				public ModelObject[] apply(DeliveryGroup group) {
					group.setName(name.getText());
					return new ModelObject[] { group };
				}
			});
			return name;
		}

		protected void modelChanged() {
			// Called when setModelObject shows the group, which is how the field reads "Team"
			// while the persist count stays 0.
			name.setText(ensureNotNull(getModelObject().getName()));
		}

		protected void modelUpdated(ModelObject... updatedObjects) {
			for (ModelObject updated : updatedObjects) {
				updates.add(updated);
			}
		}
	}

	private Display display;
	private Shell shell;

	@BeforeEach
	void openShell() {
		// A new Display for each test rather than Display.getDefault(), so no widget survives from
		// one test into the next.
		display = new Display();
		shell = new Shell(display);
	}

	@AfterEach
	void closeShell() {
		// Disposing the display also disposes the shell and the section's controls.
		display.dispose();
	}

	@Test
	void editsArePersistedAndOnlyOtherChangesAreReported() {
		CountingContent content = new CountingContent();
		DeliveryGroup group = new DeliveryGroup();
		group.init(content);
		group.setName("Team");
		NameSection section = new NameSection();
		section.createControls(shell);

		// showing the object fills the field without applying it
		section.setModelObject(group);
		assertEquals("Team", section.name.getText());
		assertEquals(0, content.persisted);

		// an edit is applied to the object and persisted; the section is not told of its own change
		section.name.setText("Builders");
		// setText fires the modify listener at once, so the group already holds the new name when
		// setText returns.
		assertEquals("Builders", group.getName());
		assertEquals(1, content.persisted);
		assertEquals(0, section.updates.size());

		// while updating, widget changes are not applied
		section.setUpdating(true);
		section.name.setText("Ignored");
		// Switched back off so that later field changes are applied again.
		section.setUpdating(false);
		assertEquals("Builders", group.getName());

		// a change persisted elsewhere reaches the section
		group.setDescription("Build team");
		// Persisting through the group goes to CountingContent (count 2) and notifies the section
		// once with the changed object.
		group.persist(group);
		assertEquals(1, section.updates.size());
		assertEquals(2, content.persisted);
	}
}
