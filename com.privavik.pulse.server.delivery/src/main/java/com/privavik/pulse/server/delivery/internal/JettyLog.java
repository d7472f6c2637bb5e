/*
 * Routes Jetty's logging interface to a java.util.logging logger that writes to rotating files.
 * Debug, info and warn map to FINE, INFO and WARNING, and the Object... variants fill "{}"
 * placeholders through replace(). getLogger() returns this same object for every name, so all
 * Jetty output goes to one set of files. The static fileBase must be set before the first instance
 * is built.
 */
package com.privavik.pulse.server.delivery.internal;

import com.privavik.pulse2.common.util.SingleLineLogFormatter;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Level;

import org.eclipse.jetty.util.log.Logger;

public class JettyLog implements Logger {
	public static String fileBase;
	private java.util.logging.Logger logger ;
	
	public JettyLog() {
		logger = java.util.logging.Logger.getLogger(JettyLog.class.getName());
		try {
			// %g is the generation number. With a 1,000,000-byte limit and 5 generations, output
			// rotates across fileBase-0.log to fileBase-4.log. A failure opening the file aborts
			// construction with a RuntimeException.
			FileHandler handler = new FileHandler(new File(fileBase + "-%g.log").getAbsolutePath(), 1000000, 5);
			handler.setFormatter(new SingleLineLogFormatter(false));
			logger.addHandler(handler);
			// Keeps records away from the root logger's handlers, so Jetty messages appear only in
			// these files.
			logger.setUseParentHandlers(false);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public void debug(String message, Object... args) {
	    logger.log(Level.FINE, replace(message, args));
	}

	public void debug(String message, Throwable thrown) {
        logger.log(Level.FINE, message, thrown);
    }

    public void debug(Throwable thrown) {
        logger.log(Level.FINE, "Exception thrown", thrown);
    }

    public Logger getLogger(String name) {
		return this;
	}

	public String getName() {
		return getClass().getName();
	}

	public void ignore(Throwable thrown) {
	}

    public void info(String message, Object... args) {
        logger.log(Level.INFO, replace(message, args));

	}

    public void info(String message, Throwable thrown) {
        logger.log(Level.INFO, message, thrown);
    }

    public void info(Throwable thrown) {
        logger.log(Level.INFO, "Exception thrown", thrown);
    }

    public boolean isDebugEnabled() {
	    // Always true, so Jetty builds its debug messages. Whether FINE records are written still
	    // depends on the JUL logger's effective level.
	    return true;
	}

	public void setDebugEnabled(boolean enabled) {
	}

	public String toString() {
		return fileBase;
	}

	public void warn(String message, Object... args) {
        logger.log(Level.WARNING, replace(message, args));

	}

	public void warn(String message, Throwable thrown) {
        logger.log(Level.WARNING, message, thrown);
    }

    public void warn(Throwable thrown) {
        logger.log(Level.WARNING, "Exception thrown", thrown);
    }
    
    /**
     * Placeholders are filled left to right, one per argument, so replace("a {} b {}", 1) gives "a
     * 1 b {}". Once no "{}" remains, the leftover arguments are dropped. A null argument becomes
     * the text "null".
     */
    private String replace(String text, Object... args) {
        for (Object value : args) {
            int p = text.indexOf("{}");
            if (p < 0) {
                break;
            }
            StringBuffer buffer = new StringBuffer(text);
            buffer.replace(p, p + 2, value != null ? value.toString() : "null");
            text = buffer.toString();
        }
        return text;
    }
}
