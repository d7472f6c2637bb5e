/*
 * Wizard page that adds one archive file to the library version being imported, together with the
 * target platforms it should be deployed to. The user types or browses to a path and checks
 * targets in a table that starts with every available target checked. Each edit or check change
 * asks the container to update its buttons, and isComplete runs validate, which marks the faulty
 * field. validateFile checks an archive by opening it and keeps its results in a per-path map.
 * Going forward records a BinaryContentsFile in the LibraryVersionImportContext and returns to
 * SetBinaryContentsSourcePage; going back returns there too, without recording anything.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.client.trans.ui.TransCheckboxTableViewer;
import com.privavik.pulse.client.trans.ui.TransColumnFitTightData;
import com.privavik.pulse.client.trans.ui.TransCompatibility;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTableRowRenderer;
import com.privavik.pulse.client.trans.ui.TransTableViewerColumn;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.installer.container.ui.IContentPage;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.tools.delivery.admin.contexts.BinaryContentsFile;
import com.privavik.pulse.tools.delivery.admin.contexts.BinaryContentsFile.Target;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import org.eclipse.equinox.internal.p2.core.helpers.TarFile;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.ArrayContentProvider;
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

public class SetBinaryContentsSourceAddFilePage extends TitledContentPage
        implements IContentPage {

    /**
     * Targets offered in the table; the same set is the viewer input and the initial checked
     * selection, so the caller must pass a non-null set.
     */
    private SortedSet<Target> availableTargets;
    private TransCheckboxTableViewer targetsViewer;
    private TransText fileText;
    // cached validation results (error message or null) keyed by file path
    private Map<String, String> validity = new HashMap<String, String>();
    /**
     * Error markers for the target table and the file field; they are created in
     * createBodyContents, so validate must not run before the body is built.
     */
    private ControlDecoration targetsDecorator;
    private ControlDecoration fileDecorator;

    public SetBinaryContentsSourceAddFilePage(
            SortedSet<Target> availableTargets) {
        super(SetBinaryContentsSourceKeys.TITLE);
        this.availableTargets = availableTargets;
    }

    @Override
    public boolean canGoBack() {
        return true;
    }

    @Override
    public boolean isComplete() {
        // Completeness is recomputed on every call rather than stored, and as a side effect it
        // shows or hides the error markers.
        return validate();
    }

    /**
     * Both checks always run, even after the first fails, so each field gets its own marker in one
     * pass; the result is true only if neither check sets valid to false.
     */
    private boolean validate() {
        boolean valid = true;

        if (targetsViewer.getCheckedElements().length == 0) {
            targetsDecorator
                    .setDescriptionText("You must choose at least one target platform.");
            targetsDecorator.show();
            valid = false;
        } else
            targetsDecorator.hide();

        // forceCheck is false here, so a path already checked reuses its cached result instead of
        // reopening the archive on every button refresh.
        String error = validateFile(fileText.getText(), false);
        if (error != null) {
            fileDecorator.setDescriptionText(error);
            fileDecorator.show();
            valid = false;
        } else
            fileDecorator.hide();

        return valid;
    }

    @Override
    public SequenceResult goForward() {
        LibraryVersionImportContext context = getContextProvider()
                .getContext(LibraryVersionImportContext.class);

        SortedSet<BinaryContentsFile> binaryContentFiles = context
                .getBinaryContentFiles();
        // A context with no files yet yields null; a fresh sorted set is created and written back
        // below so the first added file is kept.
        if (binaryContentFiles == null)
            binaryContentFiles = new TreeSet<BinaryContentsFile>();

        SortedSet<Target> targets = new TreeSet<Target>();
        // The viewer returns plain Objects, which are the Target instances given as input, hence
        // the cast.
        for (Object target : targetsViewer.getCheckedElements())
            targets.add((Target) target);

        // The path is taken as typed; because this is a sorted set, an entry that compares equal
        // to an existing one is not added again.
        binaryContentFiles.add(new BinaryContentsFile(
                new File(fileText.getText()), targets));
        context.setBinaryContentFiles(binaryContentFiles);

        return SequenceResult.createNext(new SetBinaryContentsSourcePage());
    }

    @Override
    public SequenceResult goBackward() {
        // Going back also shows SetBinaryContentsSourcePage but leaves the context untouched, so
        // the choices on this page are discarded.
        return SequenceResult.createBack(new SetBinaryContentsSourcePage());
    }

    @Override
    protected void createBodyContents(Composite composite) {
        IShellBrandingContext context = getContextProvider()
                .getContext(IShellBrandingContext.class);

        Composite body = new TransComposite("binarycontentsaddfilebody",
                context, composite);
        // Three columns: the File label, text field and Browse button share one row, while the
        // description, targets label and table each span all three.
        GridLayout layout = new GridLayout(3, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        body.setLayout(layout);
        body.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));

        TransLabel description = getToolkit()
                .createDirectLabel(
                        body,
                        "Choose the additional file you would like packaged into this library and choose the operating systems and architectures that this file should be deployed to.");
        description.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true,
                false, 3, 1));
        getToolkit().adjustForFullWidth(description);

        getToolkit().createDirectLabel(body, "File:").setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, false, false));
        fileText = new TransText("file", context, body, SWT.BORDER);
        GridData fileData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        fileData.horizontalIndent = 6;
        fileText.setLayoutData(fileData);
        fileText.addModifyListener(new FileModifyListener());
        fileDecorator = new ControlDecoration(fileText, SWT.TOP | SWT.LEFT);
        // Markers start hidden and appear only once validate finds a problem.
        fileDecorator.hide();
        Image image = FieldDecorationRegistry.getDefault()
                .getFieldDecoration(FieldDecorationRegistry.DEC_ERROR)
                .getImage();
        fileDecorator.setImage(image);

        Button button = new Button(body, SWT.PUSH);
        button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        button.addSelectionListener(new FileBrowseListener());
        button.setText("Browse");
        TransCompatibility.setupControl(button);

        TransLabel targetsLabel = new TransLabel(context, body);
        targetsLabel.setText("Distribute to platform + architecture pair(s):");
        GridData targetsLabelData = new GridData(SWT.FILL, SWT.FILL, true,
                true, 3, 1);
        targetsLabelData.verticalIndent = 6;
        targetsLabel.setLayoutData(targetsLabelData);
        getToolkit().adjustForFullWidth(targetsLabel);

        TransTableRowRenderer renderer = new TransTableRowRenderer();
        renderer.setShowHeader(false);
        targetsViewer = new TransCheckboxTableViewer("targets", context,
                renderer, body, SWT.BORDER);
        GridData targetsData = new GridData(SWT.FILL, SWT.FILL, true, true, 3,
                1);
        // heightHint gives the grid a preferred table height of 150 pixels, while the fill and
        // grab flags let the table take any extra space.
        targetsData.heightHint = 150;
        targetsViewer.getTable().setLayoutData(targetsData);
        targetsViewer.setLabelProvider(new TargetLabelProvider());
        targetsViewer.setContentProvider(new ArrayContentProvider());
        targetsViewer.addCheckStateListener(new TargetsCheckStateListener());

        TransTableViewerColumn column = new TransTableViewerColumn(
                targetsViewer, SWT.NONE);
        column.setLabelProvider(new TargetColumnLabelProvider());
        column.getColumn().setLayoutData(new TransColumnFitTightData());

        targetsViewer.setInput(availableTargets);
        // Every available target starts checked, so the target check passes until the user
        // unchecks all of them.
        targetsViewer.setCheckedElements(availableTargets.toArray());

        targetsDecorator = new ControlDecoration(targetsViewer.getTable(),
                SWT.TOP | SWT.LEFT);
        targetsDecorator.hide();
        targetsDecorator.setImage(image);
    }

    /**
     * Returns an error message, or null when the path names an existing .zip, .tgz, .tar or
     * .tar.gz file that opens as an archive. The extension test uses the lower-cased name, so for
     * example LIB.TAR.GZ is accepted.
     */
    protected String validateFile(String path, boolean forceCheck) {
        // An empty path fails at once and is not cached.
        if (path.length() == 0)
            return "You must specify a valid archive.";

        // A cached null records an earlier success, so containsKey, not a null check on get,
        // decides whether a cached entry exists.
        if (!forceCheck && validity.containsKey(path))
            return validity.get(path);

        File file = new File(path);
        String fileName = file.getName().toLowerCase();
        String error = null;

        if (!file.isFile())
            error = "The specified file does not appear to exist.";
        else if (fileName.endsWith(".zip")) {
            try {
                // Opening and closing the archive is the whole check; any exception, such as from
                // a corrupt or unreadable file, becomes the error message.
                ZipFile zip = new ZipFile(file);
                zip.close();
            } catch (Exception e) {
                error = "The chosen file does not appear to be a valid Zip archive.";
            }
        } else if (fileName.endsWith(".tgz") || fileName.endsWith(".tar")
                || fileName.endsWith(".tar.gz")) {
            try {
                TarFile tar = new TarFile(file);
                tar.close();
            } catch (Exception e) {
                error = "The chosen file does not appear to be a valid Tar or Tar+GZip archive.";
            }
        } else
            error = "The specified archive must be either a .zip, .tgz, .tar, or .tar.gz.";

        // Failures are cached as well as successes, stored under the absolute path.
        validity.put(file.getAbsolutePath(), error);
        return error;
    }

    public class TargetLabelProvider extends LabelProvider {
        @Override
        public String getText(Object element) {
            return ((Target) element).getLabel();
        }
    }

    public class TargetsCheckStateListener implements ICheckStateListener {
        @Override
        public void checkStateChanged(CheckStateChangedEvent event) {
            // A check change refreshes the container's buttons so navigation follows the current
            // selection.
            getContainer().updateButtons();
        }
    }

    public class TargetColumnLabelProvider extends CellLabelProvider {
        @Override
        public void update(ViewerCell cell) {
            // Column cells show the same label text that TargetLabelProvider returns.
            cell.setText(((Target) cell.getElement()).getLabel());
        }
    }

    public class FileBrowseListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            FileDialog dialog = new FileDialog(fileText.getShell(), SWT.OPEN);
            // A single filter entry holds three patterns separated by semicolons, so zip, tgz and
            // tar.gz files are listed together; plain .tar files pass validateFile but do not
            // match this filter.
            dialog.setFilterExtensions(new String[] { "*.tar.gz;*.tgz;*.zip" });
            dialog.setFilterNames(new String[] { "Archive File" });
            dialog.setFilterIndex(0);
            dialog.setText("Choose Binary Archive");
            String path = dialog.open();
            // A cancelled dialog returns null and leaves the field unchanged.
            if (path == null)
                return;

            // forceCheck rereads the chosen file from disk even if its path is cached, and only a
            // valid path is copied into the field.
            String error = validateFile(path, true);
            if (error != null)
                MessageDialog.openError(fileText.getShell(), "Invalid File",
                        error);
            else {
                fileText.setText(path);
                getContainer().updateButtons();
            }
        }
    }

    public class FileModifyListener implements ModifyListener {
        @Override
        public void modifyText(ModifyEvent e) {
            // Each keystroke triggers a button refresh; the cached results mean a path that was
            // already checked is not reopened.
            getContainer().updateButtons();
        }
    }
}
