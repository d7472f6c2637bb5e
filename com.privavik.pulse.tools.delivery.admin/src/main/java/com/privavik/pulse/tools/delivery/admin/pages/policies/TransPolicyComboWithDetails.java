/*
 * Builds a policy row for the admin pages: an icon in the left column beside an inner two-column
 * composite that stacks a title, a grey description and a read-only combo, with an optional label
 * to the left of the combo. The combo is a JFace ComboViewer, and the public methods pass
 * providers, input, listeners and selection straight through to it, so a content provider has to
 * be set before setInput. Visibility and enablement from the parent's access control are applied
 * to the combo alone.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.trans.ui.ITransAccessControl;
import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.TransCompatibility;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.base.PageToolkit;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class TransPolicyComboWithDetails extends TransComposite {

	private TransLabel title;
	private ControlDecoration titleDecoration;

	private ComboViewer comboViewer;
	private TransLabel comboLabel;
	private TransLabel descriptionLabel;
	private TransLabel imageLabel;
	private TransComposite contents;

	public TransPolicyComboWithDetails(String name, IAdminDashboard parent,
			Composite parentComposite, ImageKey imageId,
			TextKey titleId, TextKey descriptionId, TextKey comboLabelId) {
		// Resolves the three texts from the dashboard configuration and hands them to the string
		// constructor.
		this(name, parent, parentComposite, imageId,
				parent.getConfiguration().get(titleId), 
				parent.getConfiguration().get(descriptionId), 
				parent.getConfiguration().get(comboLabelId));
	}

	public TransPolicyComboWithDetails(String name, IAdminDashboard parent,
			Composite parentComposite, ImageKey imageId,
			String titleId, String descriptionId, String comboLabelId) {
		this(name, parent, parentComposite, imageId, titleId, descriptionId, comboLabelId, null);
	}

	public TransPolicyComboWithDetails(String name, IAdminDashboard parent,
			Composite parentComposite, ImageKey imageId,
			String titleId, String descriptionId, String comboLabelId, String infoText) {
		super(name, parent.getBranding(), parentComposite, SWT.DOUBLE_BUFFERED);

		// Three columns: the icon takes the first, and the inner composite spans the other two.
		GridLayout gl = GridLayoutUtil.toNoMarginLayout(new GridLayout(3,
				false));
		gl.horizontalSpacing = 4;
		// Rows sit 2 pixels apart on macOS and 4 elsewhere; the description and combo indents
		// below also differ by platform.
		gl.verticalSpacing = "macosx".equals(Platform.getOS()) ? 2 : 4; //$NON-NLS-1$
		setLayout(gl);

		PageToolkit toolkit = parent.getToolkit();

		imageLabel = new TransLabel(branding, this);
		// Spanning three rows and grabbing extra height keeps the icon top-centred next to the
		// whole text block.
		imageLabel.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, true, 1, 3));
		imageLabel.setImage(parent.getImages().get(imageId));

		contents = new TransComposite("internalcomposite", branding, this);
		gl = GridLayoutUtil.toNoMarginLayout(new GridLayout(2, false));
		contents.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		contents.setLayoutData(gd);
		
		title = toolkit.createDirectLabel(contents, titleId);
		gd = new GridData(SWT.LEFT, SWT.FILL, true, false, 2, 1);
		title.setLayoutData(gd);
		title.setFont(toolkit.createManagedFont(title, SWT.NONE, 1));

		titleDecoration = new ControlDecoration(title, SWT.TOP | SWT.RIGHT);
		titleDecoration.hide();


		descriptionLabel = new TransLabel(branding, contents);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		if ("macosx".equals(Platform.getOS())) { //$NON-NLS-1$
			gd.verticalIndent = 2;
		}
		descriptionLabel.setLayoutData(gd);
		descriptionLabel.setText(descriptionId);
		descriptionLabel.setForeground(new Color(getDisplay(), 80, 80, 80));
		// Without a combo label text no label is created, comboLabel stays null, and the combo
		// takes both inner columns through the span set below.
		if (comboLabelId != null) {
			comboLabel = new TransLabel(parent.getBranding(), contents);
			gd = new GridData(SWT.LEFT, SWT.CENTER,
					false, false);
			comboLabel.setLayoutData(gd);
			comboLabel.setText(comboLabelId);
		}

		// Read-only drop-down: the user can only pick one of the entries the providers produce.
		comboViewer = new ComboViewer(contents, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalIndent = "macosx".equals(Platform.getOS()) ? 0 : 2; //$NON-NLS-1$
		if(comboLabelId==null) {
			gd.horizontalSpan = 2;
		}
		TransCompatibility.setupControl(comboViewer.getCombo());
		comboViewer.getCombo().setLayoutData(gd);

		applyAccessControl(parentComposite);
	}

	public void setInput(Object[] input) {
		comboViewer.setInput(input);
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		comboViewer.addSelectionChangedListener(listener);
	}

	/**
	 * Selects by zero-based position directly on the SWT combo, bypassing the viewer's element
	 * mapping; SWT ignores an index that is out of range.
	 */
	public void setSelected(int index) {
		comboViewer.getCombo().select(index);
	}

	/**
	 * Selects through the viewer by element, so the selection must hold elements the content
	 * provider supplied.
	 */
	public void setSelected(ISelection selection) {
		comboViewer.setSelection(selection);
	}

	public ISelection getSelection() {
		return comboViewer.getSelection();
	}

	/**
	 * Must be set before setInput, since a JFace viewer needs its content provider when input
	 * arrives.
	 */
	public void setContentProvider(IContentProvider contentProvider) {
		comboViewer.setContentProvider(contentProvider);
	}

	public void setLabelProvider(ILabelProvider labelProvider) {
		comboViewer.setLabelProvider(labelProvider);
	}

	public ComboViewer getComboViewer() {
		return comboViewer;
	}
	
	/**
	 * Passes the contributor to this composite and to each child widget, but only when the
	 * contributor and all five child fields are non-null; otherwise nothing changes.
	 */
	@Override
	public void setBackgroundContributor(
			ITransBackgroundContributor borderContributor) {
		//probably we should not check against null here, but the components should be initialized properly
		if(borderContributor != null && contents!=null && comboLabel!=null && title!=null && descriptionLabel!=null && imageLabel!=null) {
			super.setBackgroundContributor(borderContributor);
			contents.setBackgroundContributor(borderContributor);
			comboLabel.setBackgroundContributor(borderContributor);
			title.setBackgroundContributor(borderContributor);
			descriptionLabel.setBackgroundContributor(borderContributor);
			imageLabel.setBackgroundContributor(borderContributor);
		}
	}

	/**
	 * Applies the parent's decisions for ctrls to the combo's control alone; without a parent
	 * control, or while comboViewer is still null before the constructor creates it, nothing
	 * happens.
	 */
	protected void applyAccessControl(ITransAccessControl parentControl, Control ctrls) {
		if(parentControl != null && comboViewer != null) {
			comboViewer.getControl().setVisible(parentControl.isVisible(ctrls));
			comboViewer.getControl().setEnabled(parentControl.isEnabled(ctrls));
		}
	}
	
}
