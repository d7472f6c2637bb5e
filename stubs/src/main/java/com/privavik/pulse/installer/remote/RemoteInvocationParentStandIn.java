/* Stand-in for the parent program that runs an installer in remote-invocation mode and follows it, which the repository does not hold; written from the installer's side of the connection (RemoteInvocation in com.privavik.pulse.installer.module.cli). */
package com.privavik.pulse.installer.remote;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Starts an installer in remote-invocation mode and prints what it reports:
 * <pre>
 * java ... com.privavik.pulse.installer.remote.RemoteInvocationParentStandIn [--port N] -- INSTALLER-COMMAND...
 * </pre>
 * It listens on 127.0.0.1 (port N, by default any free one), starts the command with the VM
 * argument -Doneinstall.remote.invocation.port=PORT (after the command's -vmargs, which is added
 * when missing) and reads the installer's connection: the protocol version 1001, then tagged
 * messages (1 begin total work, 2 worked, 3 internal worked, 5 details shown, 6 details hidden,
 * 10 log record: level, message, source class, source method, time). Progress is printed as a
 * percentage, details and log records as lines. It ends with the installer's exit code.
 */
public class RemoteInvocationParentStandIn {

	private double total, done;
	private int shown = -1;

	public static void main(String[] args) throws Exception {
		int port = 0;
		List<String> command = new ArrayList<String>();
		for (int i = 0; i < args.length; i++) {
			if ("--port".equals(args[i]) && command.isEmpty()) {
				port = Integer.parseInt(args[++i]);
			} else if ("--".equals(args[i]) && command.isEmpty()) {
				command.addAll(Arrays.asList(args).subList(i + 1, args.length));
				break;
			}
		}
		if (command.isEmpty()) {
			System.err.println("usage: RemoteInvocationParentStandIn [--port N] -- INSTALLER-COMMAND..."); //$NON-NLS-1$
			System.exit(2);
		}
		System.exit(new RemoteInvocationParentStandIn().run(port, command));
	}

	/** Runs the installer command and follows it; returns its exit code. */
	public int run(int port, List<String> command) throws IOException, InterruptedException {
		try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			List<String> started = new ArrayList<String>(command);
			if (!started.contains("-vmargs")) //$NON-NLS-1$
				started.add("-vmargs"); //$NON-NLS-1$
			started.add(started.indexOf("-vmargs") + 1, "-Doneinstall.remote.invocation.port=" + server.getLocalPort()); //$NON-NLS-1$ //$NON-NLS-2$
			System.out.println("[parent] listening on 127.0.0.1:" + server.getLocalPort() + ", starting " + started); //$NON-NLS-1$ //$NON-NLS-2$
			final Process installer = new ProcessBuilder(started).inheritIO().start();
			Thread follower = new Thread("remote invocation") { //$NON-NLS-1$
				@Override
				public void run() {
					try (Socket socket = server.accept()) {
						follow(new DataInputStream(new BufferedInputStream(socket.getInputStream())));
					} catch (IOException e) {
						if (installer.isAlive())
							System.out.println("[parent] connection lost: " + e); //$NON-NLS-1$
					}
				}
			};
			follower.setDaemon(true);
			follower.start();
			int exit = installer.waitFor();
			server.close();
			follower.join(5000);
			System.out.println("[parent] installer ended with " + exit); //$NON-NLS-1$
			return exit;
		}
	}

	private void follow(DataInputStream in) throws IOException {
		int version = in.readInt();
		System.out.println("[parent] installer connected, protocol " + version); //$NON-NLS-1$
		if (version != 1001)
			throw new IOException("Unknown protocol version " + version); //$NON-NLS-1$
		try {
			while (true) {
				int tag = in.readByte();
				switch (tag) {
				case 1:
					total = in.readInt();
					done = 0;
					shown = -1;
					progress();
					break;
				case 2:
					done += in.readInt();
					progress();
					break;
				case 3:
					done += in.readDouble();
					progress();
					break;
				case 5:
					System.out.println("[parent] details: " + in.readUTF()); //$NON-NLS-1$
					break;
				case 6:
					System.out.println("[parent] details hidden"); //$NON-NLS-1$
					break;
				case 10:
					int level = in.readInt();
					String message = in.readUTF();
					String sourceClass = in.readUTF();
					in.readUTF();
					long millis = in.readLong();
					System.out.println("[parent] log " + java.util.logging.Level.parse(Integer.toString(level)) + " " + new Date(millis) //$NON-NLS-1$ //$NON-NLS-2$
							+ " " + sourceClass + ": " + message); //$NON-NLS-1$
					break;
				default:
					throw new IOException("Unknown message " + tag); //$NON-NLS-1$
				}
			}
		} catch (EOFException end) {
			System.out.println("[parent] installer disconnected"); //$NON-NLS-1$
		}
	}

	private void progress() {
		int percent = total <= 0 ? 0 : (int) Math.min(100, done * 100 / total);
		if (percent != shown) {
			shown = percent;
			System.out.println("[parent] progress " + percent + "%"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
