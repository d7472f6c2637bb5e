/*
 * Routes errors through one shared instance. Every handle overload builds or receives an IStatus,
 * logs it to the logger its ErrorKind selects, and then calls each registered listener in turn;
 * overloads without a kind use IO. Listeners sit in a copy-on-write list, so adding or removing
 * one while handle is looping does not disturb that loop, which sees the listeners present when it
 * began.
 */
package com.privavik.pulse.common.delivery.model.logging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Logs errors to the delivery log of their kind and passes them on to the registered listeners.
 */
public class DeliveryErrorService {

	public static final String PLUGIN_ID = "com.privavik.pulse.common.delivery.model"; //$NON-NLS-1$

	public enum ErrorKind {
		IO, ADMIN, INSTALLER;

		/**
		 * ADMIN and INSTALLER get their own loggers. IO, and any constant without its own case,
		 * falls through to the io logger.
		 */
		Logger getLogger() {
			switch (this) {
			case ADMIN:
				return DeliveryLog.admin();
			case INSTALLER:
				return DeliveryLog.installer();
			default:
				return DeliveryLog.io();
			}
		}
	}

	private static final DeliveryErrorService instance = new DeliveryErrorService();

	private final List<IDeliveryErrorListener> listeners = new CopyOnWriteArrayList<IDeliveryErrorListener>();

	public static DeliveryErrorService getDefault() {
		return instance;
	}

	public void addErrorListener(IDeliveryErrorListener listener) {
		listeners.add(listener);
	}

	public void removeErrorListener(IDeliveryErrorListener listener) {
		listeners.remove(listener);
	}

	public void handle(int severity, int code, String message, Throwable t) {
		handle(severity, code, message, t, ErrorKind.IO);
	}

	public void handle(int severity, int code, String message, Throwable t, ErrorKind kind) {
		handle(new Status(severity, PLUGIN_ID, code, message, t), kind);
	}

	public void handle(IStatus status) {
		handle(status, ErrorKind.IO);
	}

	/**
	 * The log entry is written before any listener is notified. If a listener throws, the loop
	 * stops there and later listeners are not told, although the error has already been logged.
	 */
	public void handle(IStatus status, ErrorKind kind) {
		kind.getLogger().log(toLevel(status.getSeverity()), status.getMessage(), status.getException());
		for (IDeliveryErrorListener listener : listeners) {
			listener.errorOccurred(status);
		}
	}

	/**
	 * Tests bits in order, so the most severe bit wins: ERROR maps to SEVERE before WARNING is
	 * checked. OK, INFO and CANCEL all end as INFO. For example, ERROR|WARNING gives SEVERE.
	 */
	private static Level toLevel(int severity) {
		if ((severity & IStatus.ERROR) != 0)
			return Level.SEVERE;
		if ((severity & IStatus.WARNING) != 0)
			return Level.WARNING;
		return Level.INFO;
	}
}
