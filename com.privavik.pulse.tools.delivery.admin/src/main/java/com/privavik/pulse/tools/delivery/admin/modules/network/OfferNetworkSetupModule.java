/*
 * Builds an error page for when update sites cannot be reached, offering a jump to network setup
 * and a jump to retry. createErrorPage looks up the configured redirects with those ids, turns
 * each into a page option, and adds them in a fixed order. The nested page's override of
 * handleParameterizationIfNeeded composes the message from the update-site errors context. It
 * checks, in turn, a custom error, then TCP, HTTP and other error lists, and reports only the
 * first one present. Going back jumps to the parent sequence.
 */
package com.privavik.pulse.tools.delivery.admin.modules.network;

import com.privavik.pulse.client.delivery.admin.HTTPException;
import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ModuleOn;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.ISimpleNetworkSettingsTestResultsContext;
import com.privavik.pulse.installer.model.ISequenceIdentifier;
import com.privavik.pulse.installer.model.MOnRedirect;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.result.AbstractErrorModule;
import com.privavik.pulse.installer.module.ui.result.GenericErrorPage;
import com.privavik.pulse.tools.delivery.admin.contexts.IUpdateSiteErrorsContext;

import java.text.MessageFormat;
import java.util.List;
import java.util.SortedSet;

import org.eclipse.core.runtime.IStatus;

/**
 * Both redirect ids are required here, and createErrorPage matches them by these exact strings.
 */
@ModuleOn(required = { "network-setup", "retry" })
@ContainerConsumer(IGUIContainer.class)
@ConfigurationConsumer({ OfferNetworkSetupKeys.class })
@ContextConsumer(value = { IUpdateSiteErrorsContext.class, ISimpleNetworkSettingsTestResultsContext.class })
@CloseWithoutCancel
public class OfferNetworkSetupModule extends AbstractErrorModule {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected GenericErrorPage createErrorPage() {
		GenericErrorPage errorPage = new OfferNetworkSetupPage(getContextProvider());
		GenericErrorPage.ErrorHandlingOption networkSetupHandling = null, retryHandling = null;
		// The double cast through the raw SortedSet lets the redirects be iterated as MOnRedirect;
		// if an id matched twice, the later match would replace the earlier option.
		for (MOnRedirect redirect : (SortedSet<MOnRedirect>) (SortedSet) getOnRedirects()) {
			if (redirect.getId().equals("network-setup")) {
				networkSetupHandling = new GenericErrorPage.ErrorHandlingOption(OfferNetworkSetupKeys.NETWORK_SETUP_IMAGE,
						OfferNetworkSetupKeys.NETWORK_SETUP_TITLE, OfferNetworkSetupKeys.NETWORK_SETUP_DESCRIPTION,
						createJumpResult("network-setup"));
			}
			if (redirect.getId().equals("retry")) {
				retryHandling = new GenericErrorPage.ErrorHandlingOption(OfferNetworkSetupKeys.RETRY_IMAGE,
						OfferNetworkSetupKeys.RETRY_TITLE, OfferNetworkSetupKeys.RETRY_DESCRIPTION,
						createJumpResult("retry"));
			}
		}
		// Options are added after the loop, so network setup is always added before retry whatever
		// the redirect order; a redirect that is absent simply leaves its option off.
		if (networkSetupHandling != null) {
			errorPage.addOption(networkSetupHandling);
		}
		if (retryHandling != null) {
			errorPage.addOption(retryHandling);
		}
		return errorPage;
	}

	private static final class OfferNetworkSetupPage extends GenericErrorPage {
		private OfferNetworkSetupPage(IScopedContextProvider contextProvider) {
			super(OfferNetworkSetupKeys.TITLE, OfferNetworkSetupKeys.HOSTS_UNREACHABLE_MESSAGE);
		}

		@Override
		protected String handleParameterizationIfNeeded(String reason) {
			IUpdateSiteErrorsContext updateSiteErrorsContext = getContextProvider()
					.getContext(IUpdateSiteErrorsContext.class);
			IStatus customError = updateSiteErrorsContext.getCustomError();
			if (customError != null) {
				return customError.getMessage();
			}

			// The joined TCP messages fill the {0} slot in "connect to {0}", so each message is
			// read as a target name.
			List<IStatus> tcpErrors = updateSiteErrorsContext.getTCPErrors();
			if (!tcpErrors.isEmpty()) {
				String message = "A network issue has been detected while attempting to connect to {0}.\n\n"
						+ "Please double check your URLs and optionally setup a proxy via the Setup Network option.";

				// Builds an English list: one error gives "a", two give "a and b", and three give
				// "a, b, and c", with a comma before the final "and".
				StringBuilder result = new StringBuilder();
				if (tcpErrors.size() == 1) {
					result.append(tcpErrors.get(0).getMessage());
				} else {
					if (tcpErrors.size() == 2) {
						result.append(tcpErrors.get(0).getMessage());
						result.append(" and ");
						result.append(tcpErrors.get(1).getMessage());
					} else {
						for (int i = 0; i < tcpErrors.size(); i++) {
							if (i > 0) {
								result.append(", ");
							}
							if (i + 1 == tcpErrors.size()) {
								result.append("and ");
							}
							result.append(tcpErrors.get(i).getMessage());
						}
					}
				}
				// MessageFormat parses only the template, so quotes or braces inside the joined
				// messages are inserted unchanged.
				return MessageFormat.format(message, result.toString());
			}

			List<IStatus> httpErrors = updateSiteErrorsContext.getHttpErrors();
			if (!httpErrors.isEmpty()) {
				StringBuilder result = new StringBuilder();
				for (IStatus error : httpErrors) {
					result.append("An HTTP error occurred while attempting to contact " + error.getMessage() + ".\n");
					// Precondition: every HTTP error status carries an HTTPException, whose code
					// and message form the response line.
					HTTPException ex = (HTTPException) error.getException();
					result.append("Response code: " + ex.getErrorCode() + " " + ex.getMessage() + "\n");
				}
				result.append("\nPlease double check your URLs and optionally setup a proxy via the Setup Network option.");
				return result.toString();
			}

			List<IStatus> otherErrors = updateSiteErrorsContext.getOtherErrors();
			if (!otherErrors.isEmpty()) {
				// Example line: "Error: timed out (SocketTimeoutException)"; the class name is
				// added only when the status holds an exception.
				StringBuffer errorsBuffer = new StringBuffer();
				errorsBuffer.append("An unexpected error occurred while attempting to access update site.\n");

				for (IStatus status : otherErrors) {
					errorsBuffer.append("\nError: " + status.getMessage());
					if (status.getException() != null) {
						errorsBuffer.append(" (" + status.getException().getClass().getSimpleName() + ")");
					}
				}
				return errorsBuffer.toString();
			}

			// Reached when there is no custom error and all three error lists are empty.
			return "An unknown error occurred.  Please check the log file for further information.";
		}

		/**
		 * Back is always enabled, and goBackward answers with a jump to the parent sequence tagged
		 * "no-new-data".
		 */
		@Override
		public boolean canGoBack() {
			return true;
		}

		@Override
		public SequenceResult goBackward() {
			return SequenceResult.createJump(ISequenceIdentifier.RETURN_TO_PARENT, "no-new-data");
		}
	}
}
