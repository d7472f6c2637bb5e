/*
 * Warning page that makes the user acknowledge missing descriptors before continuing. It shows a
 * localized description, an image and a bold checkbox; ticking the checkbox sets the accept flag
 * and refreshes the container's buttons, and isComplete reports that flag so the page counts as
 * complete only after acceptance. goForward then jumps back to the parent sequence, or cancels the
 * container if reached without acceptance; going back is disabled.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.model.ISequenceIdentifier;
import com.privavik.pulse.installer.module.SequenceResult;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Warning page about missing descriptors
 *
 * 
 */
public class MissingDescriptorsWarningPage extends TitledContentPage {

	/**
	 * Mirrors the checkbox selection; written only by the checkbox listener and false until the
	 * user ticks it.
	 */
	private boolean accept = false;

	public MissingDescriptorsWarningPage() {
		super(MissingDescriptorsKeys.MISSING_DESCRIPTOR_TITLE);
	}

	@Override
	public boolean canGoBack() {
		return false;
	}

	@Override
	public boolean isComplete() {
		return this.accept;
	}

	@Override
	public SequenceResult goForward() {
		if (this.accept) {
			return SequenceResult
					.createJump(ISequenceIdentifier.RETURN_TO_PARENT);
		}
		// Without acceptance the whole container is cancelled and null is returned instead of a
		// sequence result.
		getContainer().cancel();
		return null;
	}

	@Override
	public SequenceResult goBackward() {
		return null;
	}

	@Override
	protected void createBodyContents(Composite parent) {

		// The cast assumes the parent already uses a GridLayout and throws ClassCastException
		// otherwise; zero vertical spacing stacks the widgets tightly.
		GridLayout parentLayout = (GridLayout) parent.getLayout();
		parentLayout.verticalSpacing = 0;

		TransLabel l = getToolkit().createLocalizedMessageLabel(parent,
				MissingDescriptorsKeys.MISSING_DESCRIPTOR_DESCRIPTION);
		if (l != null) {
			GridData lgd=new GridData(GridData.FILL, SWT.TOP, true,
					false);
			l.setLayoutData(lgd);
			getToolkit().adjustForFullWidth(l);
		}

		TransLabel imageLabel = getToolkit().createLocalizedImageLabel(parent,
				MissingDescriptorsKeys.MISSING_DESCRIPTOR_IMAGE);

		GridData imagegd = new GridData(SWT.CENTER, SWT.BOTTOM, true, true);
		imageLabel.setLayoutData(imagegd);

		getToolkit().adjustForFullWidth(imageLabel);

		new GridData(SWT.CENTER, SWT.CENTER, true, false);
		FontData[] fData = imageLabel.getFont().getFontData();
		final TransCheckbox button=getToolkit().createLocalizedCheckbox("missingdescriptorcheck", parent,
				MissingDescriptorsKeys.MISSING_DESCRIPTOR_CHECK_MESSAGE);
		// Builds a bold variant from the image label's first font data entry, keeping its name and
		// height; the page creates this Font, so the page must dispose it.
		final Font boldFont = new Font(imageLabel.getDisplay(),fData[0].getName(),fData[0].getHeight(),SWT.BOLD);
		button.setFont(boldFont);
		// Disposing the bold font together with the parent releases its native handle, which SWT
		// does not free on its own.
		parent.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				boldFont.dispose();
			}
		});
		GridData chkdata = new GridData(SWT.CENTER, SWT.TOP, true, true);

		if(!Platform.getOS().equals(Platform.OS_MACOSX)){
			chkdata.verticalIndent = 8;
		}else{
			chkdata.verticalIndent = 4;
		}
		
		button.setLayoutData(chkdata);

		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reading getSelection keeps accept equal to the checkbox, also when it is
				// unticked again; updateButtons lets the navigation buttons reflect the new value.
				MissingDescriptorsWarningPage.this.accept = button.getSelection();
				getContainer().updateButtons();
			}

		});
		button.setSelection(false);
	}

}
