/* Small stand-in for the pack catalog that the console's Get Packs wizard reads (the maker's catalog can't be had). Written from its callers in this repository (LoadPackInstallersProcessor, GetPacksController): it serves a catalog and the pack files of a local folder. */
package org.eclipse.maynstall.server;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.packs.install.SoftwarePackInstaller;
import com.privavik.pulse.common.delivery.model.packs.install.SoftwarePackInstallers;
import com.privavik.pulse2.common.util.BinarySignatureService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.SortedSet;

/**
 * Serves, on 127.0.0.1, the catalog of a folder at /catalog.xml and its files under /files/. The
 * folder's catalog.xml lists the installers (a {@code pack-installers} document, as the console
 * reads it) with the file name of each pack file as its installer-url; the catalog served gives
 * each the address, size and MD5 checksum of that file, which the console checks after the
 * download.
 * <pre>
 * java ... org.eclipse.maynstall.server.PackCatalogStandIn --folder DIR [--port N]
 * </pre>
 * The console reads the catalog from the server's setting get-packs-url
 * (system-config/server-runtime.xml of the server's data folder).
 */
public class PackCatalogStandIn {

	private final HttpServer server;
	private final File folder;

	private PackCatalogStandIn(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/catalog.xml", this::catalog); //$NON-NLS-1$
		server.createContext("/files/", this::file); //$NON-NLS-1$
		server.start();
	}

	private String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort(); //$NON-NLS-1$
	}

	private void catalog(HttpExchange exchange) throws IOException {
		try {
			SoftwarePackInstallers catalog = DeliveryMarshaller.getInstance().unmarshalFromFile(SoftwarePackInstallers.class,
					new File(folder, "catalog.xml"), false); //$NON-NLS-1$
			locate(catalog.getInstallers());
			locate(catalog.getPopular());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DeliveryMarshaller.getInstance().marshalToOutputStream(catalog, out);
			send(exchange, HttpURLConnection.HTTP_OK, "text/xml", out.toByteArray()); //$NON-NLS-1$
		} catch (Exception e) {
			send(exchange, HttpURLConnection.HTTP_INTERNAL_ERROR, "text/plain", String.valueOf(e.getMessage()).getBytes("UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Gives each installer whose installer-url names a file of the folder that file's address,
	 * size and checksum.
	 */
	private void locate(SortedSet<SoftwarePackInstaller> installers) throws IOException {
		if (installers == null)
			return;
		for (SoftwarePackInstaller installer : installers) {
			File file = installer.getInstallerURL() == null ? null : new File(folder, installer.getInstallerURL());
			if (file != null && file.isFile() && file.getParentFile().equals(folder)) {
				installer.setInstallerURL(base() + "/files/" + file.getName()); //$NON-NLS-1$
				installer.setDownloadSize(file.length());
				installer.setChecksum(BinarySignatureService.calculateHexedMD5(file));
			}
		}
	}

	private void file(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/files/".length()); //$NON-NLS-1$
		File file = new File(folder, name);
		if (name.contains("/") || !file.isFile()) //$NON-NLS-1$
			send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", new byte[0]); //$NON-NLS-1$
		else
			send(exchange, HttpURLConnection.HTTP_OK, "application/octet-stream", Files.readAllBytes(file.toPath())); //$NON-NLS-1$
	}

	/** Answers an exchange with a body (none when empty); the package's stand-ins answer through it. */
	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type); //$NON-NLS-1$
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		File folder = null;
		int port = 0;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if ("--folder".equals(args[i])) //$NON-NLS-1$
				folder = new File(args[i + 1]).getAbsoluteFile();
			else if ("--port".equals(args[i])) //$NON-NLS-1$
				port = Integer.parseInt(args[i + 1]);
		}
		if (folder == null || !new File(folder, "catalog.xml").isFile()) { //$NON-NLS-1$
			System.err.println("usage: PackCatalogStandIn --folder DIR (holding catalog.xml and the pack files) [--port N]"); //$NON-NLS-1$
			System.exit(2);
		}
		PackCatalogStandIn standIn = new PackCatalogStandIn(folder, port);
		System.out.println("Pack catalog at " + standIn.base() + "/catalog.xml"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
