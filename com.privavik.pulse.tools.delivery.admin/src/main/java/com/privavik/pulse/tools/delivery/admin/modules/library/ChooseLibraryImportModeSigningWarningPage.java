/*
 * Confirmation page shown between the mode choice and the import steps when the server has no
 * signing keystore. It is always complete and always allows going back. Going back builds a fresh
 * mode page, which restores the stored mode from LibraryVersionImportContext. Going forward
 * repeats the mode page's mapping from the stored import mode to a step name.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ChooseLibraryImportModeSigningWarningPage extends TitledContentPage {

	public ChooseLibraryImportModeSigningWarningPage() {
		super( ChooseLibraryImportModeKeys.SIGNING_TITLE );
	}

	public boolean canGoBack() {
		return true;
	}

	public boolean isComplete() {
		return true;
	}

	/**
	 * Uses the import mode the mode page stored before creating this page and maps it to the same
	 * step names that page uses. Any mode not listed yields a break result.
	 */
	public SequenceResult goForward() {
		LibraryVersionImportContext context = getContextProvider().getContext( LibraryVersionImportContext.class );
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
		// signContents was set to true before this page was shown, so moving forward again from
		// the new mode page skips this warning.
		return SequenceResult.createBack( new ChooseLibraryImportModePage() );
	}

	/**
	 * The warning text fills column one with a 410 pixel width hint. The warning image sits
	 * right-aligned in column two with a 64 pixel hint, and the bold question spans both columns
	 * below.
	 */
	protected void createBodyContents( Composite parent ) {
	    IShellBrandingContext brandingContext = getContextProvider().getContext( IShellBrandingContext.class );
        TransComposite body = new TransComposite( "libraryimportmodesigningbody", brandingContext, parent );
		GridLayout layout = new GridLayout( 2, false );
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		body.setLayout( layout );
		body.setLayoutData( new GridData( SWT.FILL, SWT.TOP, true, true ) );
		
		TransLabel warningLabel = getToolkit().createDirectLabel( body, "You or another administrator has not yet configured your organization's code signing certificate.  If the library you are planning to import is not already signed, your users may receive a warning during in-product updates or when using Secure Marketplace software installation for add-ons.\n\nIt is recommended that before proceeding you provide either an official or self-signed certificate that has information related to your organization.  You can load in a certificate via the System > Advanced page in this Administration Console." );
		GridData gridData = new GridData( SWT.FILL, SWT.TOP, true, false );
		gridData.widthHint = 410;
		warningLabel.setLayoutData( gridData );
		
		TransLabel warningImageLabel = getToolkit().createLocalizedImageLabel( body, ChooseLibraryImportModeKeys.WARNING_IMAGE );
		gridData = new GridData( SWT.RIGHT, SWT.TOP, true, false );
		gridData.widthHint = 64;
		gridData.horizontalIndent = 2;
		warningImageLabel.setLayoutData( gridData );
		
		TransLabel questionLabel = getToolkit().createDirectLabel( body, "Are you sure you want to proceed?" );
		gridData = new GridData( SWT.FILL, SWT.TOP, true, false, 2, 1 );
		gridData.verticalIndent = 8;
		questionLabel.setLayoutData( gridData );
		getToolkit().makeBold( questionLabel );
	}
}
