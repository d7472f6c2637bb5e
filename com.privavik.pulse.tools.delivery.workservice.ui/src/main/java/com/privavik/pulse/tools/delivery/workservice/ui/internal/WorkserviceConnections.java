/*
 * Keeps the list of work-service connections and their access tokens, in one of two modes chosen
 * by setup. If serversURL.txt in the configuration directory holds a readable URL, the server list
 * is fetched from it and resynced every minute by a background job, which adds and removes
 * connections to match. Otherwise tokens and connections are loaded from, and written back to,
 * tokens.txt and connections.txt. Each added connection is started as a daemon thread and shown in
 * the window. The loadingConnections flag stops the connections file from being rewritten during a
 * batch load. In URL mode the flag is set and never cleared.
 */
package com.privavik.pulse.tools.delivery.workservice.ui.internal;

import com.privavik.pulse.tools.delivery.workservice.ui.WorkserviceConnection;
import com.privavik.pulse.tools.delivery.workservice.ui.module.AgentModuleManager;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

public class WorkserviceConnections {

	private WorkserviceWindow window;
	private File connectionsFile;
	private File tokensFile;
	private List<AbstractWorkserviceConnection> connections = new ArrayList<AbstractWorkserviceConnection>();
	private Map<String, ConnectionToken> tokens = new HashMap<String, ConnectionToken>();
	private boolean loadingConnections = false;
	private URL serversURL;

	/**
	 * Must be called once with the window. It also starts the module manager, whose storage
	 * directory comes from the system property when set, or otherwise from a folder under the
	 * configuration directory.
	 */
	public void setup(WorkserviceWindow window) {
		this.window = window;
		window.hookToConnections(this);

		File configDir = new File(Platform.getConfigurationLocation().getURL()
				.getFile());
		File storageDir = null;
		String baseDir = System.getProperty( "com.privavik.pulse.sign.work.dir" );
		if( baseDir != null ) {
			storageDir = new File( baseDir, "module-storage" );
		} else {
			storageDir = new File( configDir, "com.privavik.delivery.agent.modules" );
		}
		AgentModuleManager.startup(storageDir);

		File serversURLFile = new File(configDir, "serversURL.txt");
		if (serversURLFile.exists()) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(
						serversURLFile));
				try {
					// Only the first line is read. A missing or malformed URL throws, the
					// exception is printed, and setup falls through to file mode below.
					serversURL = new URL(reader.readLine());
				} finally {
					reader.close();
				}
				// A failed first sync is only printed. The periodic job is still scheduled, so a
				// later sync can recover.
				try {
					syncConnections();
				} catch (Exception e) {
					e.printStackTrace();
				}
				new SyncJob().schedule(60000);
				window.hookToConnections(this);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		tokensFile = new File(configDir, "tokens.txt");
		loadTokens();

		connectionsFile = new File(configDir, "connections.txt");
		loadConnections();
	}

	/**
	 * Sync errors are printed inside run() and never returned as a failing status. Rescheduling in
	 * a finally block keeps the one-minute cycle alive even if a run throws.
	 */
	private class SyncJob extends Job implements Runnable {

		public SyncJob() {
			super("sync");
		}

		public void run() {
			try {
				syncConnections();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected IStatus run(IProgressMonitor monitor) {
			try {
				run();
			} finally {
				schedule(60000);
			}
			return Status.OK_STATUS;
		}

	}

	protected void syncConnections() throws IOException, MalformedURLException,
			URISyntaxException {
		// Works on a copy. Each server entry that matches an existing connection by both URL and
		// client UUID is struck from the copy, so whatever is left at the end has no entry and is
		// removed. Example: with connections A and B and entries for A and C, C is added, A is
		// kept and B is removed.
		List<AbstractWorkserviceConnection> currentConnections = new ArrayList<AbstractWorkserviceConnection>(
				connections);
		loadingConnections = true;
		for (final ServerAccessData serverAccessData : DynamicServerData
				.readServersData(serversURL).getServerData()) {
			// Tokens are keyed by the unencoded URI string and are kept in memory only; they are
			// not written to the tokens file.
			addToken(URIUtil.toUnencodedString(serverAccessData.getUrl()
					.toURI()), serverAccessData.getToken(),
					serverAccessData.getSecret(), false);
			boolean found = false;
			for (AbstractWorkserviceConnection connection : currentConnections) {
				if (connection.getServerURL().equals(serverAccessData.getUrl())
						&& connection.getClientUUID().equals(
								serverAccessData.getUuid())) {
					// The break right after the removal stops iteration over a list that was just
					// modified, which would otherwise throw ConcurrentModificationException.
					currentConnections.remove(connection);
					found = true;
					break;
				}
			}
			if (!found) {
				// The sync runs on a job thread, so window and list changes are passed to the UI
				// thread with syncExec.
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						addConnectionTo(serverAccessData.getUrl(), serverAccessData
								.getUuid());
					}
				});
			}
		}
		for (final AbstractWorkserviceConnection connection : currentConnections) {
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					removeConnection(connection);
				}
			});
		}
	}

	/**
	 * Connections may be edited by hand only when no server-list URL was read in setup.
	 */
	public boolean allowConnectionChanges() {
		if (serversURL == null)
			return true;
		return false;
	}

	private void loadConnections() {
		if (connectionsFile.isFile()) {
			loadingConnections = true;
			try {
				BufferedReader reader = new BufferedReader(new FileReader(
						connectionsFile));
				try {
					String line = null;
					while ((line = reader.readLine()) != null) {
						int lastColon = line.lastIndexOf(':');
						if (lastColon > 0) {
							addConnectionTo(URIUtil.fromString(
									line.substring(0, lastColon)).toURL(), line
									.substring(lastColon + 1));
						}
					}
				} finally {
					reader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			loadingConnections = false;
		}
	}

	/**
	 * A null uuid gets a freshly generated one. The connection thread is started before it is
	 * added to the window and the list.
	 */
	public void addConnectionTo(URL serverAddress, String uuid) {
		if (uuid == null) {
			uuid = generateUUID(serverAddress);
		}
		AbstractWorkserviceConnection connection = new WorkserviceConnection(
				serverAddress, uuid, this);
		connection.setDaemon(true);
		connection.start();
		window.addConnection(connection);
		connections.add(connection);
		if (!loadingConnections) {
			writeConnections();
		}
	}

	public void removeConnection(AbstractWorkserviceConnection connection) {
		connections.remove(connection);
		if (!loadingConnections) {
			writeConnections();
		}
		window.removeConnection(connection);
	}

	/**
	 * Rewrites the whole file from the current list, in the format loadConnections reads.
	 */
	private void writeConnections() {
		try {
			PrintWriter writer = new PrintWriter(
					new FileWriter(connectionsFile));
			try {
				for (AbstractWorkserviceConnection connection : connections) {
					writer.println(connection.getServerURLAsText() + ":"
							+ connection.getClientUUID());
				}
			} finally {
				writer.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each line is key|token|secret. Lines that do not split into exactly three fields are
	 * skipped, and that includes a line with an empty last field, because split drops trailing
	 * empty strings.
	 */
	private void loadTokens() {
		if (tokensFile.isFile()) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(
						tokensFile));
				try {
					String line = null;
					while ((line = reader.readLine()) != null) {
						String[] tokens = line.split("\\|");
						if (tokens.length == 3) {
							addToken(tokens[0], tokens[1], tokens[2], false);
						}
					}
				} finally {
					reader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Synchronized, and replaces any existing token for the same key.
	 */
	public synchronized void addToken(String serverKey, String token,
			String secret, boolean writeToFile) {
		tokens.put(serverKey, new ConnectionToken(token, secret));
		if (writeToFile) {
			writeTokens();
		}
	}

	private void writeTokens() {
		try {
			PrintWriter writer = new PrintWriter(new FileWriter(tokensFile));
			try {
				for (String serverKey : this.tokens.keySet()) {
					ConnectionToken token = this.tokens.get(serverKey);
					writer.println(serverKey + "|" + token.getToken() + "|"
							+ token.getPassphrase());
				}
			} finally {
				writer.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the live map, so callers see later additions.
	 */
	public Map<String, ConnectionToken> getTokens() {
		return this.tokens;
	}

	/**
	 * Mixes the server address, the current time, a random number and each network interface's
	 * hardware address into one string, and returns its hexed MD5. If enumerating the interfaces
	 * fails, they are simply left out.
	 */
	private String generateUUID(URL serverAddress) {
		StringBuffer toHash = new StringBuffer();
		toHash.append(serverAddress);
		toHash.append(new Date().toString());
		toHash.append(String.valueOf(Long.MAX_VALUE * Math.random()));
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface
					.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				toHash.append(ni.getHardwareAddress());
			}
		} catch (Exception e) {
			// well, just skip it
		}
		return BinarySignatureService.calculateHexedMD5(toHash.toString()
				.getBytes());
	}
}
