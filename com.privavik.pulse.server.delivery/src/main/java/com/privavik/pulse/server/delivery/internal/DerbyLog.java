package com.privavik.pulse.server.delivery.internal;

import java.io.OutputStream;

/**
 * Simple convenience class to handle auditing of derby logs.
 * 
 */
public class DerbyLog {
    /**
     * Read once at class load; only the exact lowercase "true" enables output.
     */
    private static final boolean logEnabled = "true".equals(System.getProperty("derby.log")); //$NON-NLS-1$ //$NON-NLS-2$
    
    /**
     * This stream is to be used in place of an actual output stream for 
     * the Apache Derby framework; its output is discarded unless the
     * "derby.log" system property is "true", in which case it is printed
     * to standard output.
     * 
     */
    public static final OutputStream DEV_NULL = new OutputStream() {
        @Override
        public void write(int b) {
            if (logEnabled) {
                // Each byte is printed as one char, so multi-byte characters are not reassembled.
                System.out.print((char) b);
            }
        }
    };
}
