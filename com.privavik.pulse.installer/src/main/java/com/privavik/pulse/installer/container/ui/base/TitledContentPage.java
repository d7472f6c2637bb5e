package com.privavik.pulse.installer.container.ui.base;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.module.OnIdentifier;
import com.privavik.pulse.installer.module.SequenceResult;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A page with a title line (configuration text) above its body.
 */
public abstract class TitledContentPage extends BaseContentPage {

	private final TextKey title;

	public TitledContentPage(TextKey title) {
		this.title = title;
	}

	protected abstract void createBodyContents(Composite body);

	public Control createContents(Composite parent) {
		TransComposite page = new TransComposite("page", getToolkit().getBranding(), parent, SWT.NONE);
		page.setLayout(new GridLayout(1, false));
		TransLabel titleLabel = getToolkit().createLocalizedMessageLabel(page, title);
		if (titleLabel != null) {
			getToolkit().makeBold(titleLabel);
			getToolkit().growFont(titleLabel, 2);
			titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		}
		TransComposite body = new TransComposite("body", getToolkit().getBranding(), page, SWT.NONE);
		body.setLayout(new GridLayout(1, false));
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		createBodyContents(body);
		return page;
	}

	/**
	 * Shows the message as an error on the decoration, or hides it for null; true when valid.
	 */
	protected boolean updateDecoratorWithError(ControlDecoration decoration, String message) {
		if (message == null) {
			decoration.hide();
			return true;
		}
		showErrorDecorator(decoration, message);
		return false;
	}

	protected void showErrorDecorator(ControlDecoration decoration, String message) {
		decoration.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage());
		decoration.setDescriptionText(message);
		decoration.show();
	}

	/**
	 * A jump to the step the definition redirects the on-id of this page's module to.
	 */
	protected SequenceResult createJumpResult(String onIdentifier) {
		return SequenceResult.createJump(new OnIdentifier(onIdentifier));
	}

	/**
	 * A change in a field of the page updates the container's buttons.
	 */
	public static class ChooseModifyListener implements ModifyListener {

		private final TitledContentPage page;

		public ChooseModifyListener(TitledContentPage page) {
			this.page = page;
		}

		public void modifyText(ModifyEvent e) {
			page.getContainer().updateButtons();
		}
	}

	/**
	 * Return in a field of the page goes forward when the page is complete.
	 */
	public static class ChooseTraverseListener implements TraverseListener {

		private final TitledContentPage page;

		public ChooseTraverseListener(TitledContentPage page) {
			this.page = page;
		}

		public void keyTraversed(TraverseEvent e) {
			if (e.detail == SWT.TRAVERSE_RETURN) {
				e.widget.getDisplay().asyncExec(new Runnable() {
					public void run() {
						if (page.isComplete()) {
							page.getContainer().goForward();
						}
					}
				});
			}
		}
	}
}
