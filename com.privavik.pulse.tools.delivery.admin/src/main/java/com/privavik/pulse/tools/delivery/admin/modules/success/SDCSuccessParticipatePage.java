/*
 * Collects a participant's name, email and phone in a two-column form and passes them on through
 * the participate context. createBodyContents builds labelled single-line fields with error
 * decorations and listeners. isComplete runs validate, which marks each empty field with an error
 * text taken from configuration. Each keystroke asks the container to refresh its buttons, and
 * pressing Return in the phone field posts an attempt to advance. goForward trims the three values
 * into an SDCSuccessParticipate and stores it in the context.
 */
package com.privavik.pulse.tools.delivery.admin.modules.success;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.common.delivery.model.metrics.success.SDCSuccessParticipate;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.IContentPage;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.tools.delivery.admin.contexts.ISDCSuccessParticipateContext;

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
import org.eclipse.swt.widgets.Text;

public class SDCSuccessParticipatePage extends TitledContentPage {

	private Text name;
	private Text email;
	private Text phone;

	/**
	 * Created in createBodyContents; setErrorDecorator returns quietly while a decorator is still
	 * null.
	 */
	protected ControlDecoration nameDecorator;
	protected ControlDecoration emailDecorator;
	protected ControlDecoration phoneDecorator;

	public SDCSuccessParticipatePage() {
		super(SDCSuccessKeys.SDC_SUCCESS_PARTICIPATE_TITLE);
	}

	@Override
	public boolean canGoBack() {
		return true;
	}

	/**
	 * Completion is the result of validation, so each call also refreshes the error decorations as
	 * a side effect.
	 */
	@Override
	public boolean isComplete() {
		return validate();
	}

	public SequenceResult goForward() {

		SDCSuccessParticipate participate = new SDCSuccessParticipate();

		// Values are trimmed the same way validateField tests them for emptiness.
		participate.setName(name.getText().trim());
		participate.setEmail(email.getText().trim());
		participate.setPhone(phone.getText().trim());

		getContextProvider().getContext(ISDCSuccessParticipateContext.class)
				.setSDCSuccessParticipate(participate);

		return SequenceResult.createNext();

	}

	@Override
	public SequenceResult goBackward() {
		return SequenceResult.createBack();
	}

	@Override
	protected void createBodyContents(Composite parent) {
		ITransBrandingProvider branding = getContextProvider().getContext(
				IShellBrandingContext.class);

		Composite container = new TransComposite(
				"success_participate_body", branding, parent); //$NON-NLS-1$

		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		container.setLayout(layout);

		container.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));

		TransLabel caption = getToolkit().createLocalizedMessageLabel(
				container, SDCSuccessKeys.SDC_SUCCESS_PARTICIPATE_MESSAGE);
		// The caption spans both columns, so each label and field pair starts on the following
		// row.
		GridData data = new GridData(SWT.FILL, SWT.NONE, true, false,
				2, 1);
		caption.setLayoutData(data);
		getToolkit().adjustForFullWidth(caption);

		TransLabel nameLabel = getToolkit().createLocalizedMessageLabel(container,
				SDCSuccessKeys.SDC_SUCCESS_PARTICIPATE_NAME_LABEL);
		nameLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		name = new Text(container, SWT.SINGLE | SWT.BORDER);
		data = new GridData(GridData.FILL, SWT.CENTER, true, false);
		// Each field is indented 6 pixels from its label.
		data.horizontalIndent = 6;
		name.setLayoutData(data);
		getToolkit().adaptFont(name);

		TransLabel emailLabel = getToolkit().createLocalizedMessageLabel(container,
				SDCSuccessKeys.SDC_SUCCESS_PARTICIPATE_EMAIL_LABEL);
		emailLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		email = new Text(container, SWT.SINGLE | SWT.BORDER);
		data = new GridData(GridData.FILL, SWT.CENTER, true, false);
		data.horizontalIndent = 6;
		email.setLayoutData(data);
		getToolkit().adaptFont(email);

		TransLabel phoneLabel = getToolkit().createLocalizedMessageLabel(container,
				SDCSuccessKeys.SDC_SUCCESS_PARTICIPATE_PHONE_LABEL);
		phoneLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		phone = new Text(container, SWT.SINGLE | SWT.BORDER);
		data = new GridData(GridData.FILL, SWT.CENTER, true, false);
		data.horizontalIndent = 6;
		phone.setLayoutData(data);
		getToolkit().adaptFont(phone);

		nameDecorator = new ControlDecoration(name, SWT.TOP | SWT.LEFT);
		emailDecorator = new ControlDecoration(email, SWT.TOP | SWT.LEFT);
		phoneDecorator = new ControlDecoration(phone, SWT.TOP | SWT.LEFT);

		// Only the last field reacts to Return; the container and this page are handed on to
		// GoForwardRunnable.
		phone.addTraverseListener(new GoForwardTraverseListener(getContainer(),
				this));

		// One listener instance is shared by all three fields because it needs only the container.
		UpdateButtonsModifyListener modifyListener = new UpdateButtonsModifyListener(
				getContainer());
		name.addModifyListener(modifyListener);
		email.addModifyListener(modifyListener);
		phone.addModifyListener(modifyListener);

	}

	private boolean validate() {

		// &= does not short-circuit, so all three validators run and every field's decoration is
		// refreshed even after an earlier failure. For example, an empty name and email with a
		// phone filled in give false, false, true, and two fields are marked.
		boolean isComplete = true;
		isComplete &= validateName();
		isComplete &= validateEmail();
		isComplete &= validatePhone();

		return isComplete;
	}

	private boolean validatePhone() {

		return validateField(phone,
				SDCSuccessKeys.SDC_SUCCESS_PARTICIPATE_PHONE_ERROR,
				phoneDecorator);

	}

	private boolean validateEmail() {

		return validateField(email,
				SDCSuccessKeys.SDC_SUCCESS_PARTICIPATE_EMAIL_ERROR,
				emailDecorator);

	}

	private boolean validateName() {
		return validateField(name,
				SDCSuccessKeys.SDC_SUCCESS_PARTICIPATE_NAME_ERROR,
				nameDecorator);
	}

	/**
	 * A field whose trimmed text is empty gets the configured error for errorMessage; input "  "
	 * trims to length 0 and is flagged. The decorator is updated either way, and the result is
	 * true exactly when no message was set.
	 */
	private boolean validateField(Text field, TextKey errorMessage,
			ControlDecoration fieldDecorator) {

		String message = null;

		if (field.getText().trim().length() == 0) {

			message = getContextProvider().getContext(
					IConfigurationContext.class).get(errorMessage);
		}

		setErrorDecorator(fieldDecorator, message);

		if (message == null) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Shows the standard JFace error image with the message as hover text, or hides the decoration
	 * when message is null.
	 */
	private void setErrorDecorator(ControlDecoration decorator, String message) {

		if (decorator == null) {
			return;
		}

		if (message != null) {
			decorator.setDescriptionText(message);
			decorator.setImage(FieldDecorationRegistry.getDefault()
					.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR)
					.getImage());
			decorator.show();
		} else {
			decorator.hide();
		}

	}

	/**
	 * isComplete is checked again at run time, so Return on an incomplete form only refreshes the
	 * decorations and does not advance.
	 */
	private static class GoForwardRunnable implements Runnable {

		private IContentPage page;
		private IGUIContainer container;

		public GoForwardRunnable(IGUIContainer container, IContentPage page) {
			this.container = container;
			this.page = page;
		}

		public void run() {
			if (page.isComplete()) {
				container.goForward();
			}
		}

	}

	private static class GoForwardTraverseListener implements TraverseListener {

		private IGUIContainer container;
		private IContentPage page;

		public GoForwardTraverseListener(IGUIContainer container,
				IContentPage page) {
			this.container = container;
			this.page = page;
		}

		@Override
		public void keyTraversed(TraverseEvent e) {

			// Only Return triggers advancing. asyncExec defers it until the current key event has
			// been handled, so the page does not change inside the traverse callback.
			if (e.detail == SWT.TRAVERSE_RETURN) {
				e.widget.getDisplay().asyncExec(
						new GoForwardRunnable(container, page));
			}

		}
	}

	private static class UpdateButtonsModifyListener implements ModifyListener {

		private IGUIContainer container;

		public UpdateButtonsModifyListener(IGUIContainer container) {
			this.container = container;
		}

		/**
		 * Called for every text change in any of the three fields.
		 */
		public void modifyText(ModifyEvent e) {
			container.updateButtons();
		}

	};

}
