/*
 * Shows the problems of a failed package promotion as a tree of IStatus entries, or a "No problems
 * in the package" label when there are none, switching between the two with a StackLayout.
 * createControls must be called before updateChanges, because it builds the tree viewer, the
 * label, and a context menu whose one item copies the whole status tree to the system clipboard as
 * indented text. A Clipboard is created on each copy and freed when the tree is disposed.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.IStatusContentProvider;
import com.privavik.pulse.tools.delivery.admin.pages.IStatusLabelProvider;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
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
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class PromotionProblemsVisualization {
	private final IAdminDashboard dashboard;

	private StackLayout stackLayout;
	private TransComposite stackComposite;
	private TreeViewer errorViewer;
	/**
	 * Created on each copy, then disposed before the next copy or when the tree goes away; null
	 * before the first copy and after disposal.
	 */
	private Clipboard clipboard;
	private TransComposite noErrorsComposite;

	public PromotionProblemsVisualization(IAdminDashboard dashboard) {
		this.dashboard = dashboard;
	}

	public void createControls(final TransGroup group) {
		stackComposite = new TransComposite("errorsstack", dashboard.getBranding(), group);
		stackComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		stackLayout = new StackLayout();
		stackComposite.setLayout(stackLayout);
		stackComposite.setBackgroundContributor(group);

		errorViewer = new TreeViewer(stackComposite, SWT.BORDER | SWT.V_SCROLL);
		errorViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
		errorViewer.getControl().setVisible(true);
		
		Font displayFont = group.getFont();
		errorViewer.getTree().setFont(displayFont);

		FontData[] dataList = displayFont.getFontData();
		// A bold variant of the group's font, built from its first FontData entry, which the label
		// provider uses for titles.
		Font titleFont = new Font(displayFont.getDevice(), dataList[0].getName(), dataList[0].getHeight(), SWT.BOLD);

		IStatusContentProvider contentProvider = new IStatusContentProvider();
		
		errorViewer.setContentProvider(contentProvider);
		errorViewer.setLabelProvider(new IStatusLabelProvider(contentProvider, titleFont));

		// no errors
		noErrorsComposite = new TransComposite("noerrorscomposite", dashboard.getBranding(), stackComposite);
		noErrorsComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		noErrorsComposite.setLayout(new GridLayout());
		noErrorsComposite.setBackgroundContributor(group);
		
		TransLabel message = new TransLabel(dashboard.getBranding(), noErrorsComposite);
		GridData gdMessage = new GridData(GridData.VERTICAL_ALIGN_CENTER | GridData.HORIZONTAL_ALIGN_CENTER);
		gdMessage.grabExcessHorizontalSpace = true;
		gdMessage.grabExcessVerticalSpace = true;
		message.setLayoutData(gdMessage);
		message.setText("No problems in the package");
		message.setBackgroundContributor(group);

		Menu menu = new Menu(errorViewer.getTree());

		MenuItem newItem = new MenuItem(menu, SWT.NONE);
		newItem.addSelectionListener(new CopyMenuSelectionListener());
		newItem.setText("Copy Error to Clipboard");
		errorViewer.getTree().setMenu(menu);

		// Frees the native clipboard handle together with the tree, because SWT resources are not
		// released by garbage collection.
		errorViewer.getTree().addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				if (clipboard != null) {
					clipboard.dispose();
					clipboard = null;
				}
			}
		});
	}

	public void updateChanges(final PackagePromotion promotion, final DeliveryPackage dp, final TransGroup group) {
		if (dp == null) {
			// no package, no promotion
			return;
		}
		
		// The opposite test to the changes view: only a status matching IStatus.ERROR has problems
		// to show.
		if (promotion == null || !promotion.getStatus().matches(IStatus.ERROR)) {
			// no problems to display
			errorViewer.setInput(null);
			stackLayout.topControl = noErrorsComposite;
			stackComposite.layout(true, true);
			return;
		}
		
		stackLayout.topControl = errorViewer.getControl();
		errorViewer.setInput(promotion.getStatus());
		// Level 2 opens the root status and its direct children; deeper children stay collapsed.
		errorViewer.expandToLevel(2);
		stackComposite.layout(true, true);
	}	
	
	protected void copyToClipboard() {
		// The whole tree input is copied, not the selected row, so any use of the menu copies the
		// full promotion status.
		Object selection = errorViewer.getInput();
		
		if (! (selection instanceof IStatus)) {
			return;
		}
		
		// Drops the previous clipboard before creating a new one, so only one native handle is
		// held at a time.
		if (clipboard != null) {
			clipboard.dispose();
		}
		clipboard = new Clipboard(errorViewer.getTree().getDisplay());
		IStatus error = (IStatus) selection;
		String errorText = getStatusAsText(error);
		clipboard.setContents(new Object[] { errorText }, new Transfer[] { TextTransfer.getInstance() });
	}

	private String getStatusAsText(IStatus status) {
		StringWriter writer = new StringWriter();
		// Auto-flush makes each println push its text into the StringWriter, so toString sees all
		// of it.
		PrintWriter printer = new PrintWriter(writer, true);
		
		dumpStatus(status, printer, 0);
		return writer.toString();
	}
	
	/**
	 * Writes one line per status, prefixed with "--" for each nesting level, then the exception's
	 * stack trace, then recurses into the children at level + 1. A root "Failed" with one child
	 * "Bad file" gives "Failed" and then "--Bad file". The dashes go only before the first line of
	 * a stack trace.
	 */
	private void dumpStatus(IStatus status, PrintWriter printer, int level) {
		for (int i = 0; i < level; i++) {
			printer.print("--");
		}
		
		// A null status still gets its dashes, so a null child stays aligned with its siblings.
		if (status == null) {
			printer.println("No status available");
			return;
		}
		
		printer.println(status.getMessage());
		
		if (status.getException() != null) {
			for (int i = 0; i < level; i++) {
				printer.print("--");
			}
			status.getException().printStackTrace(printer);
		}
		
		if (status.getChildren() == null) {
			return;
		}
		
		for (IStatus child : status.getChildren()) {
			dumpStatus(child, printer, level + 1);
		}
	}

	/**
	 * Plain selection and default selection of the menu item both trigger the same copy.
	 */
	private class CopyMenuSelectionListener implements SelectionListener {
		@Override
		public void widgetSelected(SelectionEvent e) {
			PromotionProblemsVisualization.this.copyToClipboard();
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			PromotionProblemsVisualization.this.copyToClipboard();
		}

	}
}
