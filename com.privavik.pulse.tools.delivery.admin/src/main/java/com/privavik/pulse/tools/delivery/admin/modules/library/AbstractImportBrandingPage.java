/*
 * A wizard page that collects a title and version for an import and writes them into
 * LibraryVersionImportContext. createBodyContents builds the two text fields and fills them from
 * that context, so it must run before isComplete or goForward, which read those fields. Each
 * isComplete call runs validate, which also shows or hides the error decorations next to the
 * fields. ImportMode decides whether the title can be edited and whether it must be unique.
 * Subclasses supply only the key of the message shown above the fields.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.client.delivery.admin.ExposedIUVersion;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;

import java.util.Iterator;
import java.util.Set;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.osgi.framework.Version;

public abstract class AbstractImportBrandingPage extends TitledContentPage {
    /**
     * Characters that TitleVerifyListener refuses to let into the title field, whether typed or
     * pasted.
     */
    private static String ILLEGAL_CHARS = "<>%&'\""; //$NON-NLS-1$
    
    /**
     * Fixed at construction; LIBRARY_VERSION makes the title field read-only and disabled, and
     * LIBRARY adds the unique-title check.
     */
    private ImportMode mode;
    private TransText titleText;
    private ControlDecoration titleError;
    private TransText versionText;
    private ControlDecoration versionError;
    
    public AbstractImportBrandingPage( TextKey title, ImportMode mode ) {
        super( title );
        this.mode = mode;
    }

    /**
     * Back is allowed unless the sequence machine reports this page as its first step.
     */
    public boolean canGoBack() {
        return !getContextProvider().getSequenceMachine().isFirstStep();
    }

    /**
     * Completeness is recomputed on every call, and because validate updates the decorations, each
     * call also refreshes the visible error markers.
     */
    public boolean isComplete() {
        return validate();
    }

    /**
     * Copies the trimmed field values into the context; a field that is blank after trimming
     * leaves the context value untouched, and validation has already made sure a non-blank version
     * parses.
     */
    public SequenceResult goForward() {
        LibraryVersionImportContext context = getContextProvider().getContext(LibraryVersionImportContext.class);
        String newTitle = titleText.getText().trim();
        if( newTitle != null && newTitle.length() > 0 ) {
        	context.setTitle( newTitle );
        }
        String newVersion = versionText.getText().trim();
        if( newVersion != null && newVersion.length() > 0 ) {
        	context.setVersion( Version.parseVersion( newVersion ) );
        }
        return SequenceResult.createNext();
    }

    public SequenceResult goBackward() {
        return SequenceResult.createBack();
    }

	/**
	 * Two-column grid: labels on the left, fields on the right, with the page message spanning
	 * both columns.
	 */
	protected void createBodyContents( Composite parent ) {
        IShellBrandingContext brandingContext = getContextProvider().getContext(IShellBrandingContext.class);
        LibraryVersionImportContext context = getContextProvider().getContext(LibraryVersionImportContext.class);
        Composite bodyComposite = new TransComposite("importbrandingbody", brandingContext, parent);
        GridLayout gl = new GridLayout (2, false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        bodyComposite.setLayout(gl);
        bodyComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
        
        TransLabel l = getToolkit().createLocalizedMessageLabel(bodyComposite, getPageMessageKey());
        l.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1));
        getToolkit().adjustForFullWidth(l);
        
        l = getToolkit().createLocalizedMessageLabel(bodyComposite, SetImportBrandingKeys.TITLE_LABEL);
        GridData labelGD = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        labelGD.verticalIndent = 10;
        l.setLayoutData(labelGD);
        int style = SWT.TRANSPARENT | SWT.BORDER;
        if( ImportMode.LIBRARY_VERSION == mode ) {
            style |= SWT.READ_ONLY;
        }
        titleText = new TransText("title", brandingContext, bodyComposite, style); //$NON-NLS-1$
        titleText.addVerifyListener(new TitleVerifyListener());
        GridData textGD = new GridData(SWT.FILL, SWT.CENTER, false, false);
        textGD.widthHint = 100;
        textGD.horizontalIndent = 6;
        textGD.verticalIndent = 10;
        titleText.setLayoutData(textGD);
        if( ImportMode.LIBRARY_VERSION == mode ) {
            titleText.setEnabled(false);
        }
        // Starts hidden and is shown only when validate finds a title error.
        titleError = new ControlDecoration(titleText, SWT.LEFT | SWT.TOP);
        titleError.hide();
        // The prefill happens before the modify and traverse listeners are attached, so those
        // listeners are not notified of the initial text.
        if( context.getTitle() != null ) {
            titleText.setText(context.getTitle());
        }
        titleText.addModifyListener(new ChooseModifyListener(this));
        titleText.addTraverseListener(new ChooseTraverseListener(this));

        l = getToolkit().createLocalizedMessageLabel(bodyComposite, SetImportBrandingKeys.VERSION_LABEL);
        l.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        versionText = new TransText("version", brandingContext, bodyComposite, SWT.TRANSPARENT | SWT.BORDER); //$NON-NLS-1$
        textGD = new GridData(SWT.FILL, SWT.CENTER, false, false);
        textGD.widthHint = 100;
        textGD.horizontalIndent = 6;
        versionText.setLayoutData(textGD);
        versionError = new ControlDecoration(versionText, SWT.LEFT | SWT.TOP);
        versionError.hide();
        // A version already in the context wins; otherwise the highest selected version among the
        // exposed units is proposed, e.g. selections 1.0.0 and 1.2.0 give 1.2.0, and units with no
        // selection are skipped.
        if( context.getVersion() != null ) {
            versionText.setText( context.getVersion().toString());
        } else {
            org.eclipse.equinox.p2.metadata.Version version = null;
            if( context.getExposedSoftware() != null ) {
                for( ExposedIU exposedIU : context.getExposedSoftware() ) {
                    ExposedIUVersion versionDecorator = exposedIU.getDecorator(ExposedIUVersion.class, null);
                    if( versionDecorator.getSelectedVersion() != null ) {
                        if( version == null || version.compareTo(versionDecorator.getSelectedVersion()) < 0 ) {
                            version = versionDecorator.getSelectedVersion();
                        }
                    }
                }
            }
            if( version != null ) {
                versionText.setText(version.toString());
            }
        }
        versionText.addModifyListener(new ChooseModifyListener(this));
        versionText.addTraverseListener(new ChooseTraverseListener(this));
        // Run once after prefilling so the decorations match the initial values before any edit.
        validate();
    }

    protected abstract TextKey getPageMessageKey();

    /**
     * Uses &= rather than &&, so both checks always run and the version decoration is refreshed
     * even when the title already failed.
     */
    private boolean validate() {
        boolean valid = true;
        IConfigurationContext configContext = getContextProvider().getContext(IConfigurationContext.class);
        valid &= updateDecoratorWithError(titleError, checkTitleError(configContext));
        valid &= updateDecoratorWithError(versionError, checkVersionError(configContext));
        return valid;
    }

    /**
     * Returns null when the title is acceptable, otherwise a localized message: blank after
     * trimming means required, and only in LIBRARY mode is an existing equal title reported.
     */
    private String checkTitleError(IConfigurationContext context) {
        String error = null;
        String trimmedTitle = titleText.getText().trim();
        if (trimmedTitle.length() == 0) {
            error = context.get(SetImportBrandingKeys.ERROR_TITLE_REQUIRED);
        } else if( ImportMode.LIBRARY == mode ) {
            if( !titleIsUnique( trimmedTitle ) ) {
                error = context.get(SetImportBrandingKeys.ERROR_TITLE_NOT_UNIQUE);
            }
        }
        return error;
    }
    
    /**
     * Exact, case-sensitive comparison, so "Docs" is unique even when "docs" already exists.
     */
    private boolean titleIsUnique( String title ) {
        LibraryVersionImportContext libraryContext = getContextProvider().getContext(LibraryVersionImportContext.class);
        for( String existing : libraryContext.getCurrentTitles() ) {
            if( existing.equals(title) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks in order required, parseable, unique; uniqueness is reached only after parsing
     * succeeded, so the parse inside versionIsUnique does not throw.
     */
    private String checkVersionError(IConfigurationContext context) {
        String error = null;
        String trimmedVersion = versionText.getText().trim();
        if (trimmedVersion.length() == 0) {
            error = context.get(SetImportBrandingKeys.ERROR_VERSION_REQUIRED);
        } else if (!validVersion(trimmedVersion)) {
            error = context.get(SetImportBrandingKeys.ERROR_VERSION_INVALID);
        } else if( !versionIsUnique( trimmedVersion ) ) {
        	error = context.get(SetImportBrandingKeys.ERROR_VERSION_NOT_UNIQUE);
        }
        return error;
    }

    /**
     * Compares parsed OSGi versions rather than strings, so "1.0" collides with an existing 1.0.0
     * because missing segments parse as zero.
     */
    private boolean versionIsUnique( String version ) { 
        LibraryVersionImportContext libraryContext = getContextProvider().getContext(LibraryVersionImportContext.class);
        Set<Version> versions = libraryContext.getExistingVersions();
        // A null set is treated as there being no existing versions, so any version is unique.
        if( versions == null ) {
            //no other versions
        	return true;
        }
        Version parsed = Version.parseVersion( version );
        if( versions.contains( parsed ) ) {
        	return false;
        }
        return true;
    }
    
    /**
     * Any exception from parsing counts as invalid, e.g. "1.x" fails because the minor segment is
     * not a number.
     */
    private boolean validVersion(String version) {
        try {
            Version.parseVersion(version);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    protected enum ImportMode {
        LIBRARY, LIBRARY_VERSION
    }
    
    /**
     * Rejects an entire insertion when any of its characters is illegal, so pasting "a&b" inserts
     * nothing; an empty insertion, such as a deletion, is always accepted.
     */
    private final class TitleVerifyListener implements VerifyListener {
        public void verifyText(VerifyEvent e) {
            String text = e.text;
            if( text.length() == 0 ) {
                e.doit = true;
                return;
            }
            char chars[] = text.toCharArray();
            for( int i = 0; i < chars.length; i++ ) {
                if( ILLEGAL_CHARS.indexOf(chars[i]) != -1 ) {
                    e.doit = false;
                    return;
                }
            }
            e.doit = true;
        }
    }
}
