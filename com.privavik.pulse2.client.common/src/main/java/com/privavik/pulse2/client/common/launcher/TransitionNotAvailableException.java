/*
 * Checked exception that adds nothing beyond the four standard Exception constructors; callers
 * tell it apart only by its type.
 */
package com.privavik.pulse2.client.common.launcher;

public class TransitionNotAvailableException extends Exception {
    private static final long serialVersionUID = 2574335707206756029L;

    public TransitionNotAvailableException() {
    }

    public TransitionNotAvailableException(String message) {
        super(message);
    }

    public TransitionNotAvailableException(Throwable cause) {
        super(cause);
    }

    public TransitionNotAvailableException(String message, Throwable cause) {
        super(message, cause);
    }

}
