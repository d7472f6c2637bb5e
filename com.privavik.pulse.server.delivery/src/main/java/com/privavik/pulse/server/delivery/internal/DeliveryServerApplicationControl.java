package com.privavik.pulse.server.delivery.internal;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * Utility class to control the application. Contains the logic to manager the
 * control file and perform the shutdown operation.
 * 
 */
public class DeliveryServerApplicationControl {
	private static final String ARG_STOP = "--stop";

	private static final String CONTROL_FILENAME = ".control";

	/**
	 * Reply byte that stopLocalServer() takes as a clean shutdown.
	 */
	public static final int SHUTDOWN_SUCCESS = 42;

	/**
	 * Length of the shutdown sequence in characters, which is also its length in bytes;
	 * readShutdownSequence() sizes its buffer to it.
	 */
	private static final int SHUTDOWN_SEQUENCE_LENGTH = 128;

	private static final DeliveryServerApplicationControl instance = new DeliveryServerApplicationControl();

	private static final String SHUTDOWN_PORT = "shutdown.port";

	private static final String SERVICES_PORT = "services.port";

	private static final String SHUTDOWN_SEQUENCE = "shutdown.sequence";

	private static final String SERVER_VERSION = "server.version";

	private static final String DATAFILES_SEQUENCE = "datafiles.sequence";

	private Logger logger;

	private File controlFile;

	private DeliveryServerApplicationControl() {
	}

	/**
	 * Returns the singleton instance of this utility class.
	 * 
	 */
	public static DeliveryServerApplicationControl getInstance() {
		return instance;
	}

	/**
	 * Initializes the logger and the control file for this instance.
	 * 
	 * @param regeneratePortsAndSequence
	 *            when true regenerates the shutdown sequence and clears the
	 *            stored tcp/ip ports.
	 * @param logger
	 *            the logger to be used.
	 * @throws IOException
	 *             when the control file cannot be created.
	 */
	public void initialize(boolean regeneratePortsAndSequence, Logger logger)
			throws IOException {
		this.logger = logger;

		File file = getControlFile();
		if (!file.exists()) {
			// An empty control file is created on first use so that later reads find a file.
			file.createNewFile();
			logger.info("Created server control file at "
					+ file.getAbsolutePath());
		} else {
			logger.info("Server control file is at " + file.getAbsolutePath());
		}

		// If required clean the ports and regenerate the shutdown sequence.
		if (regeneratePortsAndSequence) {
			Map<String, String> entriesToUpdate = new TreeMap<String, String>();
			// Stored ports are removed along with the new sequence. Until setShutdownPort()
			// records a port again, stopLocalServer() treats the server as not running.
			entriesToUpdate.put(SHUTDOWN_SEQUENCE, generateShutdownSequence());
			Set<String> entriesToRemove = new TreeSet<String>();
			entriesToRemove.add(SERVICES_PORT);
			entriesToRemove.add(SHUTDOWN_PORT);

			storeControlProperties(entriesToUpdate, entriesToRemove);
		}
	}

	private String generateShutdownSequence() {

		// Creates a string with random content
		byte[] buffer = new byte[SHUTDOWN_SEQUENCE_LENGTH];
		new SecureRandom().nextBytes(buffer);

		// Now maps every byte into a lowercase character between 'b' and 'z'.
		for (int i = 0; i < SHUTDOWN_SEQUENCE_LENGTH; i++) {
			byte b = buffer[i];
			// A signed byte modulo 13 lies in -12..12. Adding 'a' + 13 (110) gives 98..122, which
			// is 'b'..'z'. For example -12 becomes 'b', 0 becomes 'n' and 12 becomes 'z'.
			b = (byte) (b % 13);
			b = (byte) (b + 'a' + 13);
			buffer[i] = b;
		}

		// Produce this string with the right type
		return new String(buffer);
	}

	/**
	 * Stops the local server if it is running. If it's not, returns imediately
	 * 
	 * @throws SecurityException
	 *             if the Virtual Machine security denies any step of the
	 *             interaction.
	 * @throws IOException
	 *             when the loopback address cannot be resolved.
	 */
	public void stopLocalServer(IApplicationContext applicationContext)
			throws SecurityException, IOException {
		if (logger == null) {
			throw new IllegalStateException(
					"initialize(Logger) must be called first");
		}
		logger.info("Shutting down the local provisioning server");
		// Only the loopback address is contacted, so only a server on the same machine can be
		// stopped.
		InetAddress ip = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
		String portString = getControlProperty(SHUTDOWN_PORT);
		String shutdownSequence = getControlProperty(SHUTDOWN_SEQUENCE);
		// A missing or empty port or sequence means there is nothing to contact, so nothing is
		// sent.
		if (portString == null || portString.length() == 0
				|| shutdownSequence == null || shutdownSequence.length() == 0) {
			DeliveryLog.io().log(Level.INFO,
					"Local server is not running, ignoring stop request.");
			return;
		}

		// A non-numeric port throws NumberFormatException, which the IOException handler below
		// does not catch.
		int port = Integer.parseInt(portString);
		logger.info("Connecting to " + ip + ":" + port + ".");
		try {
			Socket socket = new Socket(ip, port);
			try {
				InputStream input = socket.getInputStream();
				OutputStream output = socket.getOutputStream();

				logger.info("Sending the shutdown sequence.");
				StreamServices
						.copy(new ByteArrayInputStream(shutdownSequence
								.getBytes("UTF-8")), output);
				output.flush();

				// Only one reply byte is read. Anything but SHUTDOWN_SUCCESS, including -1 for a
				// connection closed without a reply, is only logged as a warning.
				int returnCode = input.read();
				if (returnCode != SHUTDOWN_SUCCESS) {
					logger.warning("Local server did not shut down cleanly: "
							+ returnCode);
				} else {
					logger.info("Local server has been shut down.");
				}
			} finally {
				socket.close();
			}
		} catch (IOException e) {
			// log but do not propagate
			logger
					.log(
							Level.WARNING,
							"Local server terminated communications early, expected a shutdown code",
							e);
		}
	}

	/**
	 * Finds the control file. The control file is by default the .control file
	 * located in the data area of the install location. The location can be
	 * overridden with the pulse.control.file system propery.
	 * 
	 * @throws IOException
	 *             when the control file cannot be created.
	 */
	private File getControlFile() throws IOException {
		if (logger == null) {
			throw new IllegalStateException(
					"initialize(Logger) must be called first");
		}
		// Resolved once and cached; later changes to pulse.control.file are ignored.
		if (controlFile == null) {
			controlFile = createControlFile();
		}
		return controlFile;
	}

	private File createControlFile() throws IOException {
		// If the user specified the location of the control file, use it. Use
		// the default location otherwise.
		String controlLocation = System.getProperty("pulse.control.file");
		File control = null;
		if (controlLocation != null) {
			control = new File(controlLocation);
		}

		if (control == null) {
			// TODO Check if this is ok when the installation is not Eclipse
			// based.
			Location installLocation = Platform.getInstallLocation();
			URL controlAreaLocation = installLocation
					.getDataArea(CONTROL_FILENAME);
			control = new File(controlAreaLocation.getFile());

		}

		File parentDirectory = control.getAbsoluteFile().getParentFile();
		// Missing parent directories are created. If that fails, an IOException is thrown here
		// instead of a later write failing.
		if (!parentDirectory.isDirectory()) {
			parentDirectory.mkdirs();
			if (!parentDirectory.isDirectory()) {
				throw new IOException(
						"Could not initialize directories needed to create the control file.");
			}
		}

		return control;
	}

	/**
	 * Checks whether the application was invoked in the shutdown mode.
	 * 
	 * @param applicationContext
	 *            the application context as received by the caller.
	 * @return true if the application was invoked in the shutdown mode, false
	 *         otherwise.
	 */
	public boolean isShutdownRequest(IApplicationContext applicationContext) {
		@SuppressWarnings("unchecked")
		Map<String, ?> args = applicationContext.getArguments();
		if (args == null || args.isEmpty()) {
			return false;
		}

		String[] applicationArgs = (String[]) args.get("application.args");
		if (applicationArgs == null) {
			return false;
		}

		for (String arg : applicationArgs) {
			// "--stop" anywhere in the application arguments selects shutdown mode.
			if (ARG_STOP.equals(arg)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts the asynchronous thread that listens for shutdown requests.
	 */
	public void startShutdownListener() {
		Thread shutdownListener = new Thread(new ShutdownListener(logger));
		// Daemon thread, so the listener does not keep the JVM running.
		shutdownListener.setDaemon(true);
		shutdownListener.start();
	}

	private Properties readControlProperties() {
		Properties props = new Properties();
		try {
			loadControlProperties(props);
		} catch (IOException e) {
			// If the file cannot be read, whatever was loaded is returned. Stores read the file
			// separately and fail instead of rewriting it from partial content.
			logger.log(Level.WARNING,
					"Could not read previous control properties",
					e);
		}
		return props;
	}

	private Properties loadControlProperties(Properties props) throws IOException {
		InputStream inputStream = new BufferedInputStream(
				new FileInputStream(getControlFile()));
		try {
			props.load(inputStream);
		} finally {
			inputStream.close();
		}
		return props;
	}

	/**
	 * Reads the shutdown sequence from a socket. The sequence is returned as
	 * the string's byte buffer.
	 * 
	 * @param shutdownSocket
	 *            the shutdown socket.
	 * @return the shutdown sequence.
	 * @throws IOException
	 *             when there is a problem reading the character sequence from
	 *             the socket.
	 */
	public static byte[] readShutdownSequence(Socket shutdownSocket)
			throws IOException {
		// Every generated character is in 'b'..'z' and takes one byte, so the stored sequence is
		// SHUTDOWN_SEQUENCE_LENGTH bytes.
		byte[] bytes = new byte[SHUTDOWN_SEQUENCE_LENGTH];
		InputStream inputStream = shutdownSocket.getInputStream();
		StreamServices.fill(inputStream, bytes);
		return bytes;
	}

	/**
	 * Saves the specified services port in the control file.
	 * 
	 * @param port
	 *            the port on which the services are running.
	 * @throws IOException
	 *             when the port cannot be saved into the control file.
	 */
	public void setServicesPort(int port) throws IOException {
		Map<String, String> entriesToUpdate = new TreeMap<String, String>();
		entriesToUpdate.put(SERVICES_PORT, String.valueOf(port));
		storeControlProperties(entriesToUpdate, null);
	}

	/**
	 * Returns the shutdown sequence as a byte buffer suitable for comparison
	 * with the one sent from the client that contacts the shutdown port.
	 * 
	 * @return the shutdown sequence.
	 */
	public byte[] getShutdownSequence() {
		// This uses the default charset while stopLocalServer() sends UTF-8. For 'b'..'z'
		// characters both give the same bytes under an ASCII-compatible default.
		return getControlProperty(SHUTDOWN_SEQUENCE).getBytes();
	}

	private String getControlProperty(String key) {
		Properties properties = readControlProperties();
		return properties.getProperty(key);
	}

	/**
	 * Saves the specified shutdown port in the control file.
	 * 
	 * @param port
	 *            the port on which the shutdown server is running.
	 * @throws IOException
	 *             when the port cannot be saved into the control file.
	 */
	public void setShutdownPort(int port) throws IOException {
		Map<String, String> entriesToUpdate = new TreeMap<String, String>();
		entriesToUpdate.put(SHUTDOWN_PORT, String.valueOf(port));
		storeControlProperties(entriesToUpdate, null);
	}

	/**
	 * Returns the last server sequence number. Returns null if the sequence is
	 * unknown or malformed.
	 * 
	 * @return the last server sequence number, or null if the sequence is
	 *         unknown or malformed.
	 */
	public Long getLastServerSequenceNumber() {
		String value = getControlProperty(DATAFILES_SEQUENCE);
		// Absent and non-numeric values both yield null; only the malformed case is logged.
		if (value == null) {
			return null;
		}
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException ex) {
			DeliveryLog.io().log(Level.WARNING, "Malformed Data Files Sequence",
					ex);
			return null;
		}
	}

	/**
	 * Stores the last data file sequence number.
	 * 
	 * @param sequenceNumber
	 *            the last sequence number.
	 * @throws IOException
	 *             when the control file cannot be written.
	 */
	public void setLastServerSequenceNumber(long sequenceNumber)
			throws IOException {
		Map<String, String> entriesToUpdate = new TreeMap<String, String>();
		entriesToUpdate.put(DATAFILES_SEQUENCE, String.valueOf(sequenceNumber));
		storeControlProperties(entriesToUpdate, null);
	}

	private void storeControlProperties(Map<String, String> entriesToUpdate,
			Set<String> entriesToRemove) throws IOException {
		Properties properties = loadControlProperties(new Properties());
		// Updates are applied before removals, so a key named in both ends up removed.
		if (entriesToUpdate != null) {
			for (Map.Entry<String, String> update : entriesToUpdate.entrySet()) {
				properties.put(update.getKey(), update.getValue());
			}
		}
		if (entriesToRemove != null) {
			for (String key : entriesToRemove) {
				properties.remove(key);
			}
		}

		File file = getControlFile();
		// Written to .control-new beside the control file first; the original is replaced only
		// once it has been deleted.
		File newFile = new File(file.getParentFile(), CONTROL_FILENAME + "-new");
		OutputStream stream = new BufferedOutputStream(new FileOutputStream(
				newFile));
		try {
			properties.store(stream, "Generated file. DO NOT MODIFY!");
		} finally {
			stream.close();
		}

		// only replace the file if the old one was deleted
		if (file.delete()) {
			if (!newFile.renameTo(file)) {
				throw new IOException("Unable to replace .control file with "
						+ newFile.getAbsolutePath());
			}
		} else {
			// When the old file cannot be deleted, the update is dropped and an IOException
			// reaches the caller; the control file keeps its old content.
			DeliveryLog.io().log(Level.SEVERE,
					"Unable to update .control file. Is it read only?");
			newFile.delete();
			throw new IOException("Unable to update .control file.");
		}
	}

	/**
	 * Updates the server version.
	 * 
	 * @param version
	 *            the server version.
	 * @throws IOException
	 *             when the control file cannot be written with the new version.
	 */
	public void setVersion(String version) throws IOException {
		Map<String, String> entriesToUpdate = new TreeMap<String, String>();
		// A null version is stored as the text "null".
		entriesToUpdate.put(SERVER_VERSION, String.valueOf(version));
		storeControlProperties(entriesToUpdate, null);
	}
}
