/*
 * Builds a wizard page where the user picks one or more binary content files for a library import,
 * each tied to a set of targets. The page keeps a sorted set of the chosen files and shows it in a
 * three-column table. When the LibraryVersionImportContext already holds such a set, the page uses
 * that same object. The add action works out which targets no chosen file covers yet and opens the
 * add-file page for just those, and the remove action drops the selected file. Moving forward or
 * back writes the set into the import context, and the page is complete only while the set is
 * non-empty.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransProgressProvider;
import com.privavik.pulse.client.trans.ui.ITransToDoProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransClickableLabel;
import com.privavik.pulse.client.trans.ui.TransColumnFitTightData;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.installer.container.ui.base.PageToolkit;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.contexts.BinaryContentsFile;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.INavigationManager;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;

import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class SetBinaryContentsSourcePage extends TitledContentPage
{
	private TransTableViewer filesViewer;
	private TransClickableLabel addFileButton;
	private TransClickableLabel removeFileButton;
	/**
	 * Files chosen so far, kept in the set's own order. Only createBodyContents assigns this
	 * field, so isComplete, goForward and goBackward need that method to have run first.
	 */
	private SortedSet<BinaryContentsFile> files;
	
	public SetBinaryContentsSourcePage() 
	{
		super(SetBinaryContentsSourceKeys.TITLE);
	}

	public boolean canGoBack() 
	{
		// Back is offered on every step except the first one of the sequence machine.
		return !getContextProvider().getSequenceMachine().isFirstStep();
	}
	
	@Override
	public boolean isComplete()
	{
		// An empty set keeps the page incomplete. The remove listener calls updateButtons so this
		// is checked again after each removal.
		return !files.isEmpty();
	}
	
	public SequenceResult goForward()
	{
		LibraryVersionImportContext imp = getContextProvider().getContext(LibraryVersionImportContext.class);
		// Both directions store the set, so the choices survive a trip back and are shown again
		// when createBodyContents reads them from the context.
		imp.setBinaryContentFiles(files);
		
		return SequenceResult.createNext();
	}
	
	public SequenceResult goBackward()
	{
		LibraryVersionImportContext imp = getContextProvider().getContext(LibraryVersionImportContext.class);
		imp.setBinaryContentFiles(files);

		return SequenceResult.createBack();
	}
	
	protected void createBodyContents(Composite parent) 
	{
		IShellBrandingContext branding = getContextProvider().getContext(IShellBrandingContext.class);
		IImagesContext images = getContextProvider().getContext(IImagesContext.class);
		LibraryVersionImportContext ctx = getContextProvider().getContext(LibraryVersionImportContext.class);
		
		Composite body = new TransComposite("binarycontentssourcepage", branding, parent);
		// Two columns: the table sits on the left, the add and remove buttons stack on the right,
		// and the intro label spans both.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginBottom = 4;
		body.setLayout(layout);
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		TransLabel label = getToolkit().createDirectLabel(body, "Choose the file(s) you would like packaged into this library. You can choose multiple files to have different contents for various platforms and architectures, or a single file to be delivered to all platforms.");
		label.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));
		getToolkit().adjustForFullWidth(label);
		
		filesViewer = new FilesVisualization(branding).createViewer(body);
		// The table takes one column and three rows, filling the left side beside both buttons,
		// and grows with the window. heightHint asks for a starting height of 150 pixels.
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3);
		gd.heightHint = 150;
		filesViewer.getTable().setLayoutData(gd);
		// ArrayContentProvider turns the set passed to setInput into table rows.
		filesViewer.setContentProvider(new ArrayContentProvider());
		
		addFileButton = new TransClickableLabel("addfile", branding, body);
		GridData gdb = new GridData(SWT.FILL, SWT.TOP, false, false);
		addFileButton.setLayoutData(gdb);
		addFileButton.setImage(images.get(AdminConsoleKeys.COMMON_ADD_16));
		addFileButton.addSelectionListener(new AddFileSelectionListener());
		
		removeFileButton = new TransClickableLabel("removefile", branding, body);
		gdb = new GridData(SWT.FILL, SWT.TOP, false, false);
		removeFileButton.setLayoutData(gdb);
		removeFileButton.setImage(images.get(AdminConsoleKeys.COMMON_REMOVE_16));
		// Starts disabled because nothing is selected yet. FilesSelectionChangedListener enables
		// it once a row is picked.
		removeFileButton.setEnabled(false);
		removeFileButton.addSelectionListener(new RemoveFileSelectionListener());
		
		filesViewer.addSelectionChangedListener(new FilesSelectionChangedListener());
		
		// Reuses the context's set when one exists, so a return visit shows the earlier choices
		// and later edits apply to that same object. Otherwise the page starts with an empty set.
		if(ctx.getBinaryContentFiles() != null)
		{
			files = ctx.getBinaryContentFiles();
		}
		else
		{
			files = new TreeSet<BinaryContentsFile>();
		}
		
		// Must come after files is assigned, because the viewer reads its rows from this set.
		filesViewer.setInput(files);
	}
	
	private class AddFileSelectionListener extends SelectionAdapter
	{
		@Override
		public void widgetSelected(SelectionEvent e)
		{
			// A minimal dashboard is built here only to supply branding for the information dialog
			// below.
			PageDashboard dashboard = new PageDashboard();
			TransDialogBrandingProvider branding = new TransDialogBrandingProvider(dashboard.getBranding(), dashboard);
			
			// targets not yet covered by any chosen file
			SortedSet allTargets = BinaryContentsFile.getAllTargets();
			// Subtracts each chosen file's targets. For example, if the full target set is A, B
			// and C and one file covers A and B, only C is left to offer.
			for(BinaryContentsFile file : files)
			{
				allTargets.removeAll(file.getTargets());
			}
			
			// When every target is covered there is nothing left to pick, so an information dialog
			// is shown and no page opens.
			if(allTargets.isEmpty())
			{
				TransMessageDialog.openInformation(branding, addFileButton.getShell(), "All Platforms Added", "You have already added contents for all platforms; no other contents can be chosen.");
				return;
			}
			
			// The add-file page receives only the uncovered targets.
			getContainer().showPage(new SetBinaryContentsSourceAddFilePage(allTargets));
		}
	}
	
	private class RemoveFileSelectionListener extends SelectionAdapter
	{
		@Override
		public void widgetSelected(SelectionEvent e)
		{
			// Only the first selected element is removed. The button is enabled only while the
			// selection is non-empty.
			IStructuredSelection sel = (IStructuredSelection)filesViewer.getSelection();
			files.remove(sel.getFirstElement());
			// Setting the input again makes the viewer read the set afresh after the removal.
			filesViewer.setInput(files);
			
			// Asks the container to refresh its navigation buttons, which picks up the new
			// isComplete result.
			getContainer().updateButtons();
		}
	}
	
	/**
	 * Columns of the files table, each carrying its header text.
	 */
	private enum FilesColumns 
	{
		FILENAME("Filename"),
		TARGET("Target(s)"),
		SIZE("Size");
		
		private String header;
		
		private FilesColumns(String header)
		{
			this.header = header;
		}
		
		public String getHeader()
		{
			return header;
		}
	}
	
	/**
	 * Tells the table how to render BinaryContentsFile rows: the cell text for each column, row
	 * ordering, column sizing and a bordered style.
	 */
	private class FilesVisualization extends TraditionalTransTableVisualization<BinaryContentsFile, FilesColumns>
	{
		public FilesVisualization(ITransBrandingProvider branding) 
		{
			super("files", branding, FilesColumns.class);
		}
		
		@Override
		protected String getText(BinaryContentsFile element, FilesColumns column) 
		{
			BinaryContentsFile file = element;
			
			switch(column)
			{
				case FILENAME:
					return file.getFilename();
					
				case TARGET:
					return file.getTargetsAsString();
				
				case SIZE:
					return file.getFileSizeAsString();
			}
			
			// Reached only if a column has no case above. Java needs a return after the switch.
			return "";
		}

		@Override
		protected int compare(BinaryContentsFile o1, BinaryContentsFile o2) 
		{
			// Rows sort by filename first and then by target text. For example, two rows both
			// named lib.bin are ordered by their targets strings.
			int val = o1.getFilename().compareTo(o2.getFilename());
			if(val != 0)
			{
				return val;
			}
			
			return o1.getTargetsAsString().compareTo(o2.getTargetsAsString());
		}

		@Override
		protected ColumnLayoutData getColumnLayoutData(FilesColumns column, TransTableViewer viewer) 
		{
			// Every column gets the same tight-fit layout data.
			return new TransColumnFitTightData();
		}

		@Override
		protected String getColumnHeader(FilesColumns column) 
		{
			return column.getHeader();
		}

		@Override
		protected int getStyleBits() 
		{
			return SWT.BORDER;
		}
		
	}
	
	/**
	 * Lets the dialog branding provider treat this page as an admin dashboard. It forwards
	 * branding, toolkit, configuration, images and the context provider to the page. It returns
	 * null from the selection, progress, navigation and to-do getters, does nothing on shutdown
	 * and always returns true from validateServerConnectivity.
	 */
	private class PageDashboard implements IAdminDashboard
	{
		@Override
		public ITransBrandingProvider getBranding() 
		{
			return getContextProvider().getContext(IShellBrandingContext.class);
		}

		@Override
		public PageToolkit getToolkit() 
		{
			return SetBinaryContentsSourcePage.this.getToolkit();
		}

		@Override
		public IConfigurationContext getConfiguration() 
		{
			return getContextProvider().getContext(IConfigurationContext.class);
		}

		@Override
		public IImagesContext getImages() 
		{
			return getContextProvider().getContext(IImagesContext.class);
		}

		@Override
		public ISelectionProvider getSelectionProvider() 
		{
			return null;
		}

		@Override
		public ITransProgressProvider getProgressProvider() 
		{
			return null;
		}

		@Override
		public INavigationManager getNavigationManager() 
		{
			return null;
		}

		@Override
		public IScopedContextProvider getContextProvider() 
		{
			return SetBinaryContentsSourcePage.this.getContextProvider();
		}

		@Override
		public void shutdown() 
		{
		}

		@Override
		public boolean validateServerConnectivity(Shell modal, String repositoryUrl) 
		{
			return true;
		}

		@Override
		public ITransToDoProvider getToDoProvider() 
		{
			return null;
		}
	}
	
	private class FilesSelectionChangedListener implements ISelectionChangedListener
	{
		@Override
		public void selectionChanged(SelectionChangedEvent event) 
		{
			ISelection sel = event.getSelection();
			// Keeps the remove button usable only while a row is selected.
			removeFileButton.setEnabled(!sel.isEmpty());
		}
	}
}
