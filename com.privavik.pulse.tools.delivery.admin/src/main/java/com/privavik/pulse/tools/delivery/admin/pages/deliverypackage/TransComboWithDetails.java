/*
 * Composite that shows an optional image, a title, an optional subtitle, a read-only drop-down
 * list and an optional hyperlink. The constructor builds and lays out these parts from localized
 * keys; the other methods pass viewer setup, selection and listeners on to the inner ComboViewer,
 * and setEnabled and setBackgroundContributor carry state down to the child controls. Callers set
 * a content provider, label provider and input just as with a plain ComboViewer.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.TransCompatibility;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransHyperlink;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.base.PageToolkit;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class TransComboWithDetails extends TransComposite {
	private TransLabel image;
	private TransLabel title;
	private TransLabel subTitle;
	private TransHyperlink hyperlink;
	private ComboViewer comboViewer;
	
	public TransComboWithDetails(String baseAutomationID, IAdminDashboard dashboard, 
			Composite parent, ImageKey imageKey, TextKey titleKey, TextKey subTitleKey, TextKey linkKey) {
		super(baseAutomationID, dashboard.getBranding(), parent);
		
		// setup layout
		int columns = (linkKey == null) ? 2 : 3;
		// A link key adds a third column. With an image and a link, the image fills the first
		// column over three rows, the title and subtitle each span the other two columns, and the
		// combo and link share the third row.
		GridLayout gridLayout = new GridLayout(columns, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.verticalSpacing = 3;
		setLayout(gridLayout);
		
		PageToolkit toolkit = dashboard.getToolkit();
		
		if (imageKey != null) {
			image = toolkit.createLocalizedImageLabel(this, imageKey);
			// The vertical span of 3 lets the image sit beside the title, subtitle and combo rows.
			GridData gd_image = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 3);
			image.setLayoutData(gd_image);
		}
		
		title = toolkit.createLocalizedMessageLabel(this, titleKey);
		GridData gd_title = new GridData(SWT.FILL, SWT.FILL, true,
				false, 2, 1);
		gd_title.widthHint = 200;
		title.setLayoutData(gd_title);
		title.setFont(toolkit.createManagedFont(title, SWT.NONE, 1));
		
		if (subTitleKey != null) {
			subTitle = toolkit.createLocalizedMessageLabel(this, subTitleKey);
			GridData gd_subTitle = new GridData(SWT.FILL, SWT.FILL, true,
					false, 2, 1);
			gd_subTitle.widthHint = 200;
			subTitle.setLayoutData(gd_subTitle);
			// The fixed grey (80, 80, 80) sets the subtitle apart from the title.
			subTitle.setForeground(new Color(getDisplay(), 80,80,80));
		}
		
		// READ_ONLY lets the user pick only from the items the content provider supplies, with no
		// free text.
		comboViewer = new ComboViewer(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData gd_comboViewer = new GridData(SWT.LEFT, SWT.CENTER, false,
				false);
		gd_comboViewer.widthHint = 150;
		comboViewer.getCombo().setLayoutData(gd_comboViewer);
		TransCompatibility.setupControl(comboViewer.getCombo());
		
		if (linkKey != null) {
			// The link's automation ID is derived from the base ID, for example "pkg" gives
			// "pkg.link", and its text is looked up in the dashboard configuration by linkKey.
			hyperlink = new TransHyperlink(getBaseAutomationID() + ".link", dashboard.getBranding(), this);
			GridData gd_hyperlink = new GridData(SWT.FILL, SWT.CENTER, false, false);
			hyperlink.setLayoutData(gd_hyperlink);
			hyperlink.setText(dashboard.getConfiguration().get(linkKey));
		}
				
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled (enabled);
		// The combo is also set explicitly so that it reports and shows the same enabled state as
		// the composite.
		comboViewer.getCombo().setEnabled(enabled);
	}
	
	public ISelection getSelection() {
		return comboViewer.getSelection();
	}

	public void setSelection(ISelection selection) {
		comboViewer.setSelection(selection);
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		comboViewer.addSelectionChangedListener(listener);
	}

	public void setContentProvider(IStructuredContentProvider cp) {
		if (comboViewer == null) return;
		comboViewer.setContentProvider(cp);
	}

	public void setLabelProvider(ILabelProvider lp) {
		if (comboViewer == null) return;
		comboViewer.setLabelProvider(lp);
	}

	public void setSorter(ViewerSorter sorter) {
		if (comboViewer == null) return;
		comboViewer.setSorter(sorter);
	}

	public void setInput(Object input) {
		if (comboViewer == null) return;
		comboViewer.setInput(input);
	}

	
	public void addComboSelectionListener(ISelectionChangedListener listener) {
		if (comboViewer == null) return;
		comboViewer.addSelectionChangedListener(listener);
	}
	

	/**
	 * Requires that a link key was given to the constructor, since only then is the hyperlink
	 * created.
	 */
	public void addHyperlinkSelectionListener(SelectionListener listener) {
		hyperlink.addSelectionListener(listener);
	}

	@Override
	public void setBackgroundContributor(
			ITransBackgroundContributor contributor) {
		super.setBackgroundContributor(contributor);
		// Each optional part is updated only when it was created, matching the null keys passed to
		// the constructor.
		if (image != null) image.setBackgroundContributor(contributor);
		title.setBackgroundContributor(contributor);
		if (subTitle != null) subTitle.setBackgroundContributor(contributor);
		if (hyperlink != null) hyperlink.setBackgroundContributor(contributor);
	}
}
