/*
 * Relays progress and log records from this process to a parent over a socket on the loopback
 * address, using the port from a system property. A single shared instance opens the connection,
 * writes a protocol version, lowers the root console handler to severe only, and registers itself
 * as a root log handler. Each progress or log call writes a one-byte tag and its fields, then
 * flushes. The first IO failure logs a warning, closes the socket and sets the disconnected flag,
 * which makes all later writes return early.
 */
package com.privavik.pulse.installer.module.cli.progress;

import com.privavik.pulse.installer.log.InstallLog;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Log handler and progress monitor that relays progress and detailed information to the parent process
 */
public class RemoteInvocation extends Handler implements IProgressMonitor {

	private static RemoteInvocation instance;
	private Socket socket;
	private DataOutputStream out;
	private boolean disconnected = false;

	/**
	 * Creates the instance on the first call and returns the same one afterwards. A connection
	 * failure throws from the constructor and leaves no instance stored, so the next call tries
	 * again.
	 */
	public static RemoteInvocation instance() {
		if (instance != null) {
			return instance;
		}

		instance = new RemoteInvocation();
		return instance;
	}

	private RemoteInvocation() {
		try {
			// A missing or non-numeric port property makes parseInt throw; like any connection
			// failure, this is wrapped as IllegalStateException.
			socket = new Socket(InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }),
					Integer.parseInt(System.getProperty("oneinstall.remote.invocation.port")));
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			// protocol version
			out.writeInt(1001);
			out.flush();
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}

		// Only the first ConsoleHandler on the root logger is lowered to SEVERE, so records below
		// that no longer print to the console while this handler forwards them.
		Logger logger = Logger.getLogger("");
		Handler[] handlers = logger.getHandlers();
		for (Handler handler : handlers) {
			if (handler instanceof ConsoleHandler) {
				handler.setLevel(Level.SEVERE);
				break;
			}
		}
		logger.addHandler(this);
		// Records below INFO are not forwarded to the parent.
		setLevel(Level.INFO);
	}

	@Override
	public synchronized void beginTask(String name, int totalWork) {
		if (disconnected) {
			return;
		}
		try {
			// progress begin
			out.writeByte(1);
			out.writeInt(totalWork);
			out.flush();
		} catch (IOException e) {
			handle(e);
		}
	}

	@Override
	public void done() {
		// not supported
	}

	@Override
	public synchronized void internalWorked(double work) {
		if (disconnected) {
			return;
		}

		try {
			// progress internal worked
			out.writeByte(3);
			out.writeDouble(work);
			out.flush();
		} catch (IOException e) {
			handle(e);
		}
	}

	@Override
	public boolean isCanceled() {
		// not supported
		return false;
	}

	@Override
	public void setCanceled(boolean value) {
		// not supported
	}

	@Override
	public void setTaskName(String name) {
		// not supported
	}

	@Override
	public void subTask(String name) {
		// not supported
	}

	@Override
	public synchronized void worked(int work) {
		if (disconnected) {
			return;
		}
		try {
			// progress worked
			out.writeByte(2);
			out.writeInt(work);
			out.flush();
		} catch (IOException e) {
			handle(e);
		}
	}

	/**
	 * Only the first failure is logged. Closing the socket is best effort and its own failure is
	 * ignored. Every caller is synchronized, so the flag is checked and set under the instance
	 * lock.
	 */
	private void handle(IOException ex) {
		if (disconnected) {
			return;
		}

		InstallLog.io().log(Level.WARNING, "Fatal error relaying status to parent from remote invocation", ex);
		disconnected = true;
		try {
			socket.close();
		} catch (Exception ex2) {
		}
	}

	@Override
	public synchronized void publish(LogRecord record) {
		// Parameters are substituted with MessageFormat; for example, the pattern "Running up to
		// [{0}] processors" with 4 becomes "Running up to [4] processors".
		Object[] objs = record.getParameters();
		String message = null;
		if (objs == null || objs.length == 0) {
			message = record.getMessage();
		} else {
			message = MessageFormat.format(record.getMessage(), objs);
		}

		if (disconnected) {
			return;
		}
		try {
			// log record
			out.writeByte(10);
			// The level is sent as its numeric value, for example 800 for INFO.
			out.writeInt(record.getLevel().intValue());
			// a record may lack a message or its source; the wire carries them as empty strings
			out.writeUTF(message == null ? "" : message);
			out.writeUTF(record.getSourceClassName() == null ? "" : record.getSourceClassName());
			out.writeUTF(record.getSourceMethodName() == null ? "" : record.getSourceMethodName());
			out.writeLong(record.getMillis());
			out.flush();
		} catch (IOException e) {
			handle(e);
		}
	}

	@Override
	public void flush() {
		// not supported
	}

	@Override
	public void close() throws SecurityException {
		// not supported
	}

	public synchronized void showProgressDetailsMessage(String details) {
		if (disconnected) {
			return;
		}

		try {
			// progress details on
			out.writeByte(5);
			// Text whose encoded form exceeds 65535 bytes makes writeUTF throw an IOException,
			// which disconnects the relay.
			out.writeUTF(details);
			out.flush();
		} catch (IOException e) {
			handle(e);
		}
	}

	public synchronized void hideProgressDetailsMessage() {
		if (disconnected) {
			return;
		}
		
		try {
			// progress details off
			out.writeByte(6);
			out.flush();
		} catch (IOException e) {
			handle(e);
		}
	}

}
