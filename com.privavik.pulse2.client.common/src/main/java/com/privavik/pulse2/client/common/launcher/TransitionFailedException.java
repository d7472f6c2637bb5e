/*
 * Checked failure of a launcher transition that carries an IStatus. Constructing one has side
 * effects: the status text and any cause's stack trace are logged at WARNING, and the status is
 * sent to the error reporter. Each instance is therefore reported once when it is built, including
 * those created by wrap.
 */
package com.privavik.pulse2.client.common.launcher;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.provisioning.errors.ErrorReportType;
import com.privavik.pulse2.client.common.provisioning.errors.ErrorReporterService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class TransitionFailedException extends CoreException {
    private static final long serialVersionUID = 1011158408082354264L;

    public TransitionFailedException(IStatus status) {
        super(status);
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println(status.toString());
        if (status.getException() != null)
            status.getException().printStackTrace(pw);
        pw.flush();
        Logger.getLogger(TransitionFailedException.class.getName()).log(Level.WARNING,
                "Transition failed due to {0}", sw.toString()); //$NON-NLS-1$
        ErrorReporterService.report(ErrorReportType.OTHER, "Transition failed during installer or launcher flow",
                status);
    }

    /**
     * Wraps an unexpected throwable in an ERROR status whose message carries a tracking ID built
     * from the hex hash codes of the given class name and the transition's class, for example
     * "1a2b:-3c4d", since negative hashes keep their minus sign. The same pair of classes always
     * yields the same ID, so it names the failure site, not the occurrence.
     */
    public static TransitionFailedException wrap(Throwable t, Class<?> clazz, Transition transition) {
        String trackingID = Integer.toString(clazz.getName().hashCode(), 16) + ":"
                + Integer.toString(transition.getClass().toString().hashCode(), 16);
        final String message = MessageFormat.format(DelegatingPropertyService.getInstance()
                .getStringProperty("com.privavik.pulse.launcher.transition.failed.unexpected.message", //$NON-NLS-1$
                        "Pulse could not perform the request.  This issue has been tracked as ID {0}."), //$NON-NLS-1$
                trackingID);

        Status status = new Status(Status.ERROR, "com.privavik.pulse2.client.common.exec", message, t);

        return new TransitionFailedException(status);
    }

}
