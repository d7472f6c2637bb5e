/*
 * Wizard page where an administrator picks how a new library is imported: as an update site, as
 * packaged binary contents, or, when the IntelliJ pack family is present, as a JetBrains plugin.
 * createBodyContents builds three radio rows and restores any mode already stored in the shared
 * LibraryVersionImportContext. The selection listeners keep one radio selected and refresh the
 * container buttons, which consult isComplete. goForward writes the chosen mode back to that
 * context, may insert the signing warning page, and then jumps to the sequence step named for the
 * mode.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransRadio;
import com.privavik.pulse.common.delivery.model.JetBrainsPackVersionUtil;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext.LibraryVersionImportMode;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ChooseLibraryImportModePage extends TitledContentPage {

	public ChooseLibraryImportModePage() {
		super( ChooseLibraryImportModeKeys.TITLE );
	}

	/**
	 * Back is offered unless the sequence machine reports this page as the first step.
	 */
	public boolean canGoBack() {
		return !getContextProvider().getSequenceMachine().isFirstStep();
	}

	/**
	 * Complete once any of the three radios is selected; the JetBrains radio counts only if it has
	 * been created. The listeners call updateButtons, so this is rechecked on every new selection.
	 */
	public boolean isComplete() {
		if( updateSiteRadio.getSelection() 
				|| binaryContentsRadio.getSelection() 
				|| ( jetbrainsRadio != null && jetbrainsRadio.getSelection() ) ) {
			return true;
		}
		return false;
	}

	/**
	 * Radios are checked in a fixed order, update site then binary then JetBrains, so if more than
	 * one were selected the earlier one would win.
	 */
	public SequenceResult goForward() {
		LibraryVersionImportContext context = getContextProvider().getContext( LibraryVersionImportContext.class );
		if( updateSiteRadio.getSelection() ) {
			context.setImportMode( LibraryVersionImportMode.UPDATESITE );
		} else if( binaryContentsRadio.getSelection() ) {
			context.setImportMode( LibraryVersionImportMode.BINARY );
		} else if( jetbrainsRadio != null && jetbrainsRadio.getSelection() ) {
			context.setImportMode( LibraryVersionImportMode.JETBRAINS );
			// JetBrains mode returns here, so it never reaches the signing keystore check below.
			return createJumpResult( "jetbrainscontent" );
		}
		
		// without a signing keystore, show the signing warning page once
		if( !context.isSignContents()
				&& !AdminConsoleRoot.getRoot().getServerRuntime().hasSigningKeystore() ) {
			// Setting the flag before moving on makes the condition false on the next pass. For
			// example, after going back from the warning page and forward again, the jump below is
			// taken directly.
			context.setSignContents( true );
			return SequenceResult.createNext( new ChooseLibraryImportModeSigningWarningPage() );
		}
		
		// Maps the stored mode to a step name: UPDATESITE to updatesite, BINARY to binarycontent,
		// JETBRAINS to jetbrainscontent. Any mode not listed falls through to a break result.
		switch( context.getImportMode() ) {
		case UPDATESITE:
			return createJumpResult( "updatesite" );
		case BINARY:
			return createJumpResult( "binarycontent" );	
		case JETBRAINS:
			return createJumpResult( "jetbrainscontent" );	
		}
		
		return SequenceResult.createBreak();
	}

	public SequenceResult goBackward() {
		return SequenceResult.createBack();
	}

	/**
	 * Builds a two-column grid. Each option's image label spans two rows in column one, so the
	 * bold radio and its description stack beside it in column two.
	 */
	protected void createBodyContents( Composite parent ) {
	    IShellBrandingContext brandingContext = getContextProvider().getContext( IShellBrandingContext.class );
        TransComposite body = new TransComposite( "libraryimportmodebody", brandingContext, parent );
		GridLayout layout = new GridLayout( 2, false );
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		body.setLayout( layout );
		body.setLayoutData( new GridData( SWT.FILL, SWT.TOP, true, true ) );
		
		TransLabel introLabel = getToolkit().createDirectLabel( body, "Choose what kind of new library to import into the system. Import an update site to include normal Eclipse plugins and features for delivery. Package binary contents to deliver supporting binary contents, an example being a Perl compiler." );
		// Spans both columns so the intro text sits above the option rows.
		introLabel.setLayoutData( new GridData( SWT.FILL, SWT.NONE, false, false, 2, 1 ) );
		getToolkit().adjustForFullWidth( introLabel );
		
		TransLabel updateSiteImageLabel = getToolkit().createLocalizedImageLabel( body, ChooseLibraryImportModeKeys.SITE_IMAGE );
		GridData gridData = new GridData( SWT.LEFT, SWT.TOP, false, false, 1, 2 );
		gridData.verticalIndent = 10;
		updateSiteImageLabel.setLayoutData( gridData );
		
		updateSiteRadio = getToolkit().createDirectRadio( "updatesite", body, "Import existing Eclipse update site" );
		gridData = new GridData( SWT.FILL, SWT.TOP, true, false );
		gridData.verticalIndent = 10;
		updateSiteRadio.setLayoutData( gridData );
		getToolkit().makeBold( updateSiteRadio );
		updateSiteRadio.addSelectionListener( new UpdateSiteSelection() );

		TransLabel label = getToolkit().createDirectLabel( body, "Choose if you have an existing update site, or local archive of site, use this option to include it in the delivery center for secure packaging and delivery." );
		gridData = new GridData( SWT.FILL, SWT.TOP, true, false );
		label.setLayoutData( gridData );
		
		TransLabel binaryImageLabel = getToolkit().createLocalizedImageLabel( body, ChooseLibraryImportModeKeys.BINARY_IMAGE );
		gridData = new GridData( SWT.LEFT, SWT.TOP, false, false, 1, 2 );
		gridData.verticalIndent = 10;
		binaryImageLabel.setLayoutData( gridData );
		
		binaryContentsRadio = getToolkit().createDirectRadio( "binarycontents", body, "Package binary contents for delivery" );
		gridData = new GridData( SWT.FILL, SWT.TOP, true, false );
		gridData.verticalIndent = 10;
		binaryContentsRadio.setLayoutData( gridData );
		getToolkit().makeBold( binaryContentsRadio );
		binaryContentsRadio.addSelectionListener( new BinaryContentsSelection() );
		
		label = getToolkit().createDirectLabel( body, "Choose if you have binary contents that you wish to distribute. You will be able to optionally provide different contents per operating system." );
		gridData = new GridData( SWT.FILL, SWT.TOP, true, false );
		label.setLayoutData( gridData );
		
		TransLabel jetbrainsImageLabel = getToolkit().createLocalizedImageLabel( body, ChooseLibraryImportModeKeys.JETBRAINS_IMAGE );
		gridData = new GridData( SWT.LEFT, SWT.TOP, false, false, 1, 2 );
		gridData.verticalIndent = 10;
		jetbrainsImageLabel.setLayoutData( gridData );		
		
		jetbrainsRadio = getToolkit().createDirectRadio( "jetbrains", body, "Import JetBrains plugin" );
		gridData = new GridData( SWT.FILL, SWT.TOP, true, false );
		gridData.verticalIndent = 10;
		jetbrainsRadio.setLayoutData( gridData );
		getToolkit().makeBold( jetbrainsRadio );
		jetbrainsRadio.addSelectionListener( new JetBrainsSelection() );
		
		TransLabel jetbrainsDescriptionLabel = getToolkit().createDirectLabel( body, "Choose this if you want to add a JetBrains plugin that is not included in the Certified JetBrains Popular Plugins Pack" );
		gridData = new GridData( SWT.FILL, SWT.TOP, true, false );
		jetbrainsDescriptionLabel.setLayoutData( gridData );

		// The three JetBrains widgets are still created and given a listener when the pack is
		// absent; only their visibility changes.
		jetbrainsImageLabel.setVisible(isJetbrainsPackInstalled());
		jetbrainsRadio.setVisible(isJetbrainsPackInstalled());
		jetbrainsDescriptionLabel.setVisible(isJetbrainsPackInstalled());		
		
		// Restores a mode stored earlier in the context, for example when this page is rebuilt
		// after going back from the warning page, so the previous choice reappears selected.
		LibraryVersionImportContext context = getContextProvider().getContext( LibraryVersionImportContext.class );
		if( context.getImportMode() != null ) {
			switch( context.getImportMode() ) {
			case UPDATESITE:
				updateSiteRadio.setSelection( true );
				break;
				
			case BINARY:
				binaryContentsRadio.setSelection( true );
				break;
				
			case JETBRAINS:
				jetbrainsRadio.setSelection( true );
				break;
			}
		}
	}

	/**
	 * True only when the admin console root exists and returns a pack family for the IntelliJ
	 * family id; a null root yields false instead of failing.
	 */
	private boolean isJetbrainsPackInstalled() {
		if(AdminConsoleRoot.getRoot()!=null) {
			if(AdminConsoleRoot.getRoot().getPackFamilyByID(JetBrainsPackVersionUtil.INTELLIJ_FAMILY)!=null) {
				return true;
			}
			return false;
		}
		return false;		
	}

	/**
	 * Created in createBodyContents; isComplete, goForward and the listeners read them, so those
	 * must run after the body is built.
	 */
	private TransRadio updateSiteRadio;
	private TransRadio binaryContentsRadio;
	private TransRadio jetbrainsRadio;
	
	/**
	 * SWT also sends a selection event to a radio that is losing its selection. Each listener
	 * therefore returns early unless its own radio is now selected, then clears the other two and
	 * refreshes the wizard buttons.
	 */
	private class UpdateSiteSelection extends SelectionAdapter implements SelectionListener {
		public void widgetSelected( SelectionEvent e ) {
			if( !updateSiteRadio.getSelection() ) {
				return;
			}
			binaryContentsRadio.setSelection( false );
			if( jetbrainsRadio != null ) {
				jetbrainsRadio.setSelection( false );
			}
			getContainer().updateButtons();
		}
	}
	
	/**
	 * Same pattern for the JetBrains radio. It clears the other two without a null check because
	 * both are created before it in createBodyContents.
	 */
	private class JetBrainsSelection extends SelectionAdapter implements SelectionListener {
		public void widgetSelected( SelectionEvent e ) {
			if( !jetbrainsRadio.getSelection() ) {
				return;
			}
			updateSiteRadio.setSelection( false );
			binaryContentsRadio.setSelection( false );
			getContainer().updateButtons();
		}
	}
	
	/**
	 * Same pattern for the binary contents radio.
	 */
	private class BinaryContentsSelection extends SelectionAdapter implements SelectionListener {
		public void widgetSelected( SelectionEvent e ) {
			if( !binaryContentsRadio.getSelection() ) {
				return;
			}
			updateSiteRadio.setSelection( false );
			if( jetbrainsRadio != null ) {
				jetbrainsRadio.setSelection( false );
			}
			getContainer().updateButtons();
		}
	}
	
}
