/*
 * Pairs each Windows service-control error code with its message text, and getErrorMessage turns a
 * raw numeric code into that text by scanning the constants.
 */
package com.privavik.pulse.common.service;

/**
 * Windows system error codes that the service control manager reports, with their messages.
 */
public enum WindowsErrorCodes {
    /**
     * Codes are not contiguous (1057, 1059, 1064, 1065 and 1068 are absent), so lookup goes by the
     * stored code, never by ordinal.
     */
    ERROR_SERVICE_REQUEST_TIMEOUT(1053, "The service did not respond to the start or control request in a timely fashion."),
    ERROR_SERVICE_NO_THREAD(1054, "A thread could not be created for the service."),
    ERROR_SERVICE_DATABASE_LOCKED(1055, "The service database is locked."),
    ERROR_SERVICE_ALREADY_RUNNING(1056, "An instance of the service is already running."),
    ERROR_SERVICE_DISABLED(1058, "The service cannot be started because it is disabled."),
    ERROR_SERVICE_DOES_NOT_EXIST(1060, "The specified service does not exist as an installed service."),
    ERROR_SERVICE_CANNOT_ACCEPT_CTRL(1061, "The service cannot accept control messages at this time."),
    ERROR_SERVICE_NOT_ACTIVE(1062, "The service has not been started."),
    ERROR_FAILED_SERVICE_CONTROLLER_CONNECT(1063, "The service process could not connect to the service controller."),
    ERROR_SERVICE_SPECIFIC_ERROR(1066, "The service has returned a service-specific error code."),
    ERROR_PROCESS_ABORTED(1067, "The process terminated unexpectedly."),
    ERROR_SERVICE_LOGON_FAILED(1069, "The service did not start due to a logon failure.");

    private final int code;
    private final String message;

    private WindowsErrorCodes(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Returns null for a code that is not listed.
     */
    public static String getErrorMessage(int code) {
        // Linear scan over the twelve constants; codes are distinct, so the first match is the
        // only one.
        for (WindowsErrorCodes ec : values()) {
            if (ec.code == code) {
                return ec.message;
            }
        }
        // Any unlisted code, such as 1057, falls through to null, which callers must check.
        return null;
    }
}
