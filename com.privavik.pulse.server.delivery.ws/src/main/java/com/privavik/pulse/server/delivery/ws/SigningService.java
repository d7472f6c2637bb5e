package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeWebMapping;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction.AuthenticationRestrictionType;
import com.privavik.pulse.common.delivery.ws.signing.SignerCapabilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The signing agents that logged in (signing/login) and the signing work that the server's
 * package builds queue for them. A build queues an installer with {@link #queue} and waits on the
 * work's result; an agent with the work's capability takes it (signing/work), downloads the
 * artifact and the signing tool from {@link #RETRIEVE_PATH}, uploads the signed file (file/upload)
 * and finalizes the work with that upload (signing/finalize), or reports its error
 * (signing/error). Agents and work last for the server's run.
 */
public class SigningService {

	/**
	 * Where agents download a work's files: {@code ?id=WORK&file=artifact} or {@code file=tool}.
	 */
	static final String RETRIEVE_PATH = WSType.WSBUILD.getPrefix() + "/signing/retrieve"; //$NON-NLS-1$
	static final String ARTIFACT = "artifact", TOOL = "tool"; //$NON-NLS-1$ //$NON-NLS-2$
	/** An agent polls at least every 90 s plus its pauses after errors; one unseen for longer is gone. */
	private static final long AVAILABLE_MILLIS = 5 * 60 * 1000;

	private static final SigningService instance = new SigningService();

	/**
	 * One installer to sign: the agent loads {@code entryPoint} from the tool jar and calls its
	 * perform method on the artifact with the arguments.
	 */
	public static class Work {
		private final String id = UUID.randomUUID().toString();
		private final SignerCapabilities capability;
		private final File artifact;
		private final File tool;
		private final String entryPoint;
		private final SortedMap<String, String> arguments;
		private final CompletableFuture<File> result = new CompletableFuture<File>();

		Work(SignerCapabilities capability, File artifact, File tool, String entryPoint, SortedMap<String, String> arguments) {
			this.capability = capability;
			this.artifact = artifact;
			this.tool = tool;
			this.entryPoint = entryPoint;
			this.arguments = arguments;
		}

		public String getId() {
			return id;
		}

		String getEntryPoint() {
			return entryPoint;
		}

		SortedMap<String, String> getArguments() {
			return arguments;
		}

		/**
		 * @return the signed file, in the UploadStore (which the build removes it from once it has
		 *         taken it), or completed exceptionally with the agent's error
		 */
		public CompletableFuture<File> getResult() {
			return result;
		}
	}

	private static class Agent {
		final String uuid;
		final String os;
		final Set<SignerCapabilities> capabilities;
		volatile long lastSeen = System.currentTimeMillis();

		Agent(String uuid, String os, Set<SignerCapabilities> capabilities) {
			this.uuid = uuid;
			this.os = os;
			this.capabilities = capabilities;
		}
	}

	private final Map<String, Agent> agentsByKey = new ConcurrentHashMap<String, Agent>();
	private final LinkedList<Work> queued = new LinkedList<Work>();
	private final Map<String, Work> taken = new ConcurrentHashMap<String, Work>();

	public static SigningService getInstance() {
		return instance;
	}

	/**
	 * Registers an agent in place of its earlier login and hands it a key for the signing
	 * requests and the upload of its results.
	 */
	AuthenticationKey login(String uuid, String os, Set<SignerCapabilities> capabilities, String user) throws IOException {
		AuthenticationKey key = AdminLoginHandler.issue(user, AuthenticationRestrictionType.AUTHORIZE_SIGNING_SERVICE);
		agentsByKey.values().removeIf(agent -> agent.uuid.equals(uuid));
		agentsByKey.put(key.getKey(), new Agent(uuid, os, capabilities));
		return key;
	}

	/**
	 * @return the capabilities of the agent that logged in with the key, or null when none did
	 */
	Set<SignerCapabilities> getCapabilities(String key) {
		Agent agent = key == null ? null : agentsByKey.get(key);
		if (agent == null)
			return null;
		agent.lastSeen = System.currentTimeMillis();
		return agent.capabilities;
	}

	/**
	 * @return how many agents of the operating system asked for work lately
	 */
	int countAvailableAgents(String os) {
		long since = System.currentTimeMillis() - AVAILABLE_MILLIS;
		return (int) agentsByKey.values().stream().filter(agent -> os.equals(agent.os) && agent.lastSeen > since).count();
	}

	/**
	 * Queues an installer for the agents that have the capability.
	 */
	public synchronized Work queue(SignerCapabilities capability, File artifact, File tool, String entryPoint, SortedMap<String, String> arguments) {
		Work work = new Work(capability, artifact, tool, entryPoint, arguments);
		queued.add(work);
		notifyAll();
		return work;
	}

	/**
	 * Hands out the oldest queued work for one of the capabilities, waiting up to the timeout
	 * for one.
	 *
	 * @return the work, or null when none came
	 */
	synchronized Work take(Set<SignerCapabilities> capabilities, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			for (Iterator<Work> it = queued.iterator(); it.hasNext();) {
				Work work = it.next();
				if (capabilities.contains(work.capability)) {
					it.remove();
					taken.put(work.id, work);
					return work;
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return null;
			wait(left);
		}
	}

	/**
	 * @return false when no work of that id is in progress
	 */
	boolean finish(String id, File signed) {
		Work work = id == null ? null : taken.remove(id);
		return work != null && work.result.complete(signed);
	}

	/**
	 * @return false when no work of that id is in progress
	 */
	boolean fail(String id, String details) {
		Work work = id == null ? null : taken.remove(id);
		return work != null && work.result.completeExceptionally(new IOException("Signing failed: " + details)); //$NON-NLS-1$
	}

	/**
	 * @return the full address at which agents download the work's artifact or tool
	 */
	String getRetrieveURI(Work work, String file) {
		ServerRuntime runtime = readServerRuntime();
		ServerRuntimeWebMapping mapping = runtime == null ? null : runtime.getWebMappingFor(WSType.WSBUILD);
		String base = mapping != null ? mapping.getURI()
				: "http://" + System.getProperty("server.hostname", "127.0.0.1") + ":" + System.getProperty("listening.port", "8080") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
						+ WSType.WSBUILD.getPrefix();
		return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) //$NON-NLS-1$
				+ RETRIEVE_PATH.substring(WSType.WSBUILD.getPrefix().length()) + "?id=" + work.id + "&file=" + file; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Sends a file of work in progress with its length; from the offset of a "Range: bytes=N-"
	 * header on (206), so that an agent resumes a broken download.
	 */
	void retrieve(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Work work = req.getParameter("id") == null ? null : taken.get(req.getParameter("id")); //$NON-NLS-1$ //$NON-NLS-2$
		String name = req.getParameter("file"); //$NON-NLS-1$
		File file = work == null ? null : ARTIFACT.equals(name) ? work.artifact : TOOL.equals(name) ? work.tool : null;
		if (file == null || !file.isFile()) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		long length = file.length();
		long from = 0;
		String range = req.getHeader("Range"); //$NON-NLS-1$
		if (range != null && range.startsWith("bytes=") && range.indexOf('-') > 6) { //$NON-NLS-1$
			from = Long.parseLong(range.substring(6, range.indexOf('-')).trim());
			resp.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
			resp.setHeader("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		resp.setContentType("application/octet-stream"); //$NON-NLS-1$
		resp.setHeader("Content-Length", String.valueOf(length - from)); //$NON-NLS-1$
		InputStream in = Files.newInputStream(file.toPath());
		try {
			in.skipNBytes(from);
			in.transferTo(resp.getOutputStream());
		} finally {
			in.close();
		}
	}

	/**
	 * @return whether the console set the Windows or the OS X signing of installers
	 */
	boolean isSigningConfigured() {
		ServerRuntime runtime = readServerRuntime();
		return runtime != null && (runtime.getWindowsSigning() != null || runtime.getOSXSigning() != null);
	}

	/**
	 * @return the server's settings (server-runtime.xml), or null when they cannot be read
	 */
	private static ServerRuntime readServerRuntime() {
		try {
			return ServerDataFiles.readServerRuntime();
		} catch (IOException e) {
			DeliveryLog.io().log(Level.WARNING, "Cannot read " + ServerDataFiles.SERVER_RUNTIME, e); //$NON-NLS-1$
			return null;
		}
	}
}
