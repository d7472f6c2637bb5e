/*
 * Lets the user pick a .jar or .zip plugin archive, checks that it opens as that kind of archive,
 * shows its size, and on going forward stores it in the LibraryVersionImportContext. Each edit of
 * the path field makes the container refresh its buttons, which calls isComplete and so validate.
 * A valid path updates the held JetbrainsContentsFile and the size label, and an invalid one shows
 * an error marker on the field. The Browse button checks its pick again without the cache and
 * reports failures in a dialog. createBodyContents must run before validate, because it creates
 * the field, marker and label that validate uses.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.client.trans.ui.TransCompatibility;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.installer.container.ui.IContentPage;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.tools.delivery.admin.contexts.BinaryContentsFile;
import com.privavik.pulse.tools.delivery.admin.contexts.JetbrainsContentsFile;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;

public class SetJetbrainsContentsSourceAddFilePage extends TitledContentPage implements
        IContentPage
{
    /**
     * Holds the path that validate checks on every button refresh.
     */
    private TransText fileText;

    /**
     * Error icon at the field's top-left corner, hidden while the path is valid and showing the
     * validateFile message otherwise.
     */
    private ControlDecoration fileDecorator;
    
    private TransLabel sizeLabel;

    // cached validation results, keyed by file path
    private Map<String, String> validity = new HashMap<String, String>();

    /**
     * Null until a valid path is first adopted, then kept and repointed by
     * setJetBrainsContentFile. goForward hands it to the context as it stands.
     */
    JetbrainsContentsFile jetbrainsFile;

    public SetJetbrainsContentsSourceAddFilePage()
    {
        super( SetJetbrainsContentsSourceKeys.TITLE );
    }

    @Override
    public boolean canGoBack()
    {
        return true;
    }

    /**
     * Because validate also adopts the file and rewrites the size label, each completeness check
     * changes state as well as answering yes or no.
     */
    @Override
    public boolean isComplete()
    {
        return validate();
    }

    /**
     * Stores whatever jetbrainsFile holds at this moment in LibraryVersionImportContext, with no
     * check here, then moves on to the next page.
     */
    public SequenceResult goForward()
    {
        getContextProvider()
                .getContext( LibraryVersionImportContext.class )
                .setJetbrainsContentFile( jetbrainsFile );

        return SequenceResult.createNext();
    }

    public SequenceResult goBackward()
    {
        // don't validate anything
        return SequenceResult.createBack();
    }

    @Override
    protected void createBodyContents( Composite parent )
    {
        IShellBrandingContext brandingContext = getContextProvider()
                .getContext( IShellBrandingContext.class );

        Composite composite = new TransComposite( "binarycontentsaddfilebody",
                brandingContext, parent );
        // Three columns: the "File:" label, the path field and the Browse button share one row,
        // the message spans all three and the size label spans two.
        GridLayout layout = new GridLayout( 3, false );
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        composite.setLayout( layout );
        composite.setLayoutData( new GridData( SWT.FILL, SWT.TOP, true, true ) );

        TransLabel message = getToolkit()
                .createDirectLabel(
                        composite,
                        "Choose the JetBrains plugin you would like to add to this library." );
        message.setLayoutData( new GridData( SWT.FILL, SWT.NONE, true, false,
                3, 1 ) );
        getToolkit().adjustForFullWidth( message );

        TransLabel label = getToolkit().createDirectLabel( composite, "File:" );
        label.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, false, false ) );

        fileText = new TransText( "file", brandingContext, composite,
                SWT.BORDER );
        GridData gd = new GridData( SWT.FILL, SWT.CENTER, true, false );
        gd.horizontalIndent = 6;
        fileText.setLayoutData( gd );
        // An edit only asks the container to refresh its buttons; the actual checking happens
        // through isComplete.
        fileText.addModifyListener( new FileModifyListener() );
        fileDecorator = new ControlDecoration( fileText, SWT.TOP | SWT.LEFT );
        fileDecorator.hide();
        Image errorImage = FieldDecorationRegistry.getDefault()
                .getFieldDecoration( FieldDecorationRegistry.DEC_ERROR )
                .getImage();
        fileDecorator.setImage( errorImage );

        Button browseButton = new Button( composite, SWT.PUSH );
        browseButton.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, false,
                false ) );
        browseButton.addSelectionListener( new FileBrowseListener() );
        browseButton.setText( "Browse" );
        TransCompatibility.setupControl( browseButton );
        
        // While jetbrainsFile is null the label reads "File size: " with no value until a valid
        // file is adopted.
        String labelText = "File size: " + (jetbrainsFile != null ?
        		jetbrainsFile.getFileSizeAsString() : "");
        sizeLabel = getToolkit()
                .createDirectLabel( composite, labelText );
        sizeLabel.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true,
                false, 2, 1 ) );
        sizeLabel.setText( labelText );
    }

    private boolean validate()
    {
        boolean result = true;
        // Passing false lets a path that was checked before reuse its cached result instead of
        // opening the archive again.
        String error = validateFile( fileText.getText(), false );
        if ( error != null )
        {
            result = false;
            fileDecorator.setDescriptionText( error );
            fileDecorator.show();
        }
        else
        {
            // Only a path that passed validation reaches this branch, so an error never changes
            // jetbrainsFile.
            setJetBrainsContentFile( fileText.getText() );
            fileDecorator.hide();
        }
        return result;
    }

    /**
     * Opens a file chooser limited to archives. A picked path is checked again and either rejected
     * in an error dialog, leaving the field as it was, or written into the field and adopted.
     */
    public class FileBrowseListener extends SelectionAdapter
    {
        public void widgetSelected( SelectionEvent e )
        {
            FileDialog dlg = new FileDialog(
                    SetJetbrainsContentsSourceAddFilePage.this.fileText
                            .getShell(), SWT.OPEN );
            dlg.setFilterExtensions( new String[] { "*.zip;*.jar" } );
            dlg.setFilterNames( new String[] { "Archive File" } );
            dlg.setFilterIndex( 0 );
            dlg.setText( "Choose plugin Archive" );
            String path = dlg.open();
            // A cancelled dialog returns null, and nothing changes.
            if ( path == null )
                return;

            // true skips the cache, so a file that changed on disk since an earlier check is
            // examined again.
            String error = validateFile( path, true );
            if ( error != null )
            {
                MessageDialog.openError(
                        SetJetbrainsContentsSourceAddFilePage.this.fileText
                                .getShell(), "Invalid File", error );
                return;
            }

            // setText fires FileModifyListener, which refreshes the buttons and so runs validate
            // on this same path.
            SetJetbrainsContentsSourceAddFilePage.this.fileText.setText( path );
            setJetBrainsContentFile( path );
        }
    }

    /**
     * Returns null for a usable archive or an error message otherwise. The checks run in order:
     * empty path, cache, existence, extension of the lower-cased name, then opening the archive.
     * For example "Plugin.JAR" becomes "plugin.jar" and is opened with JarFile, while "plugin.tar"
     * gets the extension message without being opened.
     */
    protected String validateFile( String path, boolean ignoreCache )
    {
        // An empty path is rejected before the cache is consulted and is never stored in it.
        if ( path.length() == 0 )
            return "You must specify a valid archive.";

        if ( !ignoreCache && validity.containsKey( path ) )
        {
            // A cached null is returned as null, meaning the path was valid.
            return validity.get( path );
        }

        File file = new File( path );
        String name = file.getName().toLowerCase();
        String error = null;
        if ( !file.isFile() )
        {
            error = "The specified file does not appear to exist.";
        }
        else if ( name.endsWith( ".jar" ) )
        {
            try
            {
                // Opening and closing only shows that the file can be read as a jar, and its
                // entries are not examined. Any exception, I/O errors included, turns into the
                // message below.
                new JarFile( file ).close();
            }
            catch ( Exception e )
            {
                error = "The chosen file does not appear to be a valid Jar archive.";
            }
        }
        else if ( name.endsWith( ".zip" ) )
        {
            try
            {
                new ZipFile( file ).close();
            }
            catch ( Exception e )
            {
                error = "The chosen file does not appear to be a valid Zip archive.";
            }
        }
        else
        {
            error = "The specified archive must be either a .jar or a .zip";
        }
        // Stored under the absolute path. Valid files are stored with null, so containsKey still
        // finds them.
        validity.put( file.getAbsolutePath(), error );
        return error;
    }

    /**
     * Keeps a single JetbrainsContentsFile and points it at the given path, comparing that path
     * string with the file's absolute path. When they already match it returns early, so the size
     * label is not refreshed again.
     */
    private void setJetBrainsContentFile( String path )
    {
        if ( jetbrainsFile != null && jetbrainsFile.getFile() != null
                && jetbrainsFile.getFile().getAbsolutePath().equals( path ) )
            return;
        if ( jetbrainsFile == null )
            jetbrainsFile = new JetbrainsContentsFile(new File(path));
        if ( !jetbrainsFile.getFile().getAbsolutePath().equals( path ) )
        {
            jetbrainsFile.setFile( new File( path ) );
        }
        updateJetBrainsLabelInfo();
    }

    /**
     * Needs jetbrainsFile to be set and sizeLabel to exist, which holds here because
     * setJetBrainsContentFile is the only caller. update() repaints the label straight away.
     */
    private void updateJetBrainsLabelInfo()
    {
        String labelText = "File size: " + jetbrainsFile.getFileSizeAsString();
        
        sizeLabel.setText( labelText );
    	sizeLabel.update();
    }

    public class FileModifyListener implements ModifyListener
    {
        public void modifyText( ModifyEvent e )
        {
            getContainer().updateButtons();
        }
    }

    /**
     * Casts each element to BinaryContentsFile.Target, so any other element type throws
     * ClassCastException.
     */
    public class TargetColumnLabelProvider extends CellLabelProvider
    {
        @Override
        public void update( ViewerCell cell )
        {
            BinaryContentsFile.Target target = (BinaryContentsFile.Target) cell
                    .getElement();
            cell.setText( target.getLabel() );
        }
    }

    public class TargetLabelProvider extends LabelProvider
    {
        @Override
        public String getText( Object element )
        {
            BinaryContentsFile.Target target = (BinaryContentsFile.Target) element;
            return target.getLabel();
        }
    }

    /**
     * A change in any check state only makes the container refresh its buttons.
     */
    public class TargetsCheckStateListener implements ICheckStateListener
    {
        public void checkStateChanged( CheckStateChangedEvent event )
        {
            getContainer().updateButtons();
        }
    }

}
