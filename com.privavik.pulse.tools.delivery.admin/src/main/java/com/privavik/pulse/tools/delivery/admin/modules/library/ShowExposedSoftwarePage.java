/*
 * Shows the exposed software from LibraryVersionImportContext in a one-column table, with a combo
 * below it for picking a version of the selected entry. Choosing a table row loads that entry's
 * versions into the combo and preselects the version its ExposedIUVersion decorator holds.
 * Choosing a combo entry writes the version back to that decorator and refreshes the row. Both
 * listeners share the loadingVersion flag so that filling the combo in code never writes back.
 * Whether the page can complete is read once, while the body is built.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.client.delivery.admin.ExposedIUVersion;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransCompatibility;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;

import java.util.ArrayList;
import java.util.Collections;

import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ShowExposedSoftwarePage extends TitledContentPage {
	private TransTableViewer softwareViewer;
	/**
	 * Set only in createBodyContents, so isComplete stays false until the body exists and then
	 * keeps the value read from the context at that moment.
	 */
	private boolean allSoftwarePresent = false;
	
	protected ComboViewer versionsViewer;
	/**
	 * True while ExposedIUChangeListener refills the combo; VersionChangeListener skips every
	 * event raised in that window.
	 */
	protected boolean loadingVersion;

	public ShowExposedSoftwarePage() {
		super(ShowExposedSoftwareKeys.TITLE);
	}

	/**
	 * Back is offered on every step of the sequence machine except its first.
	 */
	public boolean canGoBack() {
		return !getContextProvider().getSequenceMachine().isFirstStep();
	}

	@Override
	public boolean isComplete() {
		return allSoftwarePresent;
	}

	public SequenceResult goForward() {
		return SequenceResult.createNext();
	}

	public SequenceResult goBackward() {
		return SequenceResult.createBack();
	}
	
	protected void createBodyContents(Composite parent) {
		IShellBrandingContext branding = getContextProvider().getContext(
				IShellBrandingContext.class);
		IImagesContext images = getContextProvider().getContext(
				IImagesContext.class);
		IConfigurationContext configuration = getContextProvider().getContext(
				IConfigurationContext.class);
		
		LibraryVersionImportContext versionContext = getContextProvider().getContext(
				LibraryVersionImportContext.class);
		// Read once here; nothing on this page reads it again, so the message and isComplete both
		// reflect this snapshot.
		allSoftwarePresent = versionContext.isAllExposedSoftwarePresent();

		Composite body = new TransComposite("showexposedbody", branding, parent);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		body.setLayout(layout);
		body.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));

		TextKey message;
		// The page shows the normal message when all exposed software is present, and the error
		// text otherwise.
		if ( allSoftwarePresent ) {
			message = ShowExposedSoftwareKeys.MESSAGE;
		} else {
			message = ShowExposedSoftwareKeys.ERROR_MESSAGE;
		}
		
		// Label
		TransLabel label = getToolkit().createLocalizedMessageLabel(body,
				message);
		label.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		getToolkit().adjustForFullWidth(label);

		// List
		SoftwareVisualization visualize = new SoftwareVisualization(branding,
				configuration, images);
		softwareViewer = visualize.createViewer(body);
		GridData swData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Asks for a 250-pixel-high table; the FILL grab can still make it taller.
		swData.heightHint = 250;
		softwareViewer.getTable().setLayoutData(swData);
		softwareViewer.setContentProvider(new ArrayContentProvider());
		// ArrayContentProvider takes the context's array or collection directly; rows are ordered
		// by the visualization's compare, which sorts by title.
		softwareViewer.setInput(versionContext.getExposedSoftware());
		softwareViewer.addSelectionChangedListener(new ExposedIUChangeListener());
		
		// Versions combo
		versionsViewer = new ComboViewer(body, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		GridData combo = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
		versionsViewer.getCombo().setLayoutData(combo);
		versionsViewer.setContentProvider(new VersionsContentProvider());
		versionsViewer.setLabelProvider(new VersionsLabelProvider());
		// A plain Object input is not an ExposedIU, so the combo starts with only the "No
		// selection" placeholder.
		versionsViewer.setInput(new Object());
		versionsViewer.addSelectionChangedListener(new VersionChangeListener());
		TransCompatibility.setupControl(versionsViewer.getCombo());
	}
	
	private class ExposedIUChangeListener implements ISelectionChangedListener {
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			// getFirstElement returns null when the selection is empty, which the null branch
			// below handles.
			ExposedIU iu = (ExposedIU)((IStructuredSelection)event.getSelection()).getFirstElement();
			
			// The flag must be raised before setInput and setSelection, because both can fire
			// combo selection events. The finally block lowers it even if the decorator lookup
			// throws.
			loadingVersion = true;
			try {
				if ( iu == null ) {
					// When no row is selected, the combo goes back to the placeholder so it cannot
					// edit a stale entry.
					versionsViewer.setInput(new Object());
				} else {
					versionsViewer.setInput(iu);
					// Preselects the version the decorator already holds, so the combo matches the
					// entry without changing it.
					versionsViewer.setSelection(new StructuredSelection(
							iu.getDecorator(ExposedIUVersion.class, null).getSelectedVersion()));
				}
			} finally {
				loadingVersion = false;			
			}
		}
	}
	
	/**
	 * The table has one column, and its header text comes from the key each constant carries.
	 */
	private enum SoftwareColumn {
		SOFTWARE(ShowExposedSoftwareKeys.SOFTWARE_COLUMN);
		
		private TextKey headerKey;
		
		private SoftwareColumn(TextKey headerKey) {
			this.headerKey = headerKey;
		}
		
		public TextKey getHeaderKey() {
			return headerKey;
		}
	}

	private class SoftwareVisualization extends
			TraditionalTransTableVisualization<ExposedIU, SoftwareColumn> {
		private IConfigurationContext configuration;
		private IImagesContext images;

		public SoftwareVisualization(ITransBrandingProvider branding,
				IConfigurationContext configuration,
				IImagesContext images) {
			super("softwarE", branding, SoftwareColumn.class);
			this.configuration = configuration;
			this.images = images;
		}

		protected Image getImage(ExposedIU entry,
				SoftwareColumn column) {
			switch (column) {
			case SOFTWARE:
				return images.get(ShowExposedSoftwareKeys.SOFTWARE_IMAGE);
			default:
				break;
			}
			return null;
		}

		protected String getText(ExposedIU entry,
				SoftwareColumn column) {
			switch (column) {
			case SOFTWARE:
				return entry.getTitle();
			default:
				break;
			}
			return null;
		}

		/**
		 * String.compareTo is case-sensitive and lexicographic, so "Zeta" sorts before "alpha"
		 * because uppercase letters come first.
		 */
		protected int compare(ExposedIU one,
				ExposedIU two) {
			return one.getTitle().compareTo(two.getTitle());
		}

		protected ColumnLayoutData getColumnLayoutData(SoftwareColumn column,
				TransTableViewer viewer) {
			// With a single column, weight 100 gives it the whole table width.
			return new ColumnWeightData(100);
		}

		protected String getColumnHeader(SoftwareColumn column) {
			// The header is looked up in the configuration context by the column's key rather than
			// hard-coded.
			return configuration.get(column.getHeaderKey());
		}

		protected int getStyleBits() {
			return SWT.BORDER;
		}

		protected int getRowHeight() {
			return 18;
		}
	}
	
	private class VersionChangeListener implements ISelectionChangedListener {
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			if ( loadingVersion ) {
				return;
			}
			
			// Skips the case where the combo holds the placeholder input and no entry is bound.
			if ( versionsViewer.getInput() instanceof ExposedIU ) {
				ExposedIU iu = (ExposedIU)versionsViewer.getInput();
				Version version = (Version)((IStructuredSelection)versionsViewer.getSelection()).getFirstElement();
				
				// The chosen version is stored on the entry's decorator, so it stays with the
				// entry when another row is selected and then reselected.
				iu.getDecorator(ExposedIUVersion.class, null).setSelectedVersion(version);
				// Passing true updates the labels of that row's entry, not just its structure.
				softwareViewer.refresh(iu, true);
			}
		}
	}

	private class VersionsContentProvider implements IStructuredContentProvider {
		public void dispose() {}
		
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
		
		@Override
		public Object[] getElements(Object input) {
			if ( input instanceof ExposedIU ) {
				ExposedIU iu = (ExposedIU)input;
				ArrayList<Version> versions = new ArrayList<Version>(
							iu.getDecorator(ExposedIUVersion.class, null).getVersions()); 
				// The list is copied before reversing, so the decorator's own list keeps its
				// order; for example [1.0, 2.0] is shown as 2.0 then 1.0.
				Collections.reverse(versions);
				return versions.toArray();
			}
			
			// Any input that is not an ExposedIU yields this single string, which the label
			// provider shows as it is.
			return new Object[] { "No selection" };
		}
	}
	
	private class VersionsLabelProvider extends LabelProvider {
		@Override
		public String getText(Object element) {
			// Strings are returned unchanged, and Version entries are shown through toString.
			if ( element instanceof String ) {
				return ((String)element);
			}
			
			return element.toString();
		}
	}
}
