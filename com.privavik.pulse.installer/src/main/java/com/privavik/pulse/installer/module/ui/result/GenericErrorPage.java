/*
 * Builds an error page from a title and message key, the failure description held in
 * IUnexpectedErrorContext, the install log location, and the options added to it. addOption
 * appends an option and, for the first one, also makes it the default choice. Each option's radio
 * updates chosen, and goForward returns the chosen option's stored SequenceResult. Subclasses can
 * rewrite the reason through handleParameterizationIfNeeded.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransRadio;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.InstallerContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

/**
 * Tells what went wrong (the description in IUnexpectedErrorContext) and offers the ways on
 * that were added as options; Next takes the chosen one, or goes on without one.
 */
public class GenericErrorPage extends TitledContentPage {

	/**
	 * A way on from the error: its texts and where it leads.
	 */
	public static class ErrorHandlingOption {

		private final ImageKey image;
		private final TextKey title;
		private final TextKey description;
		/**
		 * The result goForward returns unchanged when this option is chosen.
		 */
		private final SequenceResult result;

		public ErrorHandlingOption(ImageKey image, TextKey title, TextKey description, SequenceResult result) {
			this.image = image;
			this.title = title;
			this.description = description;
			this.result = result;
		}
	}

	private final TextKey message;
	private final List<ErrorHandlingOption> options = new ArrayList<ErrorHandlingOption>();
	private ErrorHandlingOption chosen;

	public GenericErrorPage(TextKey title, TextKey message) {
		super(title);
		this.message = message;
	}

	public void addOption(ErrorHandlingOption option) {
		options.add(option);
		// The first option added is preselected, so Next leads somewhere even if the user never
		// clicks a radio.
		if (chosen == null) {
			chosen = option;
		}
	}

	/**
	 * The reason shown to the user; subclasses may put details of the failure into it.
	 */
	protected String handleParameterizationIfNeeded(String reason) {
		return reason;
	}

	@Override
	protected void createBodyContents(Composite body) {
		TransLabel messageLabel = getToolkit().createLocalizedMessageLabel(body, message);
		if (messageLabel != null) {
			getToolkit().adjustForFullWidth(messageLabel);
		}
		IConfigurationContext config = InstallerContextProvider.frameworkContext(getContextProvider(), IConfigurationContext.class);
		String reason = handleParameterizationIfNeeded(
				InstallerContextProvider.frameworkContext(getContextProvider(), IUnexpectedErrorContext.class).getSimpleErrorDescription());
		// With no description in the context the reason line is left out; with no REASON text only
		// the bare description is shown.
		if (reason != null) {
			String label = config.get(GenericErrorKeys.REASON);
			getToolkit().adjustForFullWidth(getToolkit().createDirectLabel(body, label == null ? reason : label + " " + reason));
		}
		try {
			String log = config.get(GenericErrorKeys.LOG);
			// getLocationAndFlush is asked for the log file; when it throws IOException the log
			// line is skipped.
			String location = InstallLog.getLocationAndFlush().getAbsolutePath();
			getToolkit().adjustForFullWidth(getToolkit().createDirectLabel(body, log == null ? location : log + " " + location));
		} catch (IOException e) {
			// no log file to point to
		}
		for (final ErrorHandlingOption option : options) {
			getToolkit().createLocalizedImageLabel(body, option.image);
			final TransRadio radio = getToolkit().createDirectRadio(option.title.getName(), body, config.get(option.title));
			radio.setSelection(option == chosen);
			radio.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Deselected radios also fire; only the newly selected one changes chosen.
					if (radio.getSelection()) {
						chosen = option;
					}
				}
			});
			TransLabel descriptionLabel = getToolkit().createLocalizedMessageLabel(body, option.description);
			if (descriptionLabel != null) {
				getToolkit().adjustForFullWidth(descriptionLabel);
			}
		}
	}

	@Override
	public SequenceResult goForward() {
		// With no options added, Next just goes on; otherwise the same SequenceResult object given
		// to the chosen option is returned.
		return chosen == null ? SequenceResult.createNext() : chosen.result;
	}
}
