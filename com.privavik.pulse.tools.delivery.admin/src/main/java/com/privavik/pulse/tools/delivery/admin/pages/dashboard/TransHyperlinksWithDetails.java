/*
 * Builds a two-column composite: an image on the left spanning two rows, and on the right a bold
 * title above a row of labels and hyperlinks made from the current actions. Each setter for the
 * surrounds, the no-actions text or the actions stores its value, mapping null to the field's
 * default. It then rebuilds the whole link row, so the setters may be called in any order and the
 * last values win.
 */
package com.privavik.pulse.tools.delivery.admin.pages.dashboard;

import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransHyperlink;
import com.privavik.pulse.client.trans.ui.TransLabel;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A jumpstart step: an image, a bold title and below it a sentence of links, one per action,
 * e.g. "Test <package A> and <package B>". Without actions the no-actions text is shown instead.
 */
public class TransHyperlinksWithDetails extends TransComposite {

	private final TransLabel imageLabel;
	private final TransLabel titleLabel;
	private final TransComposite linksComposite;
	/**
	 * These defaults equal what the setters store for null, so updateLinks never sees a null
	 * prefix, joiner, text or array.
	 */
	private String prefix = "";
	private String joiner = " ";
	private String noActionsText = "";
	private ITransAction[] actions = new ITransAction[0];

	public TransHyperlinksWithDetails(String transName, ITransBrandingProvider branding, Composite parent, int style) {
		super(transName, branding, parent, style);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		setLayout(layout);
		imageLabel = new TransLabel(branding, this);
		// The children fill cells in creation order. The image takes column one of both rows
		// through its vertical span of 2, so the title and then the links composite fall into
		// column two, one row each.
		imageLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 2));
		imageLabel.setBackgroundContributor(this);
		titleLabel = new TransLabel(branding, this);
		titleLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
		titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		titleLabel.setBackgroundContributor(this);
		linksComposite = new TransComposite(transName + ".links", branding, this);
		// Zero margins and zero spacing make the labels and links touch, so any gap between words
		// has to come from the texts themselves.
		RowLayout rowLayout = new RowLayout(SWT.HORIZONTAL);
		rowLayout.marginLeft = 0;
		rowLayout.marginTop = 0;
		rowLayout.spacing = 0;
		linksComposite.setLayout(rowLayout);
		linksComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		linksComposite.setBackgroundContributor(this);
	}

	public void setImage(Image image) {
		imageLabel.setImage(image);
	}

	public void setTitle(String title) {
		titleLabel.setText(title);
	}

	/**
	 * The text before the links and the text between two links.
	 */
	public void setActionSurrounds(String prefix, String joiner) {
		this.prefix = prefix == null ? "" : prefix;
		this.joiner = joiner == null ? " " : joiner;
		updateLinks();
	}

	public void setNoActionsText(String noActionsText) {
		this.noActionsText = noActionsText == null ? "" : noActionsText;
		updateLinks();
	}

	public void setActions(ITransAction[] actions) {
		this.actions = actions == null ? new ITransAction[0] : actions;
		updateLinks();
	}

	/**
	 * Disposes every child of the links composite and creates the row anew. With prefix "Test",
	 * joiner " and " and actions A and B, the row becomes the label "Test ", link A, the label "
	 * and ", then link B. Only the prefix gets a space added; the joiner is used as given. An
	 * empty prefix still yields a label holding one space.
	 */
	private void updateLinks() {
		for (Control child : linksComposite.getChildren()) {
			child.dispose();
		}
		if (actions.length == 0) {
			addText(noActionsText);
		} else {
			addText(prefix + " ");
			for (int i = 0; i < actions.length; i++) {
				if (i > 0) {
					addText(joiner);
				}
				final ITransAction action = actions[i];
				// Links are named by position (link.0, link.1 and so on). Their text and enabled
				// state are read from the action only now, so a later change in an action shows
				// only after the next setter call.
				TransHyperlink link = new TransHyperlink("link." + i, branding, linksComposite);
				link.setText(action.getText());
				link.setEnabled(action.isEnabled());
				link.setBackgroundContributor(linksComposite);
				link.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// The final local gives each listener its own action, so link i runs
						// actions[i] with the event's x and y.
						action.run(e.x, e.y);
					}
				});
			}
		}
		// The new children are created after the composite was laid out. layout(true, true)
		// recomputes the sizes of this composite and of all its descendants, so the new children
		// get bounds.
		layout(true, true);
	}

	private void addText(String text) {
		TransLabel label = new TransLabel(branding, linksComposite);
		label.setText(text);
		label.setBackgroundContributor(linksComposite);
	}
}
