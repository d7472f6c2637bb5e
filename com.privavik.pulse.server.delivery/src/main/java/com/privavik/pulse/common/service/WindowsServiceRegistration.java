/*
 * Connects the server to the Windows service controller through a native library. starting()
 * registers this object as a shutdown participant and passes the service name to the native
 * doStarting. started() schedules a ping job every three seconds and calls the native doStarted on
 * a daemon thread. stopped() calls doStopped. A ServiceState field enforces that order, and each
 * public entry point first checks that the library loaded. The library is loaded once in the
 * static initializer, only on win32, picking a 32- or 64-bit build by architecture.
 */
package com.privavik.pulse.common.service;

import com.privavik.pulse.client.common.fileutil.DiskServices;
import com.privavik.pulse.client.common.fileutil.LibraryLoader;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.server.delivery.internal.DeliveryServerActivator;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * It is possible to configure this server to run as a Windows Service.
 */
public class WindowsServiceRegistration implements IShutdownParticipant {

    /**
     * Lifecycle driven by the methods below: starting() moves UNINITIALIZED to STARTING, started()
     * moves it to RUNNING, stopped() to STOPPING, and fireStopEvent() to STOPPED.
     */
    public static enum ServiceState {
        UNINITIALIZED,
        STARTING,
        RUNNING,
        STOPPING,
        STOPPED;
    }

    private static final boolean DEBUG = false;

    private static final WindowsServiceRegistration instance= new WindowsServiceRegistration();

    private static boolean initialized = false;
    /**
     * True only after the native library loaded; the native methods are guarded by it because
     * calling them without the library throws UnsatisfiedLinkError.
     */
    private static boolean jniAvailable;

    private long stopEvent;

    private FireAliveJob aliveJob;

    private ServiceState state = ServiceState.UNINITIALIZED;

    private static enum WindowsServiceControlCodes {
        SERVICE_CONTROL_STOP(0x00000001),
        SERVICE_CONTROL_PAUSE(0x00000002),
        SERVICE_CONTROL_CONTINUE(0x00000003),
        SERVICE_CONTROL_INTERROGATE(0x00000004),
        SERVICE_CONTROL_SHUTDOWN(0x00000005),
        SERVICE_CONTROL_PARAMCHANGE(0x00000006),
        SERVICE_CONTROL_NETBINDADD(0x00000007),
        SERVICE_CONTROL_NETBINDREMOVE(0x00000008),
        SERVICE_CONTROL_NETBINDENABLE(0x00000009),
        SERVICE_CONTROL_NETBINDDISABLE(0x0000000A),
        SERVICE_CONTROL_PRESHUTDOWN(0x0000000F);

        private int code;

        private WindowsServiceControlCodes(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Linear search over the constants; returns null for any code that is not one of them.
         */
        public static WindowsServiceControlCodes getMatchingCode(int matchCode) {
            for (WindowsServiceControlCodes ec : values()) {
                if (ec.getCode() == matchCode) {
                    return ec;
                }
            }
            return null;
        }
    }

    static {
        initialize();
    }

    public static WindowsServiceRegistration  getInstance() {
        return instance;
    }

    /**
     * Cleared when the service controller cannot be reached, which turns started(), stopped(),
     * alive() and startServiceRunnable() into no-ops.
     */
    private boolean serviceFunctionsAvailable = true;

    private Runnable serviceRunnable;

    private WindowsServiceRegistration() {
    }

    private native void doStarting(String serviceName);
    
    private native void doStarted();

    private native void doStopped();

    private native void doAlive();

    private static native void doInit();

    public void starting(String serviceName, Runnable serviceRunnable) {
        this.serviceRunnable = serviceRunnable;
        if (!jniAvailable) {
            throw new IllegalStateException("The service dll could not be found");
        }
        // Only the first call gets past here; any later call throws because state has left
        // UNINITIALIZED.
        if (state != ServiceState.UNINITIALIZED) {
            throw new IllegalStateException("Can only call starting(String) once: " + state);
        }
        state = ServiceState.STARTING;

        // Registered as soon as state is STARTING and before the native call, so this participant
        // is already in the shutdown list even if doStarting throws.
        ShutdownService.getInstance().addShutdownParticipant(this);
        try {
            doStarting(serviceName);
        } catch (Throwable e) {
            // This message disables all later service calls instead of letting them fail. Any
            // other failure is only logged, and state stays STARTING.
            if ("ERROR_FAILED_SERVICE_CONTROLLER_CONNECT".equals(e.getMessage())) {
                serviceFunctionsAvailable = false;
                DeliveryLog.io().warning("Service functions not available, skipping service calls");
            } else {
                DeliveryLog.io().log(Level.SEVERE, "Unable to notify Windows Service that server is starting up", e);
            }
        }
    }

    public void started() {
        if (!jniAvailable) {
            throw new IllegalStateException("The service dll could not be found");
        }
        // Checked before the state, so with service functions disabled the state stays STARTING
        // and no ping job or thread is created.
        if (!serviceFunctionsAvailable) {
            return;
        }
        if (ServiceState.STARTING != state) {
            throw new IllegalStateException("Can only call started() after starting(String): " + state);
        }
        state = ServiceState.RUNNING;
        aliveJob = new FireAliveJob();
        aliveJob.setSystem(true);
        // First ping runs three seconds from now; FireAliveJob reschedules itself with the same
        // delay after each run.
        aliveJob.schedule(3000l);
        Thread t = new Thread(new StartedServiceRunnable());
        t.setDaemon(true);
        t.start();
    }

    public void stopped() {
        if (!jniAvailable) {
            throw new IllegalStateException("The service dll could not be found");
        }
        if (!serviceFunctionsAvailable) {
            return;
        }
        // Already stopped, for example when shutdown was started from fireStopEvent(), so a
        // repeated call does nothing.
        if (ServiceState.STOPPED == state) {
            return;
        }
        if (ServiceState.RUNNING != state) {
            throw new IllegalStateException("Can only call stopped() when running or stopped: " + state);
        }
        state = ServiceState.STOPPING;
        doStopped();
    }

    /**
     * Marks STOPPED before starting the shutdown, so when ShutdownService calls stopped() on this
     * participant it returns at once instead of calling doStopped.
     */
    private void fireStopEvent() {
        state = ServiceState.STOPPED;
        aliveJob.cancel();
        ShutdownService.getInstance().shutdown();
    }

    private static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        // On any other OS no library is loaded and jniAvailable stays false, so the public service
        // methods throw IllegalStateException.
        if (!"win32".equals(Platform.getOS())) {
            return;
        }
        // System.load and System.loadLibrary tie a library to the class loader of the class that
        // calls them, so the calls are made from a class loaded alongside this one, letting these
        // native methods bind.
        LibraryLoader libLoader = new LibraryLoader(DeliveryServerActivator.getDefault().getBundle()) {

            @Override
            protected void systemLoadLibrary(String library) throws UnsatisfiedLinkError {
                System.loadLibrary(library);
            }

            @Override
            protected void systemLoad(String filename) throws UnsatisfiedLinkError {
                System.load(filename);
            }
            
        };
        try {
            if ("x86".equals(Platform.getOSArch())) {
                libLoader.loadLibrary("service32");
            } else {
                libLoader.loadLibrary("service64");
            }
            jniAvailable = true;
        } catch (UnsatisfiedLinkError e) {
            Logger.getLogger(DiskServices.class.getName()).log(Level.SEVERE, "Unable to load the service library for external process invocation", e);

        }
        if (jniAvailable) {
            doInit();
        }
    }

    public void alive() {
        if (!jniAvailable) {
            throw new IllegalStateException("The service dll could not be found");
        }
        if (!serviceFunctionsAvailable) {
            return;
        }
        doAlive();
    }

    /**
     * Stopped after participants with a lower weight.
     */
    public int getWeight() {
        // Fixed at 100: participants with lower weights stop before this one and higher weights
        // after it.
        return 100;
    }

    /**
     * Log a service event. If code is non-zero then it is interpreted as a system
     * error code.
     */
    @SuppressWarnings("unused")
    private void logServiceEvent(String description, int code) {
        // Codes that match a service control code are not logged at all. 0 is logged as info and
        // any other value as severe, with the text from WindowsErrorCodes added when it returns
        // one.
        if (null != WindowsServiceControlCodes.getMatchingCode(code)) {
            return;
        }
        if (code == 0) {
            DeliveryLog.io().info("Service Event: [" + description + "]");
        } else {
            String error = WindowsErrorCodes.getErrorMessage(code);
            if (error == null) {
                DeliveryLog.io().severe("Service Event: [" + description + "] error code [" + code + "]");
            } else {
                DeliveryLog.io().severe("Service Event: [" + description + "] error code [" + code + "] which maps to [" + error + "]");
            }
        }
    }

    /**
     * Runs the service runnable on a new thread while the service is starting.
     */
    private void startServiceRunnable() {
        if (!jniAvailable) {
            throw new IllegalStateException("The service dll could not be found");
        }
        if (!serviceFunctionsAvailable) {
            return;
        }
        // Starts the runnable only while state is STARTING; in any other state nothing happens.
        if (state == ServiceState.STARTING) {
            new Thread(new SafeRunnable(serviceRunnable)).start();
        }
    }

    public class SafeRunnable implements Runnable {
        private final Runnable delegate;

        public SafeRunnable(Runnable delegate) {
            this.delegate = delegate;
        }

        /**
         * Catches Throwable so that a failure in the delegate is logged instead of ending the
         * thread with an uncaught exception.
         */
        public void run() {
            try {
                DeliveryLog.io().info("Shutting down windows service");
                delegate.run();
            } catch (Throwable t) {
                DeliveryLog.io().log(Level.SEVERE, "Windows Service quit unexpectedly: " + t, t);
            }
        }
    }


    public class FireAliveJob extends Job {
        public FireAliveJob() {
            super("Service Alive Ping");
        }
        protected IStatus run(IProgressMonitor monitor) {
            // Once cancel() has been called, the job returns without pinging or rescheduling,
            // which ends the ping cycle.
            if (monitor.isCanceled()) {
                return Status.OK_STATUS;
            }
            try {
                alive();
            } catch (Throwable e) {
                DeliveryLog.io().log(Level.SEVERE, "Could not notify Windows Service that server is alive", e);
            }
            schedule(3000l);
            return Status.OK_STATUS;
        }
    }

    public class StartedServiceRunnable implements Runnable {
        public void run() {
            try {
                doStarted();
            } catch (Throwable e) {
                DeliveryLog.io().log(Level.SEVERE, "Unable to notify Windows Service that server is up and running", e);
            }
        }
    }
}
