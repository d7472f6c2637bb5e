/*
 * Sends build-log output to java.util.logging under a logger named for the runtime class. Each
 * message is formatted with MessageFormat so that the arguments fill {0}-style placeholders.
 * Messages are logged at INFO, and errors at SEVERE with the exception attached.
 */
package com.privavik.pulse.tools.installer;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JavaLoggingBuildLog implements IBuildLog {

    private Logger logger;
    
    public JavaLoggingBuildLog() {
        logger = Logger.getLogger(this.getClass().getName());
    }
    
    @Override
    public void message(String message, Object ... args) {
        logger.log(Level.INFO, MessageFormat.format(message, args));
    }

    @Override
    public void error(Exception e, String message, Object ... args) {
        logger.log(Level.SEVERE, MessageFormat.format(message, args), e);
    }

}
