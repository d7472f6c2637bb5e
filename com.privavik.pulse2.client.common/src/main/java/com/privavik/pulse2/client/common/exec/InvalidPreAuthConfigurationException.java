package com.privavik.pulse2.client.common.exec;

/**
 *
 * Runtime exception thrown for invalid pre-auth configuration error.
 *
 */
public class InvalidPreAuthConfigurationException extends
        IllegalStateException {

    private static final long serialVersionUID = -1140565164733927982L;

    /**
     * Create exception.
     *
     * @param cause
     *            exception cause
     */
    public InvalidPreAuthConfigurationException(Throwable cause) {
        // Unchecked, so callers need no throws clause; the message is taken from the cause.
        super(cause);
    }

}
