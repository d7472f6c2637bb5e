package com.privavik.pulse.installer.log;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The installer's loggers; they write to the folder that the system property
 * com.privavik.pulse.installer.log.directory names (default: the temporary folder), into
 * install.log or the file that com.privavik.pulse.installer.log.pattern names, its {0} the time
 * the program started (an installed admin console's config.ini gives both).
 */
public final class InstallLog {

	private static final Logger ROOT = Logger.getLogger("com.privavik.pulse.installer");
	private static File location;
	private static Handler handler;

	static {
		try {
			File dir = new File(System.getProperty("com.privavik.pulse.installer.log.directory", System.getProperty("java.io.tmpdir")));
			dir.mkdirs();
			location = new File(dir, MessageFormat.format(System.getProperty("com.privavik.pulse.installer.log.pattern", "install.log"),
					new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date())));
			handler = new FileHandler(location.getAbsolutePath(), true);
			handler.setFormatter(new SimpleFormatter());
			ROOT.addHandler(handler);
		} catch (IOException e) {
			ROOT.warning("No installer log file: " + e);
		}
	}

	private InstallLog() {
	}

	public static Logger sequence() {
		return Logger.getLogger("com.privavik.pulse.installer.sequence");
	}

	public static Logger io() {
		return Logger.getLogger("com.privavik.pulse.installer.io");
	}

	public static Logger install() {
		return Logger.getLogger("com.privavik.pulse.installer.install");
	}

	public static Logger copy() {
		return Logger.getLogger("com.privavik.pulse.installer.copy");
	}

	/**
	 * The log file, after writing out what is buffered.
	 */
	public static synchronized File getLocationAndFlush() throws IOException {
		if (handler == null) {
			throw new IOException("The installer log could not be opened");
		}
		handler.flush();
		return location;
	}
}
