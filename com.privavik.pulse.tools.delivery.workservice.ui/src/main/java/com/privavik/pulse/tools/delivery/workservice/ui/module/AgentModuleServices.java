/*
 * Connects an agent module to its delivery server and gives it local services. The constructor
 * builds a web-service client from the module's server URI and authentication key. It registers
 * itself as that client's URI provider, so getURLTo shapes service URLs, and creates a per-server
 * storage folder. hubWebService and hubFileUpload send requests and uploads through that one
 * client, and downloadWithResume fetches files with retries. getMyIP and agentWebServiceURL build
 * the address at which the agent itself can be reached.
 */
package com.privavik.pulse.tools.delivery.workservice.ui.module;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.delivery.ws.FileUploadServiceClient;
import com.privavik.pulse.client.delivery.ws.IDeliveryURIProvider;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;
import com.privavik.pulse.tools.delivery.workservice.api.IAgentModuleServices;
import com.privavik.pulse2.common.util.BinarySignatureService;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.maynstall.client.core.MaynstallClient;
import org.osgi.framework.Version;

public class AgentModuleServices implements IAgentModuleServices, IDeliveryURIProvider {
	private DeliveryWebServiceClient client;
	/**
	 * Folder named host-port under the static storage location; its name is also the input to
	 * getServerUUID.
	 */
	private File moduleStorage;
	private AgentModule module;
	private int serverPort = -1;
	
	public AgentModuleServices(AgentModule module, File staticModuleStorage) {
		this.module = module;
		URI serverURI = module.getServerURI();
		int port = serverURI.getPort();
		if (port <= 0)
			port = "http".equals(serverURI.getScheme()) ? 80 : 443;
		// The client version comes from the pulse.build.qualifier property, with a fixed fallback
		// when the property is unset.
		String qualifier = System.getProperty("pulse.build.qualifier");
		if (qualifier == null)
			qualifier = "4.6.0.unknown";
		client = DeliveryWebServiceClient.clientFor(new MaynstallClient(serverURI.getHost(), port, serverURI.getScheme()));
		client.setClientVersion(Version.parseVersion(qualifier));
		client.setAuthentication(module.getAuthenticationKey());
		client.setURIProvider(this);
		// The folder name depends only on host and port, so every module on the same server and
		// port gets the same folder.
		moduleStorage = new File(staticModuleStorage, serverURI.getHost() + "-" + port);
		moduleStorage.mkdirs();
	}

	public <T extends IDeliveryWebServiceResponse> T hubWebService(
			DeliveryWebServiceRequest<T> request) throws DeliveryException {
		return client.invoke(request);
	}
	
	public UploadedFileIdentifier hubFileUpload(File file, IProgressMonitor monitor) throws DeliveryException, IOException {
		// Files strictly larger than the threshold (default 200 MiB) are uploaded in chunks
		// (default 20 MiB). A 300 MiB file goes in 20 MiB chunks, while a file of exactly 200 MiB
		// goes in one upload.
		if (getSystemLong("com.privavik.secure.big.file.threshold", 200 * 1024 * 1024) < file.length()) {
			int chunkSize = (int)getSystemLong("com.privavik.secure.big.file.chunk.size", 20 * 1024 * 1024);
			return FileUploadServiceClient.getInstance().upload(client, file, chunkSize, monitor);
		} else
			return FileUploadServiceClient.getInstance().upload(client, file, monitor);
	}
	
	/**
	 * Unset, blank or unparseable values give defaultValue; a parse failure is also reported on
	 * standard output.
	 */
	private long getSystemLong(String key, long defaultValue) {
		String stringValue = System.getProperty(key);
		if (stringValue != null) {
			stringValue = stringValue.trim();
			if (stringValue.length() != 0) {
				try {
					return Long.parseLong(stringValue);
				} catch (Exception e) {
					System.out.println("Value for " + key + " was not a number");
					e.printStackTrace();
				}
			}
		}
		return defaultValue;
	}

	public File getLocalStorage() {
		return moduleStorage;
	}

	public String getServerUUID() {
		// Takes the first 10 hex characters of the MD5 of the storage folder name, so the ID stays
		// the same for a given host and port.
		return BinarySignatureService.calculateHexedMD5(getLocalStorage().getName().getBytes()).substring(0, 10);
	}
	
	public URI agentWebServiceAssignHandler(String handlerPath,
			HttpHandler handler) {
		throw new IllegalStateException("Not yet implemented");
	}

	public String getURLTo(WSType type, String servicePath) {
		URI serverURI = module.getServerURI();
		String serverPath = serverURI.getPath();
		if (serverPath == null || serverPath.length() <= 1)
			return null;
		if (servicePath.startsWith("/"))
			servicePath = servicePath.substring(1);
		return URIUtil.toUnencodedString(URIUtil.append(serverURI, servicePath));
	}

	/**
	 * Download a file while supporting resume support
	 * @param source source URI to download
	 * @param target the file to download to
	 * @param monitor progress monitor to update, 1 for 1 downloaded byte
	 * @throws IOException thrown when there is a problem downloading the file
	 */
	public void downloadWithResume(URI source, File target, IProgressMonitor monitor) throws IOException {
		final int ONE_MEG = 1024 * 1024;
		final int FIVE_SECONDS = 5 * 1000;
		final int A_MINUTE = 1000 * 60;
		final int TEN = 10;
		// Starts with 100 units, then is resized to the content length so that one unit stands for
		// one byte.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		// Stays true until the whole file is written and closed, so the outer finally deletes a
		// partial target on any exception.
		boolean deleteOnFailure = true;
		OutputStream fos = null;
		int fetched = 0;
		int contentLength = -1;
		try {
			for (int attempt = 0;; ++attempt) {
				HttpURLConnection conn = (HttpURLConnection)source.toURL().openConnection();
				conn.setReadTimeout(A_MINUTE);
				try {
					// The first request needs a 200 response and a positive Content-Length, which
					// fixes the expected size. Later requests ask for the remaining bytes and need
					// 206: after 4096 of 10000 bytes, the header is Range: bytes=4096-9999.
					if (fetched == 0) {
						if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
							throw new IOException("Expected 200 HTTP OK response code but received " 
									+ conn.getResponseCode() + ": " + source);
						//just first time, retrieve size
						contentLength = conn.getHeaderFieldInt("Content-Length", -1);
						if (contentLength <= 0)
							throw new IOException("No content length returned as part of request: " + source);
						progress.setWorkRemaining(contentLength);
					} else {
						//resume download
						conn.setRequestProperty("Range", "bytes=" + fetched + "-" + (contentLength - 1));
						if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
							throw new IOException("Expected 206 HTTP resume response code but received " 
								+ conn.getResponseCode() + ": " + source);
					}
					// Opened once and kept across attempts, so resumed bytes are appended after
					// those already written.
					if (fos == null)
						fos = new BufferedOutputStream(new FileOutputStream(target), ONE_MEG);
					try {
						InputStream is = conn.getInputStream();
						byte[] data = new byte[ONE_MEG];
						int count;
						while ((count = is.read(data)) >= 0) {
							fos.write(data, 0, count);
							fetched += count;
							progress.worked(count);
						}
					} catch (IOException e) {
						//error reading
						if (attempt < TEN) { //give up after 10 retries
							//log and continue
							Logger.getLogger(AgentModuleServices.class.getName()).log(Level.WARNING,
									"Error downloading file, will retry again in 5 seconds", e);
							//wait a little bit to try again
							try { Thread.sleep(FIVE_SECONDS); } catch (Exception ie) {}
							// Only read errors are retried, after the inner finally disconnects.
							// Attempts 0 to 9 wait 5 seconds and resume, so at most 11 connections
							// are made. A bad response code or a missing length ends the download
							// at once.
							continue;
						} else
							throw e;
					}
					//done or error
					if (fetched != contentLength)
						throw new IOException("Expected " + contentLength + " but received " 
								+ fetched + " bytes: " + source);
					// Closing before deleteOnFailure is cleared means a failed final flush still
					// deletes the target.
					fos.close();
					fos = null;
					deleteOnFailure = false;
					break;
				} finally {
					//close underlying connection
					try {
						conn.disconnect();
					} catch (Exception e) {}
				}
			}
		} finally {
			if (fos != null) {
				try { fos.close(); } catch (IOException e) {}
			}
			if (deleteOnFailure)
				target.delete();
		}
	}

	public String agentWebServiceURL(String servicePath) {
		String ipAddress = getMyIP();
		String url = "http://" + ipAddress + ":" + serverPort;
		if (servicePath != null) {
			if (!servicePath.startsWith("/"))
				url += "/" + servicePath; 
			else
				url += servicePath;
		}
		return url;
	}

	public String getMyIP() {
		String ipAddress = System.getProperty("agent.ipaddress");
		if (ipAddress != null)
			return ipAddress;
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// The agent.ipaddress property skips this search. The search takes the first address
			// of the first interface that is up and not loopback, in platform order, which may be
			// an IPv6 address.
			while (interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (!networkInterface.isLoopback() && networkInterface.isUp()) {
					Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
					if (addresses.hasMoreElements()) {
						InetAddress inetAddress = addresses.nextElement();
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			throw new IllegalStateException("Unable to determine local IP address", e);
		}
		throw new IllegalStateException("No non-loopback IP address was found");
	}
}
