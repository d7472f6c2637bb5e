/*
 * Fetches the software-pack installer list, unmarshals it and hands it to GetPacksController,
 * which then downloads the pack images. The download URL comes from configuration or from a saved
 * http/https override, with HOST and PORT filled in from the control server URI. A loop steps
 * through connection setups (direct, last good proxy, admin console proxy, prompted proxy, error
 * recovery) until a fetch succeeds or the user backs out. Each setup is copied into the active
 * settings, and the settings are reset after each attempt. UI branches handle proxy entry,
 * download errors and credential prompts, and the authentication callback is registered only while
 * a fetch runs.
 */
package com.privavik.pulse.tools.delivery.admin.processors;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.packs.install.SoftwarePackInstallers;
import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse.installer.annotation.BranchID;
import com.privavik.pulse.installer.annotation.Branches;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.branch.IBranch;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IRequestedAuthenticationContext;
import com.privavik.pulse.installer.context.base.ISimpleNetworkSettingsContext;
import com.privavik.pulse.installer.context.base.ISimpleNetworkSettingsTestResultsContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.model.ISequenceIdentifier;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.processor.online.authentication.IAuthCallbackContext;
import com.privavik.pulse.installer.processor.online.load.IAuthenticationRequestCallback;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.contexts.IGetPacksContext;
import com.privavik.pulse.tools.delivery.admin.contexts.IOriginalNetworkSettingsContext;
import com.privavik.pulse.tools.delivery.admin.contexts.IUpdateSiteErrorsContext;
import com.privavik.pulse.tools.delivery.admin.modules.getpacks.GetPacksController;
import com.privavik.pulse.tools.delivery.admin.modules.getpacks.GetPacksKeys;
import com.privavik.pulse2.common.http.CommunicationsServices;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.core.UIServices;
import org.eclipse.swt.widgets.Display;

/**
 * The annotations declare the contexts this processor publishes or reads, the configuration key
 * sets it uses, and the three branches it may open; each branch class is an inner class below.
 */
@ContextProvider ( { IGetPacksContext.class, IUpdateSiteErrorsContext.class,
		ISimpleNetworkSettingsTestResultsContext.class,
		ISimpleNetworkSettingsContext.class,
		IOriginalNetworkSettingsContext.class,
		IAuthCallbackContext.class,
		IRequestedAuthenticationContext.class } )
@ContextConsumer ( { IConfigurationContext.class } )
@ConfigurationConsumer ( { GetPacksKeys.class, LoadUpdateSitesKeys.class,
		AdminConsoleKeys.class } )
@Branches ( required = { LoadPackInstallersProcessor.DownloadErrorBranch.class,
		LoadPackInstallersProcessor.NetworkSetupBranch.class,
		LoadPackInstallersProcessor.AuthenticationRequestedBranch.class } )
public class LoadPackInstallersProcessor extends
		ProcessorWithFatalErrorHandling implements IAuthenticationRequestCallback {

	@Override
	public int getTotalWork() {
		// Matches the 100 units that runWithErrorHandling converts the monitor to.
		return 100;
	}

	// Connection setups in the order the fetch loop tries them; RECOVER_PROXY_ERROR is the
	// terminal state that repeats once the others are spent.
	enum TryConnection {
		DIRECT, LAST_KNOWN_GOOD_PROXY, ADMIN_CONSOLE_PROXY, PROMPT_PROXY, RECOVER_PROXY_ERROR;

		/**
		 * With last null the result is DIRECT. DIRECT then gives LAST_KNOWN_GOOD_PROXY, which
		 * gives ADMIN_CONSOLE_PROXY, which gives PROMPT_PROXY. From PROMPT_PROXY or
		 * RECOVER_PROXY_ERROR the result is always RECOVER_PROXY_ERROR. The failure status is
		 * consulted only after ADMIN_CONSOLE_PROXY.
		 */
		public static TryConnection getConnectionToTry(TryConnection last,
				IStatus result) {
			if (last == null) {
				return DIRECT;
			} else {
				switch (last) {
				case DIRECT:
					return LAST_KNOWN_GOOD_PROXY;
				case LAST_KNOWN_GOOD_PROXY:
					return ADMIN_CONSOLE_PROXY;
				case ADMIN_CONSOLE_PROXY:
					// A failure status matching isNoRepostoryFound skips the proxy prompt and goes
					// straight to recovery.
					if (isNoRepostoryFound(result))
						return RECOVER_PROXY_ERROR;
					return PROMPT_PROXY;
				default:
					// we don't get any more now - if PROMPT_PROXY fails, we
					// fall into the error recovery
					return RECOVER_PROXY_ERROR;
				}
			}
		}

		/**
		 * Returns true only for a multi-status whose first child has code 1000; a null, plain or
		 * childless status gives false.
		 */
		private static boolean isNoRepostoryFound(IStatus result) {
			if (result == null)
				return false;

			if (result.isMultiStatus()) {
				IStatus[] children = result.getChildren();
				if (children != null && children.length > 0) {
					return 1000 == children[0].getCode();
				}
			}

			return false;
		}
	}

	@Override
	public SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		// The dashboard held by this context supplies the control server host and receives the
		// network settings that worked.
		IGetPacksContext getPackAdminConsoleContext = getContextProvider()
				.getContext(IGetPacksContext.class);
		SubMonitor progress = SubMonitor.convert(monitor, 100);

		// get the defaultSource from the properties
		String defaultSource = getContextProvider()
				.getContext(IConfigurationContext.class).get(
						GetPacksKeys.XML_URL);

		// check the defaultSource against our saved setting
		String overrideUrl = AdminConsoleRoot.getRoot().getServerRuntime()
				.getGetPacksUrl();
		// An override replaces the configured source only if it parses as a URL with scheme http
		// or https. A malformed URL or any other scheme is logged as a warning and aborts the run
		// with an exception.
		if (overrideUrl != null) {
			// only http and https urls are accepted
			try {

				URI uri = new URL(overrideUrl).toURI();

				if (uri.getScheme().equals("http")
						|| uri.getScheme().equals("https")) {
					defaultSource = overrideUrl;
				} else {
					throw new Exception("Invalid schema");
				}
			} catch (Exception ex) {
				DeliveryLog
						.io()
						.log(Level.WARNING,
								new StringBuilder("The Get Packs url \"")
										.append(overrideUrl)
										.append(
												"\" is not valid. Get Packs cannot continue")
										.toString());

				throw new Exception(new StringBuilder("The Get Packs url \"")
						.append(overrideUrl)
						.append(
								"\" is not valid. Get Packs cannot continue")
						.toString());
			}
		}

		// Used below to replace the HOST and PORT placeholders in the source URL.
		String host = getPackAdminConsoleContext.getDashboard()
				.getConfiguration().get(AdminConsoleKeys.CONTROL_SERVER_URI);

		SoftwarePackInstallers installers = null;
		// Saved before any phase changes the settings, so resetConnectionSettings has a baseline
		// to restore.
		NetworkSettingsServices.getInstance().saveOriginalNetworkSettings(
				getContextProvider());
		boolean workingConnection = false;
		boolean proxySettingsLoaded = false;
		IStatus result = null;
		TryConnection currentPhase = null;
		// The loop ends by break on a successful fetch or when the download-error branch returns
		// null. It also returns early when a branch asks for Next or Back.
		while (true) {
			try {
				currentPhase = TryConnection.getConnectionToTry(currentPhase,
						result);
				switch (currentPhase) {
				case DIRECT:
					// A direct attempt counts as a settings change only when proxies are active.
					// Without proxies there is no continue, so the fetch still runs once with the
					// current settings.
					workingConnection = switchToDirectConnection();
					break;
				case LAST_KNOWN_GOOD_PROXY:
					workingConnection = switchToLastKnownProxyConnection();
					// continue skips the fetch, so result still holds the previous failure when
					// getConnectionToTry chooses the next phase.
					if (!workingConnection)
						continue;
					break;
				case ADMIN_CONSOLE_PROXY:
					workingConnection = switchToAdminConsoleProxyConnection();
					if (!workingConnection) {
						continue;
					}
					break;
				case PROMPT_PROXY:
					// prompt for the new settings
					getPackAdminConsoleContext.setNetworkSettings(null);
					getContextProvider().getContext(
							ISimpleNetworkSettingsContext.class)
							.setPrepopulatingProxyRequest(true);
					NetworkSettingsServices.getInstance()
							.loadSavedInternetProxySettings(
									getContextProvider());
					proxySettingsLoaded = true;
					SequenceResult networkRequest = branch(new NetworkSetupBranch());
					// A null branch result ends this processor with Next; a jump to the parent
					// whose extra data is "no-new-data" means nothing was entered, so the
					// processor goes Back.
					if (networkRequest == null) {
						return SequenceResult.createNext();
					}

					if (networkRequest.getType() == SequenceResult.SequenceResultType.JUMP
							&& ISequenceIdentifier.RETURN_TO_PARENT == networkRequest
									.getSequenceIdentifier()) {
						workingConnection = !"no-new-data".equals(networkRequest
								.getExtraData());
						if (!workingConnection) {
							return SequenceResult.createBack();
						}
					}

					getContextProvider().getContext(
							ISimpleNetworkSettingsContext.class)
							.setPrepopulatingProxyRequest(false);
					break;
				default:
					break;
				}

				// Only a phase that prepared new settings copies them into the active connection;
				// otherwise the current settings are used.
				if (workingConnection) {
					NetworkSettingsServices.getInstance()
							.copyNetworkSettings(getContextProvider());
				}
				// Reset on every pass so each attempt gets a fresh 100 units for its download.
				progress.setWorkRemaining(100);

				// Credential requests raised during the fetch reach getUsernamePassword through
				// this callback; the finally below unregisters it whatever the outcome.
				getContextProvider().getContext(IAuthCallbackContext.class)
						.setAuthCallback(this);
				try {
					URI serverURI = URIUtil.fromString(host);
					// The replacement changes defaultSource itself, so later passes find no
					// placeholders left. For example, an https host URI with no port gives -1,
					// which is replaced by the URL default of 443.
					defaultSource = defaultSource.replace("HOST", serverURI
							.getHost());
					int port = serverURI.getPort();
					if (port == -1) {
						port = serverURI.toURL().getDefaultPort();
					}
					defaultSource = defaultSource.replace("PORT",
							String.valueOf(port));
					try {
						URI u = URIUtil.fromString(defaultSource);
						InputStream packSelectionsStream = CommunicationsServices
								.getContents(u, progress.newChild(100));
						try {
							installers = DeliveryMarshaller
									.getInstance()
									.unmarshalFromInputStream(
											SoftwarePackInstallers.class,
											packSelectionsStream, true);
						} finally {
							// Closes the stream even when unmarshalling throws.
							packSelectionsStream.close();
						}
					} catch (Exception e) {
						// Any failure in building the URI, downloading or unmarshalling becomes an
						// error status and leaves installers null, so the loop moves on to the
						// next phase.
						result = new Status(IStatus.ERROR,
								"com.privavik.pulse.tools.delivery.admin",
								"Can not get list of software packs");
						DeliveryLog.io().log(Level.INFO,
								"Can not get list of software packs");
					}
					if (installers != null) {
						result = Status.OK_STATUS;
					}
				} finally {
					getContextProvider().getContext(
							IAuthCallbackContext.class).setAuthCallback(
							null);
				}

				// On success the active settings are saved. Settings from the prompt or recovery
				// phases also become the new last good proxy, and the dashboard records what
				// worked.
				if (result.isOK()) {
					// we're done - save any proxy info that may be there
					NetworkSettingsServices
							.getInstance()
							.saveSuccessfulInternetProxySettings(
									CommunicationsServices
											.getActiveSettings());
					if (workingConnection) {
						if (currentPhase
								.equals(TryConnection.PROMPT_PROXY)
								|| currentPhase
										.equals(TryConnection.RECOVER_PROXY_ERROR)) {
							// remember this as our new good one
							NetworkSettingsServices
									.getInstance()
									.setLastGoodInternetProxy(
											CommunicationsServices
													.getActiveSettings());
						}

						getPackAdminConsoleContext
								.setNetworkSettings(CommunicationsServices
										.getActiveSettings());
					}
					// Leaves the while loop; the finally below still runs and resets the
					// connection settings.
					break;
				}
			} finally {
				// Restores the saved original settings after any attempt that changed them,
				// whether it succeeded, failed or threw.
				if (workingConnection) {
					NetworkSettingsServices.getInstance()
							.resetConnectionSettings(getContextProvider());
				}
			}

			// Failures of the earlier phases simply loop to the next phase; only prompt or
			// recovery failures show the download-error branch with a custom error.
			if (currentPhase.equals(TryConnection.PROMPT_PROXY) || currentPhase
					.equals(TryConnection.RECOVER_PROXY_ERROR)) {
				getContextProvider()
						.getContext(IUpdateSiteErrorsContext.class)
						.setCustomError(
								new Status(
										IStatus.ERROR,
										"com.privavik.pulse.tools.delivery.admin",
										"The pack download server could not be contacted.  Please configure your proxy server settings."));

				// Saved proxy settings are loaded at most once, here or in the PROMPT_PROXY case,
				// so they can prefill the form.
				if (!proxySettingsLoaded) {
					// If they entered invalid proxy settings,
					// prepopulate them
					proxySettingsLoaded = true;
					NetworkSettingsServices.getInstance()
							.loadSavedInternetProxySettings(
									getContextProvider());
				}

				// A null result stops retrying and falls through to the pack controller step.
				SequenceResult errorRequest = branch(new DownloadErrorBranch());
				if (errorRequest == null) {
					break;
				}

				if (errorRequest.getType() == SequenceResult.SequenceResultType.JUMP
						&& ISequenceIdentifier.RETURN_TO_PARENT == errorRequest
								.getSequenceIdentifier()
						&& "no-new-data".equals(errorRequest.getExtraData())) {
					return SequenceResult.createBack();
				}
				// New settings were entered, so the next pass copies them in. Keeping the phase at
				// RECOVER_PROXY_ERROR makes getConnectionToTry return it again, and that pass goes
				// straight to the copy and fetch.
				workingConnection = true;
				currentPhase = TryConnection.RECOVER_PROXY_ERROR;
			}
		}

		// continue on with our files
		Display display = Display.getDefault();
		if (display.isDisposed()) {
		}
		// Initialization must come before getInstance; the image download uses half of the
		// remaining progress.
		GetPacksController.initialize(installers, getPackAdminConsoleContext
				.getDashboard());
		GetPacksController.getInstance().downloadAllImages(display,
				getContextProvider(), progress.newChild(50));
		return SequenceResult.createNext();
	}

	@Override
	protected boolean describeError(IStatus status,
			IUnexpectedErrorContext generalErrorContext) {
		// An IOException gets a fixed contact message; any other exception shows its own message.
		// Returning true means a description was set.
		Throwable ex = status.getException();

		if (ex instanceof IOException) {
			generalErrorContext
					.setSimpleErrorDescription("Unable to contact Privavik to get packs list");
		} else {
			generalErrorContext.setSimpleErrorDescription(ex.getMessage());
		}

		return true;
	}

	@Override
	public UIServices.AuthenticationInfo getUsernamePassword(String location) {
		// A first request has no previous attempt to prefill.
		return getUsernamePassword(location, null);
	}

	@Override
	public UIServices.AuthenticationInfo getUsernamePassword(String location,
			UIServices.AuthenticationInfo lastAttempt) {
		// The location and the rejected attempt are recorded in the context for the authentication
		// branch. The branch result's extra data carries the entered credentials, and a null
		// result returns null.
		IRequestedAuthenticationContext context = getContextProvider()
				.getContext(IRequestedAuthenticationContext.class);
		context.addRequestedAuthentication(location, toAuthInfo(lastAttempt));
		SequenceResult result = branch(new AuthenticationRequestedBranch());
		if (result == null)
			return null;
		return toAuthenticationInfo((IRequestedAuthenticationContext.AuthInfo) result.getExtraData());
	}

	// Maps the context's AuthInfo to the p2 type, keeping the save flag; null stays null.
	private UIServices.AuthenticationInfo toAuthenticationInfo(IRequestedAuthenticationContext.AuthInfo info) {
		if (info == null)
			return null;
		return new UIServices.AuthenticationInfo(info.getUserName(), info.getPassword(),
				info.shouldSave());
	}

	// Reverse of toAuthenticationInfo; null stays null, so a first request records no previous
	// attempt.
	private IRequestedAuthenticationContext.AuthInfo toAuthInfo(UIServices.AuthenticationInfo info) {
		if (info == null)
			return null;
		return new IRequestedAuthenticationContext.AuthInfo(info.getUserName(), info.getPassword(), info
				.saveResult());
	}

	// All three branch classes return the enclosing processor's context provider, so the UI they
	// open reads and writes the same contexts as the fetch loop.
	@BranchID ( "network-setup" )
	public class NetworkSetupBranch implements IBranch {

		@Override
		public IScopedContextProvider getContextProvider() {
			return LoadPackInstallersProcessor.this.getContextProvider();
		}

	}

	@BranchID ( "download-error" )
	public class DownloadErrorBranch implements IBranch {

		@Override
		public IScopedContextProvider getContextProvider() {
			return LoadPackInstallersProcessor.this.getContextProvider();
		}

	}

	@BranchID ( "authentication-requested" )
	public class AuthenticationRequestedBranch implements IBranch {

		@Override
		public IScopedContextProvider getContextProvider() {
			return LoadPackInstallersProcessor.this.getContextProvider();
		}

	}

	/**
	 * Updates uses of the given proxy to the admin console proxy
	 * 
	 * @return true if the admin console uses a different proxy
	 */
	private boolean switchToAdminConsoleProxyConnection() {
		// Returns true only when the active settings have proxies and they differ from the last
		// good proxy. It then copies them into the tested settings context, which the fetch loop
		// applies.
		if (CommunicationsServices.getActiveSettings().hasProxies()) {
			if (NetworkSettingsServices.getInstance()
					.hasLastGoodInternetProxy()
					&& Arrays.equals(CommunicationsServices.getActiveSettings()
							.getProxies(), NetworkSettingsServices
							.getInstance().getLastGoodInternetProxy()
							.getProxies())) {
				// if it's the same as our last good proxy, there's no point in
				// trying it again
				return false;
			}
			ISimpleNetworkSettingsContext testedNetworkContext = getContextProvider()
					.getContext(ISimpleNetworkSettingsContext.class);
			NetworkSettingsServices.getInstance().copyProxyData(
					CommunicationsServices.getActiveSettings(),
					testedNetworkContext);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * If we've got a last known good proxy, switch to it
	 * 
	 * @return true if a last known good proxy exists and was applied
	 */
	private boolean switchToLastKnownProxyConnection() {
		// The last good proxy is copied into the tested settings context; the fetch loop then
		// makes it active through copyNetworkSettings.
		if (NetworkSettingsServices.getInstance().hasLastGoodInternetProxy()) {
			ISimpleNetworkSettingsContext testedNetworkContext = getContextProvider()
					.getContext(ISimpleNetworkSettingsContext.class);
			NetworkSettingsServices.getInstance().copyProxyData(
					NetworkSettingsServices.getInstance()
							.getLastGoodInternetProxy(), testedNetworkContext);
			return true;
		}
		return false;
	}

	/**
	 * switch the connection to a direct one without proxy server
	 * 
	 * @return true if the active settings use proxies
	 */
	private boolean switchToDirectConnection() {
		// Clearing the proxy server in the tested context makes the following copyNetworkSettings
		// call produce a connection without a proxy.
		if (CommunicationsServices.getActiveSettings().hasProxies()) {
			getContextProvider()
					.getContext(ISimpleNetworkSettingsContext.class)
					.setProxyServer(null);
			return true;
		} else {
			// no point in trying when there's no proxy
			return false;
		}
	}
}
