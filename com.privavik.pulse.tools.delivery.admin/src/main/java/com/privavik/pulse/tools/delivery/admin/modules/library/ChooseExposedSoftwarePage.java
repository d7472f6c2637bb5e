/*
 * Builds a wizard page where the user ticks which exposed installable units to import, picks a
 * version for each one, and chooses whether to include all other software. The checkbox table is
 * filled from the library-version import context, and any earlier exposed set is ticked again.
 * Ticks, select-all and deselect-all all lead to updateState, which sets the bulk buttons and
 * refreshes the container's navigation. Selecting a row loads that unit's versions into the combo.
 * Choosing a combo entry writes the version back to the unit's version decorator and redraws its
 * row. goForward stores the ticked units and the import-all flag in the context.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.client.delivery.admin.ExposedIUVersion;
import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransButton;
import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransCheckboxTableViewer;
import com.privavik.pulse.client.trans.ui.TransCompatibility;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransTableViewerColumn;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ChooseExposedSoftwarePage extends TitledContentPage {
	/**
	 * Its checked elements decide whether the page is complete and are the units goForward stores.
	 */
	protected TransCheckboxTableViewer softwareViewer;
	protected TransButton selectAllButton;
	protected TransButton deselectButton;
    /**
     * Its input is the ExposedIU whose row was last selected, or a plain Object when no row is
     * selected.
     */
    protected ComboViewer versionsViewer;
    /**
     * True while ExposedIUChangeListener fills the combo, so VersionChangeListener ignores the
     * selection events this fires.
     */
    protected boolean loadingVersion;
	/**
	 * Restored from the context's import-all flag when the page is built and written back in
	 * goForward.
	 */
	private TransCheckbox importAll;

	public ChooseExposedSoftwarePage() {
		super(ChooseExposedSoftwareKeys.TITLE);
	}

	@Override
	public boolean canGoBack() {
		// Back is offered on every step except the first in the sequence.
		return !getContextProvider().getSequenceMachine()
				.isFirstStep();
	}

	@Override
	public boolean isComplete() {
		// Next stays unavailable until at least one row is ticked; an empty table can never
		// complete the page.
		if (softwareViewer.getCheckedElements().length > 0)
			return true;
		return false;
	}

	@Override
	public SequenceResult goForward() {
		LibraryVersionImportContext context = getContextProvider()
				.getContext(
						LibraryVersionImportContext.class);

		// A TreeSet orders units by their natural ordering and keeps one entry for units that
		// compare as equal.
		SortedSet<ExposedIU> exposedSoftware = new TreeSet<ExposedIU>();

		for (Object o : softwareViewer.getCheckedElements())
			exposedSoftware.add((ExposedIU) o);

		// The title is set only when exactly one unit is ticked; with two or more, the context
		// keeps its previous title.
		if (softwareViewer.getCheckedElements().length == 1)
			context.setTitle(((ExposedIU) softwareViewer
					.getCheckedElements()[0]).getTitle());

		// Replaces any earlier set, so units unticked on this visit are dropped from the context.
		context.setExposedSoftware(exposedSoftware);
		context.setImportAll(importAll.getSelection());
		return SequenceResult.createNext();
	}

	@Override
	public SequenceResult goBackward() {
		// Nothing is written to the context, so ticks changed on this visit are not kept.
		return SequenceResult.createBack();
	}

	@Override
	protected void createBodyContents(Composite parent) {
		IShellBrandingContext brandingContext = getContextProvider().getContext(
				IShellBrandingContext.class);
		IImagesContext imagesContext = getContextProvider().getContext(IImagesContext.class);
		LibraryVersionImportContext libraryContext = getContextProvider().getContext(LibraryVersionImportContext.class);

		Composite parentComposite = new TransComposite("chooseexposedsoftwarebody", brandingContext,
				parent);
		// Four grid columns: the message spans two and each bulk button takes one; the label and
		// combo split one and three; the table and the import-all box span all four.
		GridLayout layout = new GridLayout(4, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		parentComposite.setLayout(layout);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		parentComposite.setLayoutData(gridData);

		getToolkit().createLocalizedMessageLabel(parentComposite, ChooseExposedSoftwareKeys.MESSAGE)
				.setLayoutData(new GridData(SWT.LEFT, SWT.NONE, false, false, 2, 1));

		IConfigurationContext configurationContext = getContextProvider().getContext(IConfigurationContext.class);
		selectAllButton = new TransButton("selectall", brandingContext, parentComposite);
		selectAllButton.setImage(Activator.getImage(ImageSize.SIZE_16x16,
				configurationContext.get(AdminConsoleKeys.COMMON_SELECT_ALL_ACTION_IMAGE_16)));
		// Only the select-all cell takes extra width, which pushes both buttons to the right edge.
		selectAllButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
		selectAllButton.setToolTipText(configurationContext.get(ChooseExposedSoftwareKeys.SELECT_ALL_TEXT));
		selectAllButton.addSelectionListener(new SelectAllButtonListener());

		deselectButton = new TransButton("deselectall", brandingContext, parentComposite);
		deselectButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		deselectButton.setImage(Activator.getImage(ImageSize.SIZE_16x16,
				configurationContext.get(AdminConsoleKeys.COMMON_DESELECT_ALL_ACTION_IMAGE_16)));
		deselectButton.setToolTipText(configurationContext.get(ChooseExposedSoftwareKeys.DESELECT_ALL_TEXT));
		// Starts disabled. The enabled states of both buttons are recalculated once earlier checks
		// are restored, and by updateState on each check change or bulk action.
		deselectButton.setEnabled(false);
		deselectButton.addSelectionListener(new DeselectAllButtonListener());
		
		softwareViewer = new SoftwareVisualization(brandingContext, imagesContext).createViewer(parentComposite);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1);
		// Preferred table height is 130 pixels; the fill and grab flags still let it grow with the
		// page.
		data.heightHint = 130;
		softwareViewer.getTable().setLayoutData(data);
		// ArrayContentProvider makes each element of the available software one row.
		softwareViewer.setContentProvider(new ArrayContentProvider());
		softwareViewer.addCheckStateListener(new SoftwareCheckListener());
		// Input is set before the earlier ticks are restored, because setCheckedElements can only
		// tick rows the viewer already shows.
		softwareViewer.setInput(libraryContext.getAvailableSoftware());

		SortedSet<ExposedIU> exposedSoftware = libraryContext
				.getExposedSoftware();
		if (exposedSoftware != null)
			softwareViewer
					.setCheckedElements(exposedSoftware.toArray());
		// Example: with 3 rows and 1 restored tick, both buttons are enabled; with 3 of 3,
		// select-all is off; with 0, only select-all is on.
		int restoredCount = softwareViewer.getCheckedElements().length;
		selectAllButton.setEnabled(restoredCount == 0
				|| restoredCount < softwareViewer.getTable().getItemCount());
		deselectButton.setEnabled(restoredCount > 0);
		
        // Selecting a row, not ticking it, drives the version combo.
        softwareViewer.addSelectionChangedListener(new ExposedIUChangeListener());
        
        getToolkit().createDirectLabel(parentComposite, "Selected software - version to import:").setLayoutData(new GridData(SWT.LEFT,SWT.CENTER, false, false));
        
        versionsViewer = new ComboViewer( parentComposite, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER );
        versionsViewer.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        versionsViewer.setContentProvider(new VersionsContentProvider());
        versionsViewer.setLabelProvider(new VersionsLabelProvider());
        // A plain Object input makes VersionsContentProvider show its single "No selection" entry
        // until a row is selected.
        versionsViewer.setInput(new Object());
        versionsViewer.addSelectionChangedListener(new VersionChangeListener());
        TransCompatibility.setupControl(versionsViewer.getCombo());
        
		importAll = new TransCheckbox("importall", brandingContext, parentComposite);
		importAll.setText("Include all other software during import of site(s)");
        // Keeps the user's earlier choice when the step is shown again.
        importAll.setSelection(libraryContext.isImportAll());
        importAll.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 4, 1));
    }

	/**
	 * Sets the bulk buttons from the tick count: with none ticked only select-all is on, with all
	 * ticked only deselect-all is on, and in between both are on. For example, 2 of 5 ticked
	 * enables both buttons.
	 */
	private void updateState() {
		int count = softwareViewer.getCheckedElements().length;
		if (count == 0) {
			selectAllButton.setEnabled(true);
			deselectButton.setEnabled(false);
		} else if (count == softwareViewer.getTable().getItemCount()) {
			selectAllButton.setEnabled(false);
			deselectButton.setEnabled(true);
		} else {
			selectAllButton.setEnabled(true);
			deselectButton.setEnabled(true);
		}
		// Makes the container check isComplete again, so Next follows the ticks.
		getContainer().updateButtons();		
	}

    /**
     * Unticks every row, refreshes the table, then calls updateState itself to update the buttons
     * and Next.
     */
    private final class DeselectAllButtonListener implements
    		SelectionListener {
    	public void widgetSelected(SelectionEvent e) {
    		softwareViewer.uncheckAllElements();
    		softwareViewer.refresh();
    		updateState();
    	}
    
    	public void widgetDefaultSelected(SelectionEvent e) {
    	}
    }

    /**
     * Loads the combo with the versions of the selected unit and preselects that unit's chosen
     * version.
     */
    public class ExposedIUChangeListener implements ISelectionChangedListener
    {
        @Override
        public void selectionChanged(SelectionChangedEvent event)
        {
            IStructuredSelection selection = (IStructuredSelection) event.getSelection();
            // Only the first selected element is used; an empty selection gives null and resets
            // the combo to its placeholder.
            ExposedIU exposedIU = (ExposedIU) selection.getFirstElement();
            
            // The flag goes up before setInput, because changing the input and setting the
            // selection can both fire combo selection events.
            loadingVersion = true;
            try
            {
                if( exposedIU == null ) {
                    versionsViewer.setInput(new Object());
                } else {
                
                    versionsViewer.setInput(exposedIU);
                
                	// Preselects the IU's current version. The ExposedIUVersion decorator is used
                	// without a null check, so it must be present.
                	versionsViewer.setSelection(new StructuredSelection(exposedIU.getDecorator(ExposedIUVersion.class, null).getSelectedVersion()));
                }
            } finally {
                // Cleared in finally, so an exception while loading does not leave later user
                // choices ignored.
                loadingVersion = false;
            }
        }
        
    }

    /**
     * Ticks every row, refreshes the table, then calls updateState to update the buttons and Next.
     */
    private final class SelectAllButtonListener implements SelectionListener {
    	public void widgetSelected(SelectionEvent e) {
    		softwareViewer.checkAllElements();
    		softwareViewer.refresh();
    		updateState();
    	}
    
    	public void widgetDefaultSelected(SelectionEvent e) {
    	}
    }

    /**
     * Each tick or untick by the user updates the buttons and Next.
     */
    private class SoftwareCheckListener implements ICheckStateListener {
	
		@Override
		public void checkStateChanged(CheckStateChangedEvent event) {
			updateState();
	    }
	}

    /**
     * setupViewer adds columns in this declaration order: name first, then version.
     */
    private enum SoftwareColumn {
		SOFTWARE("Software Name"),
		VERSION("Version");
	
		private String header;
		
		private SoftwareColumn(String header) {
			this.header = header;
		}
	
		public String getHeader() {
			return header;
		}
	}

    /**
     * Supplies the text, icons and ordering for the software table and builds it as a checkbox
     * viewer.
     */
    private class SoftwareVisualization extends TraditionalTransTableVisualization<ExposedIU,SoftwareColumn> {
    	
    	private IImagesContext images;
    	/**
    	 * Set by createViewer and read by setupViewer, so createViewer must run first.
    	 */
    	private TransCheckboxTableViewer viewer;
    
    	public SoftwareVisualization(
    			ITransBrandingProvider branding,
    			IImagesContext images) {
    		super("software", branding, SoftwareColumn.class);
    		this.images = images;
    	}
    
    	/**
    	 * Only the name column shows an icon.
    	 */
    	protected Image getImage(ExposedIU element,
    			SoftwareColumn column) {
    		switch (column) {
    		case SOFTWARE:
    			return this.images.get(ChooseExposedSoftwareKeys.SOFTWARE_IMAGE);
    		default:
    			return null;
    		}
    	}
    
    	/**
    	 * The version column shows the version chosen through the unit's version decorator, so it
    	 * changes when VersionChangeListener refreshes the row.
    	 */
    	protected String getText(ExposedIU element,
    			SoftwareColumn column) {
    		switch (column) {
    		case SOFTWARE:
    			return element.getTitle();
    		case VERSION:
    		    return element.getDecorator(ExposedIUVersion.class, null).getSelectedVersion().toString();
    		}
    		return null;
    	}
    
    	/**
    	 * Compares titles ignoring case; an untitled unit comes before a titled one, and two
    	 * untitled units compare by lower-cased unit id. Example: an untitled unit against "Alpha"
    	 * gives -1, and "beta" against "Alpha" compares "beta" with "alpha", giving a positive
    	 * result.
    	 */
    	protected int compare(ExposedIU e1, ExposedIU e2) {
    		if( e1.getTitle()!=null && e2.getTitle()==null )
    			return 1;
    		
    		if( e2.getTitle()!=null && e1.getTitle()==null )
    			return -1;

    		if( e1.getTitle()==null && e2.getTitle()==null )
    		    return e1.getInstallableUnitId().toLowerCase().compareTo(e2.getInstallableUnitId().toLowerCase());
    		
    		return e1.getTitle().toLowerCase().compareTo(e2.getTitle().toLowerCase());
    	}
    
    	protected ColumnLayoutData getColumnLayoutData(
    			SoftwareColumn column, TransTableViewer viewer) {
    		// Both columns get weight 50, so they split the table width evenly.
    		return new ColumnWeightData(50);
    	}
    
    	@Override
    	protected String getColumnHeader(SoftwareColumn element) {
    		return element.getHeader();
    	}
    
    	@Override
    	protected int getStyleBits() {
    		// CHECK gives each row its checkbox, which the page reads as the selection to import.
    		return SWT.CHECK | SWT.BORDER;
    	}
    
    	@Override
    	protected int getRowHeight() {
    		return 18;
    	}
    
    	@Override
    	public TransCheckboxTableViewer createViewer(
    			Composite composite) {
    		// Builds a checkbox viewer with the renderer from the superclass and stores it in the
    		// field that setupViewer uses.
    		viewer = new TransCheckboxTableViewer("exposedsoftware", branding,
    				getRenderer(), composite, this.getStyleBits());
    		setupViewer(composite);
    		return viewer;
    	}
    
    	@Override
    	protected void setupViewer(Composite composite) {
    		// Each SoftwareColumn gets a viewer column with its label provider and alignment; its
    		// header and layout data are set only when they are not null.
    		for (SoftwareColumn column : SoftwareColumn.values()) {
    			TransTableViewerColumn viewerColumn = new TransTableViewerColumn(
    					viewer, SWT.NONE);
    			viewerColumn.setLabelProvider(getLabelProvider(column));
    			viewerColumn.getColumn()
    					.setAlignment(getColumnAlignment(column));
    			String header = getColumnHeader(column);
    			if (header != null)
    				viewerColumn.getColumn().setText(header);
    			ColumnLayoutData data = getColumnLayoutData(column, viewer);
    			if (data != null)
    				viewerColumn.getColumn().setLayoutData(data);
    		}
    		// When the parent composite contributes a background, the table draws on it.
    		if (composite instanceof ITransBackgroundContributor)
    			viewer.getTable().setBackgroundContributor(
    					(ITransBackgroundContributor) composite);
    
    		viewer.setSorter(new TraditionalViewerSorter(this));
    	}
	}

    public class VersionChangeListener implements ISelectionChangedListener
    {
        @Override
        public void selectionChanged(SelectionChangedEvent event)
        {
            // Ignores events fired while the combo is being filled, so filling it never overwrites
            // a unit's chosen version.
            if( loadingVersion ) return;
            
            // The placeholder input has no versions to store, so nothing is written.
            if( !(versionsViewer.getInput() instanceof ExposedIU) ) return;
            ExposedIU exposedIU = (ExposedIU)versionsViewer.getInput();
            
            Version version = (Version) ((IStructuredSelection) versionsViewer.getSelection()).getFirstElement();
            exposedIU.getDecorator(ExposedIUVersion.class, null).setSelectedVersion(version);
            // Refreshes only that unit's row, with labels updated, so its Version column shows the
            // new choice.
            softwareViewer.refresh(exposedIU, true);
        }
    }

    public class VersionsContentProvider implements IStructuredContentProvider
    {
        @Override
        public void dispose()
        {
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
        {
        }

        @Override
        public Object[] getElements(Object inputElement)
        {
            // Versions are copied into a new list before reversing, so the decorator's own
            // collection keeps its order. Example: 1.0, 1.1, 2.0 are listed as 2.0, 1.1, 1.0.
            if( inputElement instanceof ExposedIU ) {
                List<Version> list = new ArrayList<Version>(((ExposedIU)inputElement).getDecorator(ExposedIUVersion.class, null).getVersions());
                Collections.reverse(list);
                return list.toArray();
            } else {
                // Any input that is not an ExposedIU, such as the plain Object placeholder, gives
                // the single entry "No selection".
                return new Object[]{"No selection"};
            }
        }
    }

    public class VersionsLabelProvider extends LabelProvider
    {

        @Override
        public String getText(Object element)
        {
            // The placeholder string is shown as it is; each Version is shown by its toString.
            if( element instanceof String )
                return (String) element;
            else
                return element.toString();
        }

    }
}
