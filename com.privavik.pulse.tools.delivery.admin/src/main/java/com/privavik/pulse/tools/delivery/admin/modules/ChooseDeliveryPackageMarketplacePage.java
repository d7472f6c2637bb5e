/*
 * Wizard page where the user picks at most one active marketplace for a delivery package; the
 * choice is kept as an ID in the shared DeliveryPackageBrandingContext. createBodyContents fills a
 * radio-style table with the active marketplaces that access control leaves visible, plus a
 * synthetic "No secure marketplace" entry with a null ID. It then checks the entry whose ID
 * matches the context. goForward reads the first checked entry back into the context, and the
 * visualization's comparator places null IDs first.
 */
package com.privavik.pulse.tools.delivery.admin.modules;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransTableRenderer;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransCheckboxTableViewer;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransRadioTableViewer;
import com.privavik.pulse.client.trans.ui.TransTableRowRenderer;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransTableViewerColumn;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.marketplace.MarketplaceBranding;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AccessControlUtil;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.DeliveryGroupBasedAccessControl;
import com.privavik.pulse.tools.delivery.admin.contexts.DeliveryPackageBrandingContext;

import java.util.SortedSet;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ChooseDeliveryPackageMarketplacePage extends TitledContentPage {
	/**
	 * Created in createBodyContents and read by goForward, so the body must be built before the
	 * page can move forward.
	 */
	private TransRadioTableViewer marketplacesViewer;

	public ChooseDeliveryPackageMarketplacePage() {
		super( ChooseDeliveryPackageMarketplaceKeys.TITLE );
	}

	@Override
	public boolean canGoBack() {
		// Back is offered on every step except the first step of the sequence machine.
		return !getContextProvider().getSequenceMachine().isFirstStep();
	}

	@Override
	public boolean isComplete() {
		// Always complete: an entry is checked when the body is built, and goForward leaves the
		// context unchanged if nothing is checked.
		return true;
	}

	@Override
	public SequenceResult goForward() {
		DeliveryPackageBrandingContext context = getContextProvider().getContext(DeliveryPackageBrandingContext.class);
		Object[] checked = marketplacesViewer.getCheckedElements();
		// Choosing the synthetic entry writes its null ID, which clears a marketplace chosen
		// earlier; with no checked element the stored ID is left as it was.
		if( checked != null && checked.length > 0 ) {
			context.setMarketplaceID( ((Marketplace)checked[0]).getId() );
		}
		return SequenceResult.createNext();
	}

	@Override
	protected void createBodyContents(Composite parent) {
		IShellBrandingContext shellBrandingContext = 
			getContextProvider().getContext( IShellBrandingContext.class );
		DeliveryPackageBrandingContext context = getContextProvider()
				.getContext( DeliveryPackageBrandingContext.class );

		TransComposite container = new TransComposite( "choosemarketplacebody", shellBrandingContext, parent );
		GridLayout layout = new GridLayout( 2, false );
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginBottom = 10;
		layout.verticalSpacing = 10;
		container.setLayout( layout );
		GridData containerData = new GridData( SWT.FILL, SWT.FILL, true, true );
		container.setLayoutData( containerData );
		// This access control reports every control as enabled.
		container.setAccessControl(new GroupsAccessControl());
		
		TransLabel introduction = getToolkit().createDirectLabel( container,
				"Select a marketplace to expose on this package when installed by your users. If no marketplace is desired, choose \"No secure marketplace\". You can change marketplace settings later on the package's Configuration tab." );
		GridData introductionData = new GridData( SWT.FILL, SWT.NONE, true, false, 2,
				1 );
		introduction.setLayoutData( introductionData );
		getToolkit().adjustForFullWidth(introduction );

		TransLabel groupLabel = getToolkit().createDirectLabel( container, "Secure marketplace:" );
		GridData groupLabelData = new GridData( SWT.LEFT, SWT.TOP, false, false );
		groupLabelData.verticalIndent = 10;
		groupLabel.setLayoutData( groupLabelData );

		SecureMarketplacesVisualization groupsVisualization = new SecureMarketplacesVisualization(
				shellBrandingContext );
		marketplacesViewer = (TransRadioTableViewer) groupsVisualization
				.createViewer( container );
		GridData marketplacesData = new GridData( SWT.FILL, SWT.FILL, true, true );
		marketplacesData.horizontalIndent = 6;
		marketplacesViewer.getTable().setLayoutData( marketplacesData );
		marketplacesViewer.setContentProvider( new ArrayContentProvider() );
		marketplacesViewer.addCheckStateListener( new DeliveryGroupCheckListener() );

		// Only active marketplaces are offered, further narrowed by
		// AccessControlUtil.selectVisible against the table; the synthetic entry is added to the
		// returned set afterwards.
		SortedSet<Marketplace> marketplaces = AccessControlUtil.selectVisible( AdminConsoleRoot.getRoot()
				.getMarketplaces( AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE ), marketplacesViewer.getTable());

		// Synthetic entry with a null ID and the name "No secure marketplace"; it is the default
		// check and the value that goForward turns into no marketplace.
		Marketplace preselect = new Marketplace();
		preselect.setId( null );
		MarketplaceBranding branding = new MarketplaceBranding();
		branding.setName( "No secure marketplace" );
		preselect.setBranding( branding );
		marketplaces.add( preselect );
		
		marketplacesViewer.setInput( marketplaces );

		// falls back to "No secure marketplace" when the stored ID is not listed
		String marketplaceID = context.getMarketplaceID();
		if (marketplaceID != null) {
			for( Marketplace marketplace : marketplaces ) {
				if( marketplaceID.equals( marketplace.getId() ) ) {
					preselect = marketplace;
					break;
				}
			}
		}
		
		// Exactly one entry is checked: the marketplace whose ID equals the stored one, or
		// otherwise the synthetic entry.
		marketplacesViewer.setCheckedElements( new Marketplace[] { preselect } );
	}

	@Override
	public SequenceResult goBackward() {
		return SequenceResult.createBack();
	}

	/**
	 * Overrides isEnabled to return true for any control, so the base class's enablement rule does
	 * not apply to controls in this page's container.
	 */
	private final class GroupsAccessControl extends DeliveryGroupBasedAccessControl {
		@Override
		public boolean isEnabled(Control control) {
			return true;
		}
	}

	/**
	 * Refreshes the wizard buttons after each check change.
	 */
	private class DeliveryGroupCheckListener implements ICheckStateListener {
		@Override
		public void checkStateChanged(CheckStateChangedEvent event) {
			getContainer().updateButtons();
		}
	}

	/**
	 * There is a single column, so getText ignores its column argument.
	 */
	private enum MarketplacesColumns {
		TITLE;
	}

	/**
	 * Table visualization for marketplaces: one header-less column showing each branding name, a
	 * radio viewer, and an ordering that puts null IDs first.
	 */
	private class SecureMarketplacesVisualization extends
			TraditionalTransTableVisualization<Marketplace, MarketplacesColumns> {
		/**
		 * Set by createViewer before setupViewer runs, because setupViewer builds its columns on
		 * this viewer.
		 */
		private TransCheckboxTableViewer viewer;

		@SuppressWarnings("unchecked")
		public SecureMarketplacesVisualization(
				ITransBrandingProvider provider) {
			super( "marketplaces", provider, MarketplacesColumns.class );
		}

		@Override
		protected String getText(Marketplace marketplace, MarketplacesColumns column ) {
			// Every entry, including the synthetic one, needs a branding with a name.
			return marketplace.getBranding().getName();
		}

		@Override
		protected int compare( Marketplace o1, Marketplace o2 ) {
			// Null IDs sort first: comparing the synthetic entry with any real marketplace gives
			// -1, two null IDs give 0, and only two real marketplaces reach their own compareTo.
			if( o1.getId() == null && o2.getId() == null ) return 0;
			if( o1.getId() == null ) return -1;
			if( o2.getId() == null ) return 1;
			return o1.compareTo( o2 );
		}

		@Override
		protected ColumnLayoutData getColumnLayoutData(MarketplacesColumns column, TransTableViewer viewer) {
			return new ColumnWeightData( 100, true);
		}

		@Override
		protected String getColumnHeader(MarketplacesColumns column) {
			return ""; // we remove header
		}

		@Override
		public TransCheckboxTableViewer createViewer(Composite parent) {
			// A radio viewer is returned under the checkbox viewer type, which is why
			// createBodyContents casts the result back to TransRadioTableViewer.
			viewer = new TransRadioTableViewer("primarypackversions",
					branding, getRenderer(), parent,
					getStyleBits() | SWT.BORDER);
			setupViewer(parent);
			return viewer;
		}

		@Override
		protected void setupViewer(Composite parent) {
			MarketplacesColumns[] columns = MarketplacesColumns.values();
			for (MarketplacesColumns column : columns) {
				TransTableViewerColumn tableViewerColumn = new TransTableViewerColumn(
						viewer, SWT.NONE);
				tableViewerColumn.setLabelProvider(getLabelProvider(column));
				tableViewerColumn.getColumn().setAlignment(getColumnAlignment(
						column));
				String header = getColumnHeader(column);
				if (header != null)
					tableViewerColumn.getColumn().setText(header);
				ColumnLayoutData layoutData = getColumnLayoutData(column, viewer);
				if (layoutData != null)
					tableViewerColumn.getColumn().setLayoutData(layoutData);
			}
			// The table takes its background from the parent only when the parent implements the
			// contributor interface.
			if (parent instanceof ITransBackgroundContributor)
				viewer.getTable().setBackgroundContributor(
						(ITransBackgroundContributor) parent);
			viewer.setSorter(new TraditionalViewerSorter(this));
		}

		@Override
		protected ITransTableRenderer getRenderer() {
			// Row height comes from the visualization; the renderer also hides the header, besides
			// the header being given empty text.
			TransTableRowRenderer renderer = new TransTableRowRenderer(
					getRowHeight());
			renderer.setShowHeader(false); // we remove header
			return renderer;
		}
	}
}
