/* Small stand-in for the licence server that the installer tools ask for build rights, GUIDs, machine privileges and payments; that host can't be had. Written from its callers in this repository: it refuses every request. */
package org.eclipse.maynstall.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Answers the actions of the Maynstall wire format (POST /pulse/action/NAME, see
 * MaynstallActionRequest and MaynstallActionResponse) on 127.0.0.1, and refuses them all:
 * getInstallerBuildAuthorization grants no build rights, every other action answers with a
 * server-side IllegalArgumentException. Nothing (key, setting, date) changes that.
 * <pre>
 * java ... org.eclipse.maynstall.server.LicenseServerStandIn [--port N] [--definition FILE]
 * </pre>
 * With --definition the server URL is written into that server definition file (properties,
 * key com.privavik.pulse.common.server.url), which the command line reads with --server FILE.
 */
public class LicenseServerStandIn {

	public static final String SERVER_URL = "com.privavik.pulse.common.server.url"; //$NON-NLS-1$

	private final HttpServer server;

	private LicenseServerStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(System.getProperty("maynstall.basepath", "/pulse/action/"), this::refuse); //$NON-NLS-1$ //$NON-NLS-2$
		server.start();
	}

	/** Starts a stand-in on the port (0: any free one). */
	public static LicenseServerStandIn start(int port) throws IOException {
		return new LicenseServerStandIn(port);
	}

	public String getURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Sets this server's URL in a server definition file, keeping its other entries. */
	public void writeDefinition(File file) throws IOException {
		Properties properties = new Properties();
		if (file.isFile()) {
			InputStream in = new FileInputStream(file);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		}
		properties.setProperty(SERVER_URL, getURL());
		OutputStream out = new FileOutputStream(file);
		try {
			properties.store(out, "server definition; the licence server is a stand-in that refuses every request"); //$NON-NLS-1$
		} finally {
			out.close();
		}
	}

	public void stop() {
		server.stop(0);
	}

	private void refuse(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		String path = exchange.getRequestURI().getPath();
		String action = path.substring(path.lastIndexOf('/') + 1);
		String body;
		if ("getInstallerBuildAuthorization".equals(action)) { //$NON-NLS-1$
			body = "<response can-create-installers=\"false\" can-create-this-installer=\"false\"/>"; //$NON-NLS-1$
		} else {
			body = "<exception class=\"java.lang.IllegalArgumentException\" message=\"The licence server refuses " //$NON-NLS-1$
					+ action.replaceAll("[^A-Za-z0-9]", "") + ": no licence allows it.\"/>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><maynstall>" + body + "</maynstall>") //$NON-NLS-1$ //$NON-NLS-2$
				.getBytes(StandardCharsets.UTF_8);
		PackCatalogStandIn.send(exchange, 200, "text/xml; charset=UTF-8", bytes); //$NON-NLS-1$
	}

	public static void main(String[] args) throws IOException {
		int port = 0;
		File definition = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if ("--port".equals(args[i])) //$NON-NLS-1$
				port = Integer.parseInt(args[i + 1]);
			else if ("--definition".equals(args[i])) //$NON-NLS-1$
				definition = new File(args[i + 1]);
		}
		LicenseServerStandIn server = start(port);
		if (definition != null)
			server.writeDefinition(definition);
		System.out.println("Licence server stand-in (refuses every request) at " + server.getURL()); //$NON-NLS-1$
	}
}
