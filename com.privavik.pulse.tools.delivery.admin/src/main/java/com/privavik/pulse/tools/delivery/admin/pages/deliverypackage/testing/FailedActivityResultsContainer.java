/*
 * Shows a failed testing activity as an explanatory message above a tree of status entries, with a
 * context menu that copies the error text to the system clipboard. createControls builds the label
 * and the tree and derives a bold variant of the composite's font for the label provider. It also
 * registers a dispose listener on the tree that frees that font and any clipboard. The message
 * depends on which activity failed. Each copy goes through copyToClipboard, which replaces any
 * earlier clipboard object.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.testing;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IStatusContentProvider;
import com.privavik.pulse.tools.delivery.admin.pages.IStatusLabelProvider;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.TestingActivityResult;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class FailedActivityResultsContainer extends
		AbstractTestActivityResultsContainer {
	private TreeViewer viewer;
	private TransLabel label;
	/**
	 * Created on the first copy and recreated on each later copy; released when the tree is
	 * disposed.
	 */
	private Clipboard clipboard;
	/**
	 * Bold variant of the composite's font, owned by this container and disposed together with the
	 * tree.
	 */
	private Font boldFont;
	
	FailedActivityResultsContainer(TestingActivityResult result) {
		super(result);
	}
	
	protected void createControls(TransGroup parent, Composite composite) {
		ITransBrandingProvider branding = getResult().getSandbox().getDashboard().getBranding();
		GridLayout layout = (GridLayout) parent.getLayout();
		// The cast requires a GridLayout on the parent. Unlike the details-table containers, this
		// one uses the plain group layout.
		parent.setLayout(GridLayoutUtil.toGroupLayout(layout));
		label = new TransLabel(branding, composite);
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		gd.widthHint = 400;
		label.setLayoutData(gd);
		label.setText(getMessage());
		label.setBackgroundContributor(parent);
		viewer = new TreeViewer(composite, SWT.BORDER | SWT.V_SCROLL);
		viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.getControl().setVisible(true);
		
		// create a font bold
		Font f = composite.getFont();
		viewer.getTree().setFont(f);
        FontData[] fontDatas = f.getFontData();
        // Only the first FontData entry is used: its name and height are kept and the style is
        // forced to bold. An empty array would throw ArrayIndexOutOfBoundsException.
        FontData fData = fontDatas[0];
        boldFont = new Font(f.getDevice(), fData.getName(), fData.getHeight(), SWT.BOLD);		

		// The anonymous listener needs a final copy to capture the font. The clipboard is read
		// through the field instead, so the listener sees whichever instance is current.
		final Font createdBoldFont = boldFont;
		viewer.getTree().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				// SWT fonts and clipboards hold native resources that garbage collection does not
				// free, so both are disposed along with the tree.
				createdBoldFont.dispose();
				if (clipboard != null) {
					clipboard.dispose();
					clipboard = null;
				}
			}
		});

		IStatusContentProvider cp = new IStatusContentProvider();
		viewer.setLabelProvider(new IStatusLabelProvider(cp, boldFont));
		viewer.setContentProvider(new IStatusContentProvider());
		
		Menu menu = new Menu(viewer.getTree());
		MenuItem item = new MenuItem(menu, SWT.NONE);
		item.addSelectionListener(new CopyMenuSelectionListener());
		item.setText("Copy Error to Clipboard");
		
		viewer.getTree().setMenu(menu);
		// The status object from the result becomes the tree's input.
		viewer.setInput(getResult().getResult().getStatus());
	}
	
	protected String getMessage() {
		// Only VERIFY, BUILD and INSTALL have messages, and any other activity leaves the label
		// empty. The INSTALL message does not include the package title.
		switch (getResult().getActivity()) {
		case VERIFY:
			return "Failed to correctly resolve the requirements for the " + getPackageTitle() + " delivery package. " + 
			"Review the errors below and alter the configuration options in the package before attempting again.";
		case BUILD:
			return "Failed to correctly build the " + getPackageTitle() + " delivery package. " + 
			"Review the errors below and alter the configuration options in the package before attempting again.";
		case INSTALL:
			return "Failed to correctly launch the binary package produced for this system. " + 
			"Review the errors below and alter the configuration options in the package before attempting again.";
		default:
			return "";
		}
	}
	
	/**
	 * The previous clipboard is disposed before a new one is opened, so only one native clipboard
	 * is held at a time. The result's status text is offered as plain text.
	 */
	protected void copyToClipboard() {
		if (clipboard != null) {
			clipboard.dispose();
		}
		clipboard = new Clipboard(viewer.getTree().getDisplay());
		clipboard.setContents(new Object[]{ getResult().getResult().getStatusAsText() }, new Transfer[] { TextTransfer.getInstance() });		
	}
	
	/**
	 * Plain selection and default selection of the menu item both trigger the same copy.
	 */
	private class CopyMenuSelectionListener implements SelectionListener {
		public void widgetSelected(SelectionEvent e) {
			copyToClipboard();
		}

		public void widgetDefaultSelected(SelectionEvent e) {
			copyToClipboard();
		}
	}
}
