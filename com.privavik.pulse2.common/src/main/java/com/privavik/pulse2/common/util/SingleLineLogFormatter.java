/*
 * Formats java.util.logging records as text: each call builds one string from the record's time,
 * level, logger name and message, and ends it with the platform line separator.
 */
package com.privavik.pulse2.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats a log record on one line: time, level, logger and message, then the stack trace if
 * asked for.
 */
public class SingleLineLogFormatter extends Formatter {

	private final boolean includeStackTraces;

	public SingleLineLogFormatter(boolean includeStackTraces) {
		this.includeStackTraces = includeStackTraces;
	}

	@Override
	public String format(LogRecord record) {
		StringBuilder sb = new StringBuilder();
		// A new SimpleDateFormat is made per record because that class is not thread-safe, so one
		// shared instance would need locking.
		sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis()))).append(' ') //$NON-NLS-1$
				.append(record.getLevel()).append(' ').append(record.getLoggerName()).append(": ").append(formatMessage(record)); //$NON-NLS-1$
		if (record.getThrown() != null) {
			sb.append(" [").append(record.getThrown()).append(']'); //$NON-NLS-1$
			if (includeStackTraces) {
				StringWriter sw = new StringWriter();
				record.getThrown().printStackTrace(new PrintWriter(sw));
				// Without stack traces only the throwable's toString stays on the line; with them
				// the trace starts on the next line.
				sb.append(System.lineSeparator()).append(sw);
			}
		}
		return sb.append(System.lineSeparator()).toString();
	}
}
