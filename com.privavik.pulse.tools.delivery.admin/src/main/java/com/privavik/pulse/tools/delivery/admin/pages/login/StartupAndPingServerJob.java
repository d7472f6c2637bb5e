/*
 * Background job that checks whether the delivery admin server can be reached and whether it
 * accepts this console's version, then reports the result to the login page. On a run where
 * communications are not yet set up, it first sets up the server URLs and communications. It then
 * probes an admin mapping URL over HTTP and, on a 200, sends a version-check request whose
 * response supplies the public key, the server extensions and a result code. Failures and non-OK
 * answers mark the client DISCONNECTED and reschedule the job 5000 ms later, so it keeps polling
 * until it is connected, out of date or cancelled. A proxy change cancels this instance and starts
 * a new one.
 */
package com.privavik.pulse.tools.delivery.admin.pages.login;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.delivery.ws.IClientExpirationCallback;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.ping.CheckClientVersionRequest;
import com.privavik.pulse.common.delivery.ws.ping.CheckClientVersionResponse;
import com.privavik.pulse.common.delivery.ws.ping.CheckClientVersionResponse.PingResponseCode;
import com.privavik.pulse.common.delivery.ws.ping.InstallerMetadata;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.tools.delivery.admin.internal.ClientAuthenticationService;
import com.privavik.pulse.tools.delivery.admin.internal.ClientServerExtensionRegistry;
import com.privavik.pulse.tools.delivery.admin.internal.ConsoleStartupServices;
import com.privavik.pulse.tools.delivery.admin.internal.IProxyChangeListener;
import com.privavik.pulse.tools.delivery.admin.model.DeliveryURLService;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.login.LoginPage.ClientState;
import com.privavik.pulse2.client.common.PulseBuild;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.http.ecf.NativeCommunicationsLibrary;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Version;

class StartupAndPingServerJob extends Job implements IProxyChangeListener {

	/**
	 * Volatile so that a caller of getClientState on another thread sees the latest state written
	 * by the job thread.
	 */
	private volatile ClientState clientState;
	private final LoginPage loginPage;
	/**
	 * Assigned only when the server answers OUT_OF_DATE.
	 */
	private InstallerMetadata installerMetadata;
	private IClientExpirationCallback updateCallback;
	private Shell shell;
	private IAdminDashboard dashboard;

	public StartupAndPingServerJob(LoginPage loginPage,
			IClientExpirationCallback updateCallback, Shell shell,
			IAdminDashboard dashboard) {
		super("ping-server");
		this.shell = shell;
		this.dashboard = dashboard;
		this.clientState = ClientState.UNKNOWN;
		this.loginPage = loginPage;
		this.updateCallback = updateCallback;
		// Registration lets notifyProxyChange restart the check, and notifyProxyChange is the only
		// place this instance deregisters.
		ConsoleStartupServices.getInstance().addProxyChangeListener(this);
	}

	/**
	 * Delivery server client state
	 * 
	 * @return Delivery server client state.
	 */
	public ClientState getClientState() {
		return clientState;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// The URLs must be initialized before getURLTo can build the base admin URL passed to
		// initializeCommunications.
		if (!ConsoleStartupServices.getInstance().hasInitializedCommunications())
		{
			setupServerURLs(loginPage.getDashboard()
					.getConfiguration());
					
			ConsoleStartupServices.getInstance().initializeCommunications(DeliveryURLService.getInstance().getURLTo(WSType.WSADMIN, "/"),  shell,dashboard);
		}

		Version pluginVersion = new Version(PulseBuild.getVersion(new String[] { "com.privavik.pulse.tools.delivery.admin" }).toString());
		

		DeliveryWebServiceClient.getInstance().setClientVersion(pluginVersion);
		DeliveryWebServiceClient.getInstance().setClientExpirationCallback(
				updateCallback);
		// A single attempt lets a failed probe reach rescheduling quickly; the count is raised to
		// three once the server answers NONE.
		DeliveryWebServiceClient.getInstance().setNumberOfAttempts(1);

		CheckClientVersionRequest request = new CheckClientVersionRequest();
		request.setOperatingSystem(Platform.getOS());
		try {
			URL checkMapping = new URL(DeliveryURLService.getInstance().getURLTo(WSType.WSADMIN, "checkMapping"));

			// Plain HTTP probe ahead of the web-service call: any status other than 200 (for
			// example 404 or 503) sets DISCONNECTED and retries after 5000 ms, and the finally
			// block disconnects on every path.
			HttpURLConnection connection = (HttpURLConnection) NativeCommunicationsLibrary.openConnection(checkMapping, null, null, false);
			try {
				int connectionResponse = connection.getResponseCode();
	
				// Checking for cancellation after each blocking call stops a cancelled job, for
				// example one replaced by notifyProxyChange, from changing state or rescheduling
				// itself.
				if (monitor.isCanceled()) {
					return Status.OK_STATUS;
				}
	
				switch (connectionResponse) {
				case HttpURLConnection.HTTP_OK:
					break;
				default:
					setClientState(ClientState.DISCONNECTED);
					if (monitor.isCanceled()) {
						return Status.OK_STATUS;
					}
					schedule(5000);
					return Status.OK_STATUS;
				}
			} finally {
				connection.disconnect();
			}
			
			CheckClientVersionResponse response = (CheckClientVersionResponse) DeliveryWebServiceClient
					.getInstance().invoke(request);

			if (monitor.isCanceled()) {
				return Status.OK_STATUS;
			}

			ClientAuthenticationService.getInstance().setPublicKey(
					response.getPublicKey());
			ClientServerExtensionRegistry.getInstance().setActiveExtensions(
					response.getServerExtensions());

			PingResponseCode responseCode = response.getResponseCode();
			switch (responseCode) {
			case NONE:
				// setClientState also calls processConnectedClient when the state changes to
				// CONNECTED, so on a transition from another state it runs twice.
				processConnectedClient();
				setClientState(ClientState.CONNECTED);
				DeliveryWebServiceClient.getInstance().setNumberOfAttempts(3);
				break;
			case OUT_OF_DATE:
				// Proxy data is cleared here too, before the login page is told the client is out
				// of date.
				ConsoleStartupServices.getInstance().getProxyData().clear();
				installerMetadata = response.getInstallerMetadata();
				setClientState(ClientState.OUT_OF_DATE);
				break;
			default:
				setClientState(ClientState.DISCONNECTED);
				if (monitor.isCanceled()) {
					return Status.OK_STATUS;
				}
				schedule(5000);
				break;
			}
		} catch (Exception e) {
			DeliveryLog.admin().log(Level.SEVERE,
					"An exception occured while pinging the server", e);
			setClientState(ClientState.DISCONNECTED);
			if (monitor.isCanceled()) {
				return Status.OK_STATUS;
			}
			schedule(5000);
		}
		return Status.OK_STATUS;
	}

	public void setupServerURLs(IConfigurationContext context) {
		DeliveryURLService.getInstance().initializeConsoleURIs(context);
	}

	/**
	 * The login page is notified only on an actual change, so repeated DISCONNECTED results while
	 * polling produce a single notification.
	 */
	private void setClientState(ClientState clientState) {
		ClientState previous = this.clientState;
		this.clientState = clientState;
		if (previous != this.clientState) {
			if (this.clientState == ClientState.CONNECTED) {
				processConnectedClient();
			}
			loginPage.clientStateChanged(this);
		}
	}

	private void processConnectedClient() {
		CommunicationsServices.getActiveSettings().setUseExtendedTimeouts(true);
		ConsoleStartupServices.getInstance().getProxyData().clear();
	}

	/**
	 * Returns the installer meta-data or <code>null</code> if no info is
	 * available.
	 * 
	 * @return Installer metadata
	 */
	public InstallerMetadata getInstallerMetadata() {
		return installerMetadata;
	}

	/**
	 * Deregisters first so the cancelled instance gets no further proxy events; the new instance
	 * registers itself in its constructor and starts from UNKNOWN.
	 */
	@Override
	public void notifyProxyChange() {
		ConsoleStartupServices.getInstance().removeProxyChangeListener(this);

		this.cancel();
		new StartupAndPingServerJob(loginPage, updateCallback, shell, dashboard).schedule();
	}
}
