/*
 * Shows the errors that block committing a package: an error icon, a message naming the package
 * and a one-column table of error titles, with a single OK button. The static open method builds
 * and opens the dialog. The table reads the values of the errors map given to the constructor.
 * ErrorFilter hides entries whose id is "eclipse.version.error".
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransDialog;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.CommitError;

import java.text.MessageFormat;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

class PendingErrorsDialog extends TransDialog {

	/**
	 * Shared with ErrorContentProvider, which shows only the values; the keys are not used.
	 */
	private Map<String, CommitError> errors;
	private String title;
	private Button okButton;
	/**
	 * Kept as the dialog-branding type because createDialogArea calls getMessageDialogImage on it.
	 */
	private ITransDialogBrandingProvider branding;
	private String packageName;

	public PendingErrorsDialog(ITransDialogBrandingProvider branding,
			Shell parentShell, String title, String packageName,
			Map<String, CommitError> errors) {
		super(branding, parentShell);
		this.title = title;
		this.errors = errors;
		this.branding = branding;
		this.packageName = packageName;
	}

	@Override
	protected void configureShell(Shell newShell) {

		super.configureShell(newShell);
		// With a null title the shell keeps whatever text the base class set.
		if (title != null) {
			newShell.setText(title);
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The only button; with OK_ID, pressing it closes the JFace dialog with the OK return
		// code.
		okButton = createButton(parent, IDialogConstants.OK_ID,
				getDialogBranding().getOKButtonLabel(), true);
	}

	/**
	 * Builds the dialog and opens it in one call; the return code of open is not passed back to
	 * the caller.
	 */
	public static void open(ITransDialogBrandingProvider branding, Shell shell,
			String title, String packageName, Map<String, CommitError> errors) {
		PendingErrorsDialog dialog = new PendingErrorsDialog(branding, shell,
				title, packageName, errors);
		int shellStyle = dialog.getShellStyle();
		dialog.setShellStyle(shellStyle);
		dialog.open();
	}

	/**
	 * Two columns, icon first, then the message and table; the general margins are zeroed and 10
	 * pixels are set on each side explicitly.
	 */
	private GridLayout createGridLayout() {
		GridLayout glayout = new GridLayout(2, false);
		glayout.marginWidth = 0;
		glayout.marginHeight = 0;
		glayout.marginBottom = 10;
		glayout.marginLeft = 10;
		glayout.marginRight = 10;
		glayout.marginTop = 10;
		glayout.horizontalSpacing = 10;
		glayout.verticalSpacing = 5;
		return glayout;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		TransComposite dialogArea = new TransComposite("errorsdialog", getBranding(), parent);
		dialogArea.setLayoutData(new GridData(GridData.FILL_BOTH));
		dialogArea.setLayout(createGridLayout());
		// The branding may return no image, in which case no icon label is created.
		Image messageDialogImage = branding
				.getMessageDialogImage(SWT.ICON_ERROR);
		if (messageDialogImage != null) {
			TransLabel imageLabel = new TransLabel(getBranding(), dialogArea);
			// Sets the image's transparent colour to the label background so that transparent
			// pixels blend in.
			messageDialogImage.setBackground(imageLabel.getBackground());
			imageLabel.setImage(messageDialogImage);
			GridData imageData = new GridData(SWT.BEGINNING, SWT.CENTER, false, true);
			// Spans two rows so the message and the table stack in the second column beside the
			// icon.
			imageData.verticalSpan = 2;
			imageLabel.setLayoutData(imageData);
		}
		TransLabel label = new TransLabel(getBranding(), dialogArea);
		GridData labelData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// The 400-pixel width hint matches the table's hint below.
		labelData.widthHint = 400;
		label.setLayoutData(labelData);
		// MessageFormat puts packageName at {0}; with "Sales" the text begins "Sales  has
		// problems".
		label.setText(MessageFormat
				.format("{0}  has problems that will not allow you to commit it to the server.  Review the table below for the specific errors.",
						packageName));

		TransTableViewer errorTable = new ErrorsVisualization(getBranding())
				.createViewer(dialogArea);
		GridData tableData = new GridData(GridData.FILL_BOTH);
		tableData.widthHint = 400;
		tableData.heightHint = 100;
		errorTable.getTable().setLayoutData(tableData);
		// The content provider is set before the input, as JFace requires; adding the filter
		// afterwards makes the viewer refresh with it applied.
		errorTable.setContentProvider(new ErrorContentProvider());
		errorTable.setInput(errors);
		errorTable.addFilter(new ErrorFilter());
		// Applies the dialog font to the whole area and its child controls.
		applyDialogFont(dialogArea);
		return dialogArea;
	}

	protected Button getOkButton() {
		return okButton;
	}

	private class ErrorContentProvider implements IStructuredContentProvider {

		public void dispose() {
			
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		public Object[] getElements(Object inputElement) {
			// Ignores inputElement and reads the errors field, so the rows always reflect the map
			// held by the dialog.
			return errors.values().toArray();
		}
		
	}

	private class ErrorFilter extends ViewerFilter {

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			// A row is hidden only when its id equals "eclipse.version.error"; every other
			// element, including ones that are not a CommitError, is shown.
			if(element instanceof CommitError && ((CommitError)element).getId().equals("eclipse.version.error")) {
				return false;
			}
			return true;
		}
		
	}
	
	/**
	 * A single column; ErrorsVisualization builds the table's columns from these constants.
	 */
	private enum ErrorsColumns {
		MESSAGE,
	}

	private class ErrorsVisualization extends
			TraditionalTransTableVisualization<CommitError, ErrorsColumns> {

		public ErrorsVisualization(ITransBrandingProvider branding) {
			super("errors",branding ,ErrorsColumns.class);
		}

		@Override
		protected String getText(CommitError element, ErrorsColumns column) {
			// Shows only the error title, whatever the column.
			return element.getTitle();
		}

		@Override
		protected int compare(CommitError row1, CommitError row2) {
			// Treats every pair of rows as equal, so the visualization imposes no sorting of its
			// own.
			return 0;
		}

		@Override
		protected ColumnLayoutData getColumnLayoutData(ErrorsColumns column,
				TransTableViewer viewer) {
			// The only column takes the whole weight, so it fills the table width.
			return new ColumnWeightData(100);
		}

		@Override
		protected String getColumnHeader(ErrorsColumns column) {
			return "Errors:";
		}
		
	}
	
}
