/*
 * Page that lists the referenced sites available in LibraryVersionImportContext as a checkbox
 * table and stores the user's checked choice back into the context. createBodyContents builds a
 * message label and a one-column table through the inner visualization class, fills it from
 * getAvailableReferencedSites and checks every row; if earlier choices exist, it then replaces the
 * check state with those that do not start with an excluded prefix. goForward copies the checked
 * rows into a sorted set and saves it with setReferencedSites, so createBodyContents must have
 * built the viewer before goForward runs.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransCheckboxTableViewer;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransTableViewerColumn;
import com.privavik.pulse.common.delivery.model.URIValue;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.ui.base.IImagesContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Page to link an imported feature to the referenced sites
 * 
 */
public class ReferencedSitesPage extends TitledContentPage {

	/**
	 * Created in createBodyContents and read by goForward; null until the body has been built.
	 */
	protected TransCheckboxTableViewer referencedSitesViewer;

	/**
	 * URI prefixes of well-known public update sites; an earlier chosen site starting with any of
	 * them is left unchecked when earlier choices are restored.
	 */
	private static final String[] DO_NOT_SELECT_REFERENCED_SITES = {
			"http://download.eclipse.org/eclipse/updates/", //$NON-NLS-1$
			"http://download.eclipse.org/releases/",//$NON-NLS-1$
			"http://download.eclipse.org/technology/epp/" };//$NON-NLS-1$

	/**
	 * Columns of the site table; setupViewer creates one table column per constant in declaration
	 * order, so adding a constant adds a column.
	 */
	private enum ReferenceSiteColumn {

		SITE("Site URI");

		private String header;

		private ReferenceSiteColumn(String header) {
			this.header = header;
		}

		public String getHeader() {
			return this.header;
		}
	}

	public ReferencedSitesPage() {
		super(ReferencedSitesKeys.TITLE);
	}

	@Override
	public boolean canGoBack() {
		return true;
	}

	@Override
	public boolean isComplete() {
		return true;
	}

	@Override
	public SequenceResult goForward() {
		LibraryVersionImportContext importContext = getContextProvider()
				.getContext(LibraryVersionImportContext.class);
		// A TreeSet orders the sites by URIValue's natural ordering and drops duplicates, the same
		// ordering the table sorter uses through compare.
		SortedSet<URIValue> referencedSites = new TreeSet<URIValue>();
		// Each checked row is cast to URIValue, the element type the visualization is declared
		// for.
		for (Object e : this.referencedSitesViewer.getCheckedElements()) {
			referencedSites.add((URIValue) e);
		}
		importContext.setReferencedSites(referencedSites);
		return SequenceResult.createNext();
	}

	@Override
	public SequenceResult goBackward() {
		return SequenceResult.createBack();
	}

	@Override
	protected void createBodyContents(final Composite parent) {
		IShellBrandingContext brandingProvider = getContextProvider()
				.getContext(IShellBrandingContext.class);
		IImagesContext imagesContext = getContextProvider()
		.getContext(IImagesContext.class);
		LibraryVersionImportContext importContext = getContextProvider().getContext(LibraryVersionImportContext.class);
		
		Composite bodyContent = new TransComposite(
				"choosreferencedsitesbody", brandingProvider, parent); //$NON-NLS-1$
		GridLayout layout = new GridLayout(1, false);
		bodyContent.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		bodyContent.setLayoutData(data);
		TransLabel messageLabel = getToolkit().createLocalizedMessageLabel(
				bodyContent,
				ReferencedSitesKeys.MESSAGE);
		messageLabel.setLayoutData(new GridData(SWT.LEFT, SWT.NONE,
				true, false));

		this.referencedSitesViewer = new ReferemceSiteVisualization(
				brandingProvider, imagesContext).createViewer(bodyContent);
		GridData referencedSitesTableData = new GridData(GridData.FILL_BOTH);
		// The height hint of 70 pixels keeps the table's preferred height small while FILL_BOTH
		// still lets it grow with the page.
		referencedSitesTableData.heightHint = 70;
		this.referencedSitesViewer.getTable().setLayoutData(referencedSitesTableData);
		this.referencedSitesViewer.setContentProvider(new ArrayContentProvider());
		this.referencedSitesViewer.setInput(importContext.getAvailableReferencedSites());
		// Default state is every available site checked; setCheckedReferencedSites changes it only
		// when the context holds earlier choices.
		this.referencedSitesViewer.setAllChecked(true);
		setCheckedReferencedSites(importContext);
	}

	/**
	 * Checks the previously referenced sites, except well known sites.
	 * 
	 * @param importContext import context
	 */
	private void setCheckedReferencedSites(LibraryVersionImportContext importContext){
		// With no earlier choices the all-checked default from createBodyContents stays in place.
		if(importContext.getReferencedSites()==null || importContext.getReferencedSites().isEmpty()){
			return;
		}
		Set<URIValue> doSelect=new HashSet<URIValue>();
		// Example: an earlier site whose URI begins with the second excluded prefix is not added
		// to doSelect, while every other earlier site is added and so stays checked.
		for(URIValue uriValue: importContext.getReferencedSites()){
			boolean doNotSelect=false;
			for(String checkedSite: DO_NOT_SELECT_REFERENCED_SITES){
				if(uriValue.getURI().startsWith(checkedSite)){
					doNotSelect=true;
					break;
				}
			}
			if(!doNotSelect){
				doSelect.add(uriValue);
			}
		}
		// The check state is replaced by doSelect, so available sites outside it end up unchecked
		// even though createBodyContents checked them all.
		this.referencedSitesViewer.setCheckedElements(doSelect.toArray());
	}
	
	/**
	 * Renders URIValue rows: the URI as text, no image, checkbox rows of 18 pixels, and one column
	 * per ReferenceSiteColumn sorted by URIValue order.
	 */
	private class ReferemceSiteVisualization extends
			TraditionalTransTableVisualization<URIValue, ReferenceSiteColumn> {

		/**
		 * Assigned in createViewer and then read by setupViewer.
		 */
		private TransCheckboxTableViewer viewer;

		public ReferemceSiteVisualization(ITransBrandingProvider branding,
				IImagesContext images) {
			super("referenced-site", branding, ReferenceSiteColumn.class); //$NON-NLS-1$
		}

		@Override
		protected Image getImage(URIValue element, ReferenceSiteColumn column) {
			return null;
		}

		@Override
		protected String getText(URIValue element, ReferenceSiteColumn column) {
			switch (column) {
			case SITE:
				return element.getURI();
			}

			return null;
		}

		@Override
		protected int compare(URIValue element1, URIValue element2) {
			// Delegates to URIValue's natural ordering, the same ordering the TreeSet in goForward
			// uses.
			return element1.compareTo(element2);
		}

		@Override
		protected ColumnLayoutData getColumnLayoutData(
				ReferenceSiteColumn column,
				TransTableViewer viewer) {
			return new ColumnWeightData(50);
		}

		@Override
		protected String getColumnHeader(ReferenceSiteColumn column) {
			return column.getHeader();
		}

		@Override
		protected int getStyleBits() {
			// CHECK gives each row a checkbox, which the checked-element calls on the viewer
			// depend on.
			return SWT.BORDER | SWT.CHECK;
		}

		@Override
		protected int getRowHeight() {
			return 18;
		}

		@Override
		public TransCheckboxTableViewer createViewer(Composite parent) {
			viewer = new TransCheckboxTableViewer("referencedsite", //$NON-NLS-1$
					this.branding, getRenderer(), parent, getStyleBits());
			// setupViewer reads the viewer field, so it must run after the assignment above.
			setupViewer(parent);
			return viewer;
		}

		@Override
		protected void setupViewer(Composite parent) {
			for (ReferenceSiteColumn column : ReferenceSiteColumn.values()) {
				TransTableViewerColumn viewerColumn = new TransTableViewerColumn(
						this.viewer, SWT.NONE);
				viewerColumn.setLabelProvider(getLabelProvider(column));
				viewerColumn.getColumn().setAlignment(getColumnAlignment(column));

				String header = getColumnHeader(column);
				// A null header leaves the column title unset, and null layout data leaves the
				// column width to the table's default.
				if (header != null)
					viewerColumn.getColumn().setText(header);
				ColumnLayoutData columnLayoutData = getColumnLayoutData(
						column, this.viewer);
				if (columnLayoutData != null) {
					viewerColumn.getColumn().setLayoutData(columnLayoutData);
				}
			}

			// When the parent contributes a background, the table is given it as its background
			// contributor.
			if (parent instanceof ITransBackgroundContributor)
				this.viewer.getTable().setBackgroundContributor(
						(ITransBackgroundContributor) parent);
			// The sorter is handed this visualization, whose compare orders rows by URIValue.
			this.viewer
					.setSorter(new TraditionalTransTableVisualization.TraditionalViewerSorter(this));
		}

	}
}
