/*
 * Uploads the SDC success statistics as one installer step: it takes the stats bytes from
 * ISDCSuccessContext or downloads them, then looks for a working network route by pinging a
 * configured URL with a series of connection choices from TryConnection, and falls back to the
 * network-setup and download-error branches for user input. The original network settings are
 * saved first, and each attempt copies candidate proxy settings from ISimpleNetworkSettingsContext
 * into the live settings and resets them afterwards. During a ping the processor registers itself
 * as the auth callback, so credential requests open the authentication-requested branch. After a
 * successful ping it sends optional participation data, then the statistics, then runs
 * SDCSuccessStatusJob.
 */
package com.privavik.pulse.tools.delivery.admin.processors;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.metrics.success.SDCSuccessParticipate;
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
import com.privavik.pulse.tools.delivery.admin.contexts.IOriginalNetworkSettingsContext;
import com.privavik.pulse.tools.delivery.admin.contexts.ISDCSuccessContext;
import com.privavik.pulse.tools.delivery.admin.contexts.ISDCSuccessParticipateContext;
import com.privavik.pulse.tools.delivery.admin.contexts.IUpdateSiteErrorsContext;
import com.privavik.pulse.tools.delivery.admin.modules.success.SDCSuccessKeys;
import com.privavik.pulse.tools.delivery.admin.modules.success.SDCSuccessServices;
import com.privavik.pulse.tools.delivery.admin.pages.system.SDCSuccessStatusJob;
import com.privavik.pulse2.common.http.CommunicationsServices;

import java.util.Arrays;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.core.UIServices;

@ContextProvider( { ISDCSuccessParticipateContext.class,
		ISDCSuccessContext.class, IUpdateSiteErrorsContext.class,
		ISimpleNetworkSettingsTestResultsContext.class,
		ISimpleNetworkSettingsContext.class,
		IOriginalNetworkSettingsContext.class, IAuthCallbackContext.class,
		IRequestedAuthenticationContext.class })
@ContextConsumer(IConfigurationContext.class)
@ConfigurationConsumer( { SDCSuccessKeys.class, LoadUpdateSitesKeys.class,
		AdminConsoleKeys.class })
@Branches(required = { SDCSuccessStatisticsProcessor.DownloadErrorBranch.class,
		SDCSuccessStatisticsProcessor.NetworkSetupBranch.class,
		SDCSuccessStatisticsProcessor.AuthenticationRequestedBranch.class })
public class SDCSuccessStatisticsProcessor extends ProcessorWithFatalErrorHandling implements
		IAuthenticationRequestCallback {
	// Every failure in this processor gets the same fixed description whatever the status is, and
	// the method returns true in all cases.
	protected boolean describeError(IStatus status, IUnexpectedErrorContext errorContext) {
		errorContext.setSimpleErrorDescription("Error while sending data to vendor.example");
		return true;
	}
	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		// Progress runs on a 100-unit scale: 30 for obtaining the stats, 30 per ping attempt out
		// of the 70 reserved again on each loop pass, 40 for the upload and 1 for the status job.
		SubMonitor globalMonitor = SubMonitor.convert(monitor);
		globalMonitor.beginTask("SDC Success Statistics", 100);
		ISDCSuccessContext sdcSuccessContext = getContextProvider().getContext(ISDCSuccessContext.class);
		IConfigurationContext cfgContext = getContextProvider().getContext(IConfigurationContext.class);
		try {
			// A stats file already held in the context is reused and its 30 units are booked at
			// once; otherwise it is downloaded with a 30-unit child monitor.
			byte[] statsFile = sdcSuccessContext.getStatsFile();
			if (statsFile == null) {
				statsFile = SDCSuccessServices.downloadStats( globalMonitor.newChild(30) );
			} else {
				globalMonitor.worked(30);
			}
			String statisticsUrl = cfgContext.get(SDCSuccessKeys.SDC_SUCCESS_STATISTICS_URL);
			String pingUrl = cfgContext.get(SDCSuccessKeys.SDC_SUCCESS_PING_URL);
		
			//save settings
			NetworkSettingsServices.getInstance().saveOriginalNetworkSettings(getContextProvider());
			// hasProxyData means the settings context was changed for the current attempt, so it
			// must be copied into the live settings before the ping and reset afterwards; it keeps
			// its value across loop passes, which the RECOVER_PROXY_ERROR pass relies on because
			// the switch has no case for it.
			boolean hasProxyData = false;
			// proxiesPrepopulated ensures saved proxy settings are loaded into the context at most
			// once, either by the PROMPT_PROXY step or before the first download-error branch.
			boolean proxiesPrepopulated = false;
			boolean success = false;
			//validate internet connection
			IStatus status = null;
			// tryConnection and status carry the previous attempt into getConnectionToTry; both
			// start null, so the first pass picks DIRECT.
			TryConnection tryConnection = null;
			// Leaves by break on a successful ping, and returns on cancel or "no-new-data" in
			// either branch.
			while (true) {
				try {
					tryConnection = TryConnection
					.getConnectionToTry(tryConnection, status);
					switch (tryConnection) {
					case DIRECT:
						// When no proxy is active nothing is changed, and the ping runs with the
						// current settings.
						hasProxyData = switchToDirectConnection();
						break;
					case LAST_KNOWN_GOOD_PROXY:
						hasProxyData = switchToLastKnownProxyConnection();
						// A step with nothing to try is skipped by continue, which still runs the
						// finally below but skips the ping and the user prompt.
						if (!hasProxyData) {
							continue;
						}
						break;
					case ADMIN_CONSOLE_PROXY:
						hasProxyData = switchToAdminConsoleProxyConnection();
						if (!hasProxyData) {
							continue;
						}
						break;
					case PROMPT_PROXY:
						// Drops any settings stored in the success context before the user is
						// asked for new ones.
						sdcSuccessContext.setNetworkSettings(null);
						// request to prepopulate proxy data
						getContextProvider()
								.getContext(ISimpleNetworkSettingsContext.class)
								.setPrepopulatingProxyRequest(true);
						// first pass, prepopulate proxy settings
						NetworkSettingsServices.getInstance()
								.loadSavedInternetProxySettings(
										getContextProvider());
						// Marked here so that the download-error path does not load the saved
						// proxy settings a second time.
						proxiesPrepopulated = true;
						// A null result counts as a cancel and ends the step with next; a jump
						// back to the parent carrying "no-new-data" means the user supplied
						// nothing, so the step goes back; any other result keeps the current
						// hasProxyData.
						SequenceResult rc = branch(new NetworkSetupBranch());
						if (rc == null) {
							// user canceled
							return SequenceResult.createNext();
						} else if (rc.getType() == SequenceResult.SequenceResultType.JUMP
								&& ISequenceIdentifier.RETURN_TO_PARENT == rc
										.getSequenceIdentifier()) { 
							hasProxyData = !"no-new-data"
									.equals(rc.getExtraData());
							if (!hasProxyData) {
								return SequenceResult.createBack();
							}
						}
						// The prepopulation request flag is cleared only when the branch did not
						// end the step.
						getContextProvider()
								.getContext(ISimpleNetworkSettingsContext.class)
								.setPrepopulatingProxyRequest(false);
						break;
					}
					// Pushes the prepared context settings into the live connection settings that
					// the ping uses.
					if (hasProxyData) {
						NetworkSettingsServices.getInstance()
								.copyNetworkSettings(getContextProvider());
					}
					// Reserving 70 units again on each pass stops the 30-unit ping child from
					// using up the monitor, however many attempts are made.
					globalMonitor.setWorkRemaining(70);
					// While the ping runs, authentication requests go to getUsernamePassword on
					// this processor; the finally clears the callback whether the ping succeeds or
					// fails.
					getContextProvider().getContext(IAuthCallbackContext.class).setAuthCallback(this);
					try {
						try {
							// Any exception here, including a URI that cannot be parsed, becomes
							// an ERROR status that fails this pass instead of aborting the step.
							CommunicationsServices.getContents(URIUtil.fromString(pingUrl), globalMonitor.newChild(30));
							success = true;
						} catch (Exception e) {
							status = new Status(IStatus.ERROR, "com.privavik.pulse.tools.delivery.admin",
									"Can not contact with vendor.example");
                            DeliveryLog.io().log(Level.INFO, "Can not contact vendor.example");
							
						}
						if (success) {
							status = Status.OK_STATUS;
						}
					} finally {
						getContextProvider().getContext(IAuthCallbackContext.class).setAuthCallback(null);
					}
					// The settings saved as successful are whatever is active during the ping,
					// which for a proxy attempt is the copied context settings.
					if (status.isOK()) {
						// don't bother prompting for
						// connection again if we are at this point
						NetworkSettingsServices.getInstance()
								.saveSuccessfulInternetProxySettings(
										CommunicationsServices
												.getActiveSettings());
						// remember the settings if a proxy was used.
						if (hasProxyData) {
							// Only proxies from the user-driven steps are written back as the last
							// good proxy; proxies from the automatic steps are not.
							if (tryConnection
									.equals(TryConnection.PROMPT_PROXY)
									|| tryConnection
											.equals(TryConnection.RECOVER_PROXY_ERROR)) {
								NetworkSettingsServices
										.getInstance()
										.setLastGoodInternetProxy(
												CommunicationsServices
														.getActiveSettings());
							}
							sdcSuccessContext.setNetworkSettings(CommunicationsServices.getActiveSettings());
						}
						// The break still runs the finally below, so the live settings are reset
						// even on success and are copied in again before the upload.
						break;
					}
				} finally {
					// Restores the connection settings after any attempt that changed them,
					// including the early returns from the setup branch.
					if (hasProxyData) {
						NetworkSettingsServices.getInstance().resetConnectionSettings(getContextProvider());
					}
				}

				// only ask the user after the automatic connections were tried
				if (!tryConnection.equals(TryConnection.PROMPT_PROXY)
						&& !tryConnection.equals(TryConnection.RECOVER_PROXY_ERROR)) {
					// Failures of DIRECT, LAST_KNOWN_GOOD_PROXY or ADMIN_CONSOLE_PROXY move
					// straight to the next step without showing an error.
					continue;
				}

				// After a failed user-driven attempt, the download-error branch is shown with a
				// custom error stored in IUpdateSiteErrorsContext.
				IUpdateSiteErrorsContext context = getContextProvider()
						.getContext(IUpdateSiteErrorsContext.class);
				String details = "The pack download server could not be contacted.  Please configure your proxy server settings.";
				context.setCustomError(new Status(IStatus.ERROR,
						"com.privavik.pulse.tools.delivery.admin", details));
				if (!proxiesPrepopulated) {
					// we are clearly not in proxy resolution / validation now,
					// so
					// we can reload the /last known good/ proxy settings as the
					// default
					NetworkSettingsServices.getInstance()
							.loadSavedInternetProxySettings(
									getContextProvider());
					proxiesPrepopulated = true;
				}
				// As with the setup branch, null ends the step with next and a parent jump
				// carrying "no-new-data" goes back; any other result retries with the context
				// settings as a RECOVER_PROXY_ERROR attempt.
				SequenceResult rc = branch(new DownloadErrorBranch());
				if (rc == null) {
					// user canceled
					return SequenceResult.createNext();
				} else if (rc.getType() == SequenceResult.SequenceResultType.JUMP
						&& ISequenceIdentifier.RETURN_TO_PARENT == rc
								.getSequenceIdentifier()
						&& "no-new-data".equals(rc
								.getExtraData())) {
					return SequenceResult.createBack();
				}
				hasProxyData = true;
				tryConnection = TryConnection.RECOVER_PROXY_ERROR;
			}
			
			try {
				// The working settings are applied again for the sends and reset afterwards, even
				// if a send throws.
				NetworkSettingsServices.getInstance()
					.copyNetworkSettings(getContextProvider());
				SDCSuccessParticipate participate = getContextProvider()
						.getContext(ISDCSuccessParticipateContext.class)
						.getSDCSuccessParticipate();
				// Participation data is sent only when the context holds an SDCSuccessParticipate,
				// and always before the statistics; both sends use the same stats bytes.
				if (participate != null) {
					SDCSuccessServices.sendParticipateData(cfgContext.get(SDCSuccessKeys.SDC_SUCCESS_PARTICIPATE_URI), statsFile,
							participate, true);
				}
				SDCSuccessServices.sendStatistics(statsFile,statisticsUrl );
				globalMonitor.worked(40);
			} finally {
				NetworkSettingsServices.getInstance().resetConnectionSettings(getContextProvider());
			}
			
			// Runs the status job synchronously with a one-unit child monitor after both sends.
			new SDCSuccessStatusJob(true, null).runNow(globalMonitor.newChild(1));
		} finally {
			monitor.done();
		}
		return SequenceResult.createNext();
	}

	@Override
	public int getTotalWork() {
		// Matches the 100-unit scale begun in runWithErrorHandling.
		return 100;
	}
	
	// Order of connection attempts; each pass of the loop asks for the next value from the
	// previous one and its ping status.
	enum TryConnection {
		DIRECT, LAST_KNOWN_GOOD_PROXY, ADMIN_CONSOLE_PROXY, PROMPT_PROXY, RECOVER_PROXY_ERROR;
		/**
		 * Example: null gives DIRECT, DIRECT gives LAST_KNOWN_GOOD_PROXY, then
		 * ADMIN_CONSOLE_PROXY; from there a status whose first child has code 1000 gives
		 * RECOVER_PROXY_ERROR and any other status gives PROMPT_PROXY; PROMPT_PROXY and
		 * RECOVER_PROXY_ERROR both lead to RECOVER_PROXY_ERROR.
		 */
		public static TryConnection getConnectionToTry(
				TryConnection tryConnection, IStatus status) {
			if (tryConnection == null) {
				return DIRECT;
			} else {
				switch (tryConnection) {
				case DIRECT:
					return LAST_KNOWN_GOOD_PROXY;
				case LAST_KNOWN_GOOD_PROXY:
					return ADMIN_CONSOLE_PROXY;
				case ADMIN_CONSOLE_PROXY:
					// if no repository could be found, recover from the proxy
					// error, otherwise prompt for proxy settings
					if (isNoRepostoryFound(status)) {
						return RECOVER_PROXY_ERROR;
					}
					return PROMPT_PROXY;
				}
				;
				return RECOVER_PROXY_ERROR;
			}
		}

		/**
		 * True only for a multi-status whose first child carries code 1000; null, plain statuses
		 * and empty child arrays give false.
		 */
		private static boolean isNoRepostoryFound(IStatus status) {
			if (status != null && status.isMultiStatus()) {
				IStatus[] children = status.getChildren();
				if (children != null && children.length > 0) {
					// 1000: repository not found
					if (1000 == children[0]
							.getCode()) {
						return true;
					}
				}
			}
			return false;
		}
	}

	/**
	 * Returns {@link UIServices.AuthenticationInfo} using
	 * {@link AuthenticationRequestedBranch}
	 * 
	 * @see com.privavik.pulse.installer.processor.online.load.IAuthenticationRequestCallback#getUsernamePassword(java.lang.String)
	 */
	public UIServices.AuthenticationInfo getUsernamePassword(String location) {
		// Delegates with null previous credentials, which toAuthInfo passes on as null.
		return getUsernamePassword(location, null);
	}

	/**
	 * Returns {@link UIServices.AuthenticationInfo} using
	 * {@link AuthenticationRequestedBranch}
	 * 
	 * @see com.privavik.pulse.installer.processor.online.load.IAuthenticationRequestCallback#getUsernamePassword(java.lang.String,
	 *      org.eclipse.equinox.p2.core.UIServices.AuthenticationInfo)
	 */
	public UIServices.AuthenticationInfo getUsernamePassword(String location,
			UIServices.AuthenticationInfo previousInfo) {
		// Queues the location and any earlier credentials in IRequestedAuthenticationContext, then
		// opens the authentication-requested branch; a null branch result yields null, otherwise
		// the branch's extra data must be an IRequestedAuthenticationContext.AuthInfo, which is
		// converted back.
		getContextProvider().getContext(
				IRequestedAuthenticationContext.class)
				.addRequestedAuthentication(location,
						toAuthInfo(previousInfo));
		SequenceResult rc = branch(new AuthenticationRequestedBranch());
		return rc == null ? null : toAuthenticationInfo((IRequestedAuthenticationContext.AuthInfo) rc.getExtraData());
	}
	
	// Null maps to null; the user name, password and save flag are carried across unchanged, and
	// toAuthInfo below does the reverse mapping.
	private UIServices.AuthenticationInfo toAuthenticationInfo(
			IRequestedAuthenticationContext.AuthInfo info) {
		if (info == null)
			return null;
		return new UIServices.AuthenticationInfo(info.getUserName(),
				info.getPassword(), info.shouldSave());
	}

	private IRequestedAuthenticationContext.AuthInfo toAuthInfo(
			UIServices.AuthenticationInfo info) {
		if (info == null)
			return null;
		return new IRequestedAuthenticationContext.AuthInfo(info
				.getUserName(), info.getPassword(), info.saveResult());
	}

	// This branch and the two below hand the outer processor's context provider to the branch, so
	// its pages read and write the same contexts this processor provides; the BranchID string
	// identifies each one.
	@BranchID("network-setup")
	public class NetworkSetupBranch implements IBranch {
		public IScopedContextProvider getContextProvider() {
			return SDCSuccessStatisticsProcessor.this.getContextProvider();
		}
	}
	
	@BranchID("authentication-requested")
	public class AuthenticationRequestedBranch implements IBranch {
		public IScopedContextProvider getContextProvider() {
			return SDCSuccessStatisticsProcessor.this.getContextProvider();
		}
	}
	
	@BranchID("download-error")
	public class DownloadErrorBranch implements IBranch {
		public IScopedContextProvider getContextProvider() {
			return SDCSuccessStatisticsProcessor.this.getContextProvider();
		}
	}
	
	// Uses the proxies that are currently active, but returns false when they equal the last good
	// proxy, since LAST_KNOWN_GOOD_PROXY has just tried those; having no active proxies also gives
	// false.
	private boolean switchToAdminConsoleProxyConnection() {
		if (CommunicationsServices.getActiveSettings().hasProxies()) {
			if (NetworkSettingsServices.getInstance().hasLastGoodInternetProxy()
					&& Arrays
							.equals(CommunicationsServices.getActiveSettings()
									.getProxies(), NetworkSettingsServices.getInstance()
									.getLastGoodInternetProxy().getProxies())) {
				return false;
			} else {
				// set the connection to use the proxy
				ISimpleNetworkSettingsContext networkSettingsContext = getContextProvider()
						.getContext(ISimpleNetworkSettingsContext.class);
				NetworkSettingsServices.getInstance().copyProxyData(
						CommunicationsServices.getActiveSettings(),
						networkSettingsContext);
				return true;
			}
		}
		return false;
	}

	// Loads the remembered last good proxy into the settings context when one exists; false makes
	// the loop skip this step.
	private boolean switchToLastKnownProxyConnection() {
		if (NetworkSettingsServices.getInstance().hasLastGoodInternetProxy()) {
			// set the connection to use the proxy
			ISimpleNetworkSettingsContext networkSettingsContext = getContextProvider()
					.getContext(ISimpleNetworkSettingsContext.class);
			NetworkSettingsServices.getInstance().copyProxyData(
					NetworkSettingsServices.getInstance().getLastGoodInternetProxy(),
					networkSettingsContext);
			return true;
		}
		return false;
	}

	// Returns true only when a proxy was active and has been cleared from the settings context, so
	// the copy step then applies a direct route.
	private boolean switchToDirectConnection() {
		if (CommunicationsServices.getActiveSettings().hasProxies()) {
			// clear the proxy list
			ISimpleNetworkSettingsContext networkSettingsContext = getContextProvider()
					.getContext(ISimpleNetworkSettingsContext.class);
			networkSettingsContext.setProxyServer(null);
			return true;
		}
		return false;
	}
}
