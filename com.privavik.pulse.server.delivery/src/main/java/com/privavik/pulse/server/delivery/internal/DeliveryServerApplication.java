/*
 * Runs the delivery server as an Equinox application, or stops a running one when the launch
 * context is a shutdown request. Startup runs in a fixed order: it checks that the listening port
 * is free, sets up log files and server extensions, and sets up persistence from a config file
 * whose keys are mapped to JPA and EclipseLink names. It then starts the web service bundles and
 * Jetty, optionally pings itself over HTTP, and publishes a startup alert. After that the startup
 * thread blocks in a wait loop until shutdown() clears isRunning and notifies it. In Windows
 * service mode the same startInternal sequence runs inside StartApplicationRunnable, which stores
 * its result in serviceResult.
 */
package com.privavik.pulse.server.delivery.internal;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.alert.SystemNotificationIdentifier;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.common.service.ShutdownService;
import com.privavik.pulse.common.service.WindowsServiceRegistration;
import com.privavik.pulse.server.delivery.common.DeliveryServerExtensionRegistry;
import com.privavik.pulse.server.delivery.common.DeliveryServerURIsService;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.model.EntityManagerServices;
import com.privavik.pulse.server.delivery.stats.RecordSystemStatsJob;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.PulseBuild;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.client.updatesite.injector.UpdateSitesCacheService;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.http.ConnectionSettings;
import com.privavik.pulse2.common.util.ProcessMonitor;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.equinox.http.jetty.JettyConfigurator;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.eclipse.maynstall.common.util.DeploymentDefaults;
import org.osgi.framework.Bundle;

public class DeliveryServerApplication implements IApplication {
    /**
     * getDatabaseProperties reads this file name under /etc unless the sdc.configfile system
     * property names another path.
     */
    public static final String CONFIG_FILENAME = "server.conf";
    public static final String CONFIG_FILE = "/etc/" + CONFIG_FILENAME;
    public static final String VM_CONFIG_FILE_PROPERTY = "sdc.configfile";
    /**
     * Keys read from the config file. getEclipseLinkPropsMap copies the nine connection keys to
     * their JPA or EclipseLink names. The target and SQL debug keys are also published as system
     * properties by loadSystemPropertiesforPlatform.
     */
    public final static String DB_TARGET = "pulse.jdbc.target.database";
    public final static String DB_DRIVER = "pulse.jdbc.driver";
    public final static String DB_URL = "pulse.jdbc.url";
    public final static String DB_USER = "pulse.jdbc.user";
    public final static String DB_PASSWORD = "pulse.jdbc.password";
    public final static String DB_MAX_READ_CON = "pulse.jdbc.read_connections.max";
    public final static String DB_MIN_READ_CON = "pulse.jdbc.read_connections.min";
    public final static String DB_MAX_WRITE_CON = "pulse.jdbc.write-connections.max";
    public final static String DB_MIN_WRITE_CON = "pulse.jdbc.write-connections.min";
    public final static String DB_SQL_DEBUG = "pulse.sql.debug";
    /**
     * Id of the Jetty instance that startInternal starts through JettyConfigurator.
     */
    static final String JETTY_SERVER_ID = "DELIVERY";
    /**
     * The ping endpoint must return this text as its first line, or the loopback check in
     * startInternal ends the process.
     */
    private static final Object ALIVE_MESSAGE = "I'm alive";

    static Logger statsLogger;
    
    /**
     * Set true just before the wait loop in startInternal and cleared by shutdown(). The loop
     * checks it again each time its 30 second wait ends or notifyAll wakes it.
     */
    private boolean isRunning;
    /**
     * Taken from the pulse.disable.database system property. When true, startInternal tells
     * EventsService and never sets up the entity manager factories.
     */
    private boolean disableDatabaseAccess;
    /**
     * Holds the return value of startInternal when StartApplicationRunnable runs it.
     * startAsService returns whatever value it holds at that point.
     */
    private Object serviceResult;
    /**
     * True only when server.installation.asService is "true" and the platform reports win32.
     */
    private boolean startAsService;

    /**
     * Entry point with two branches. A shutdown request only sets up logging and asks the control
     * object to stop the local server. Any other launch registers shutdown participants and runs
     * startInternal, either directly or through the Windows service adapter.
     */
    public Object start(IApplicationContext context) throws Exception {
        List list = Arrays.asList((String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS));
        // The && binds tighter than the ||. The flag is true when neither -console nor -consolelog
        // is among the arguments, or when sdc.shutdown.console.handler is "true". A true flag
        // later removes the root ConsoleHandlers. For example, arguments containing -console with
        // the property unset give false, so console output is kept.
        boolean consoleLogging = list.indexOf("-console") == -1
                && list.indexOf("-consolelog") == -1
                || "true".equals(System.getProperty("sdc.shutdown.console.handler"));
        System.setProperty("java.awt.headless", "true");

        final DeliveryServerApplicationControl control = DeliveryServerApplicationControl.getInstance();
        // A shutdown request is handled entirely in this branch and never reaches the startup code
        // below.
        boolean isShutdownRequest = control.isShutdownRequest(context);
        if (isShutdownRequest) {
            // The log directory comes from sdc.logdir, or defaults to the deployment base dir plus
            // /logs under the user's home. startInternal repeats the same rule.
            String logdirPath = System.getProperty("sdc.logdir", new File(System.getProperty("user.home"), DeploymentDefaults.getBaseDir() + "/logs").getAbsolutePath()); 
            File log_dir = new File(logdirPath);
            if (!log_dir.exists()) {
                log_dir.mkdirs();
            }
            initializeLoggers(log_dir, consoleLogging);

            final Logger logger = Logger.getLogger("com.privavik.pulse.server.delivery");
            try {
                // This path passes false to initialize, where startInternal passes true. Any
                // failure while stopping is only logged, and the method still returns EXIT_OK.
                control.initialize(false, logger);
                control.stopLocalServer(context);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Could not stop the local server", e);
            }

            return EXIT_OK;
        }

        try {
            disableDatabaseAccess = "true".equals(System.getProperty("pulse.disable.database"));
            startAsService = "true".equals(System.getProperty("server.installation.asService"))
            && "win32".equals(Platform.getOS());
            
            //register shutdown participants
            registerShutdownParticipants();
            
            if(startAsService) {
                return startAsService(context);
            } else {
                return startInternal(context);
            }
        } catch (Throwable e) {
            // Any Throwable, including errors from parsing properties, is logged here, and the
            // application still reports EXIT_OK.
            Logger.getLogger("com.privavik.pulse.server.delivery").log(
                Level.SEVERE, "Delivery Center server failed to start cleanly", e);
        }
        return EXIT_OK;
    }

    private Object startAsService(IApplicationContext context) {
        // Hands startup to the Windows service adapter under the service name "privavik_sdc". The
        // runnable calls startInternal and records its result in serviceResult.
        WindowsServiceRegistration.getInstance().starting("privavik_sdc", new StartApplicationRunnable(context));
        return serviceResult;
    }
    
    protected void registerShutdownParticipants() {
        ShutdownService.getInstance().addShutdownParticipant(new StopPluginContributionsParticipant());   
        ShutdownService.getInstance().addShutdownParticipant(new ServerShutdownParticipant(this));
        ShutdownService.getInstance().addShutdownParticipant(new JettyShutdownParticipant());
    }

    /**
     * Performs the full startup and then blocks until shutdown(). Required inputs are the
     * server.hostname and listening.port system properties and an existing data directory. A
     * missing hostname or port throws, a missing data directory returns EXIT_OK early, and a busy
     * port or a failed loopback check calls System.exit(1).
     */
    private Object startInternal(final IApplicationContext context) throws Exception {
        System.out.println();

        
        String version = System.getProperty("pulse.build.qualifier", DeliveryServerActivator.getDefault().getBundle().getVersion().toString());
        System.out.println("Delivery Center Server version "+ version);
        System.out.println();        

        boolean consoleLogging;
        // Unlike start, this reads the launcher's eclipse.commands property and matches
        // case-insensitively. The precedence is the same: (no -consolelog and no -console) or the
        // override property. When eclipse.commands is absent, console handlers are removed.
        String eclipseCommands = System.getProperty("eclipse.commands");
        if (eclipseCommands != null) {
            consoleLogging = eclipseCommands.toLowerCase().indexOf("-consolelog") == -1
                    && eclipseCommands.toLowerCase().indexOf("-console") == -1
                    || "true".equals(System.getProperty("sdc.shutdown.console.handler"));
        } else {
            consoleLogging = true;
        }

        String hostname = System.getProperty("server.hostname");
        if (hostname == null) {
            throw new IllegalArgumentException("server.hostname must be configured");
        }
        // The hostname is published in DeploymentDefaults so other components that read those
        // defaults can see it.
        DeploymentDefaults.getDeploymentDefaults().setProperty("server.hostname", hostname);
        
        String httpport = System.getProperty("listening.port");
        if (httpport == null) {
        	throw new IllegalArgumentException("http.listening.port must be configured");
        }
        // A non-numeric port throws NumberFormatException here. start catches it as a Throwable
        // and logs it.
        final int port = Integer.parseInt(httpport);
        //set up the server controlServerURI
        DeliveryServerURIsService.getInstance().setControlServerURI(
            URIUtil.fromString("http://" + hostname + ":" + httpport));

        try {
            ServerSocket socket;
            // Trial bind of the listening port. If the bind succeeds the socket is closed at once.
            // If it fails, another process holds the port and the server exits with status 1.
            if (isBindLocalhost()) {
                final int listeningPort = Integer.parseInt(httpport);
                // The four bytes {127, 0, 0, 1} form the IPv4 loopback address. 256 is the backlog
                // of pending connections for this trial socket.
                final byte[] localhostIP = new byte[4];
                localhostIP[3] = 1;
                localhostIP[0] = (byte)127;
                socket = new ServerSocket(listeningPort, 256, InetAddress.getByAddress(localhostIP));
            }  else {
                socket = new ServerSocket(Integer.parseInt(httpport));
            }
            
            // immediately closing as just checking if a Server instance is running
            socket.close();
        } catch (IOException ioe) {
            DeliveryLog.io().log(
                Level.SEVERE, "Unable to bind to port " + httpport + ". " + "Is another instance of SDC Server running?", ioe);
            // Shutdown participants run before System.exit(1). The return statement only satisfies
            // the compiler.
            ShutdownService.getInstance().shutdown();
            System.exit(1);
            return new Integer(1);
        }
        
        // publish the port in the deployment defaults
        DeploymentDefaults.getDeploymentDefaults().setProperty(
                "http.port", httpport);
        //Limit jre hostnames lookup caching
        Security.setProperty("networkaddress.cache.ttl" , "45");

        String logdirPath = System.getProperty("sdc.logdir", new File(System.getProperty("user.home"), DeploymentDefaults.getBaseDir() + "/logs").getAbsolutePath()); 
        File log_dir = new File(logdirPath);
        if (!log_dir.exists()) {
            log_dir.mkdirs();
        }
        initializeLoggers(log_dir, consoleLogging);
        // Raises these loggers to FINEST only when no logging config file was given, so a supplied
        // file keeps control of levels.
        if (System.getProperty("java.util.logging.config.file") == null) {
            // Raise logging levels
            Logger.getLogger("org.eclipse.maynstall").setLevel(Level.FINEST);
            Logger.getLogger("com.privavik.pulse").setLevel(Level.FINEST);
            Logger.getLogger("com.privavik.pulse2").setLevel(Level.FINEST);
        }
        
        final Logger logger = Logger.getLogger("com.privavik.pulse.server");
        logger.log(Level.INFO, "Provisioning Server started at {0}; logging to {1}", new Object[] {
            new Date(), logdirPath }); 

        // Only schedules the hooks job. The hooks run asynchronously while startup continues.
        initiatePostStartupHooks();
        
        //loads server extensions
        enableServerExtensions();
        
        logger.log(Level.INFO, "Provisioning Server initializing listeners for incoming connections");
        // Initialize the control object before setting its version and starting its shutdown
        // listener.
        DeliveryServerApplicationControl.getInstance().initialize(true, logger);
        DeliveryServerApplicationControl.getInstance().setVersion(version);
        DeliveryServerApplicationControl.getInstance().startShutdownListener();

        // Switches the thread context class loader to this bundle's loader for the reflective
        // bundle calls, persistence and Jetty startup below. The finally block restores the
        // original loader on every exit from this try, including the early returns.
        ClassLoader originalTCCL = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());

        try {
            if (disableDatabaseAccess) {
                EventsService.getInstance().setDisableDatabaseAccess(true);
            }
            else {
                //initialize Entity Manager from JPA Activator
                initializeEntityManagerFactories();
            }
            
            //install empty properties
            DelegatingPropertyService.setInstance(new EmptyProperties());

            // Outgoing client traffic targets this server itself over loopback on the same port,
            // with no proxy data and the three loopback host names.
            String backendUrl = "http://127.0.0.1:" + port;
            URI serverURI = new URI(backendUrl);
            CommunicationsServices.setActiveConnectionSettings(new ConnectionSettings(
                CommunicationsServices.getLibrary("com.privavik.pulse2.common.http.native"), new IProxyData[0], new String[] {
                    "localhost", "127.0.0.1", "::1" }, serverURI), false);
            CommunicationsServices.setActiveServerURI(serverURI);
            PropertyServices.disableServerAccess();
            
            String dataDirPath = System.getProperty("com.privavik.pulse.server.delivery.data.dir");
            // A missing or nonexistent data directory only prints to stderr and returns EXIT_OK.
            // By then Jetty is not started, but persistence may already be set up.
            if(dataDirPath == null) {
                System.err.println("ERROR: " + "com.privavik.pulse.server.delivery.data.dir" + " must be set.");
                return EXIT_OK;
            }
            File dataDir = new File(dataDirPath);
            if(!dataDir.exists()) {
                System.err.println("ERROR: " + "com.privavik.pulse.server.delivery.data.dir" + " ["
                    + dataDirPath + "] does not exist.");
                return EXIT_OK;
            }
            // Stores the absolute form back into the property, so readers later in startup see an
            // absolute path.
            System.setProperty("com.privavik.pulse.server.delivery.data.dir", dataDir.getAbsolutePath());

            // Each start deletes work/temp/Common/configuration under the data directory if it
            // exists. A failure is logged and startup continues.
            File tempDir = new File(dataDir, "work/temp");
            if (tempDir.isDirectory()) {
            	File entitlementTempDir = new File(tempDir, "Common/configuration");
            	if (entitlementTempDir.isDirectory()) {
            		try {
            			deleteFile(entitlementTempDir);
            		} catch (Throwable t) {
            			DeliveryLog.io().log(Level.SEVERE, "Can not clean "  + entitlementTempDir.getAbsolutePath(), t);
            		}
            	}
            }
            
            Bundle wsBundle = Platform.getBundle("com.privavik.pulse.server.delivery.ws");
            // START_TRANSIENT starts the bundle for this run without recording it as persistently
            // started.
            wsBundle.start(Bundle.START_TRANSIENT);
            
            // The class is loaded through the bundle and earlyStartup is called with a null
            // target, so it must be a public static no-argument method.
            Class startupClass = wsBundle.loadClass("com.privavik.pulse.server.delivery.ws.StartupService");
            Method method = startupClass.getMethod("earlyStartup");
            method.invoke(null);
            
            //set up the core path for updates
            PulseClientPaths.initializeDirect(tempDir);
            //initialize P2Provider
            P2Provider.initialize();
            //disable updates site cache
            UpdateSitesCacheService.setEnabled(false);

            // The action client routes calls over plain HTTP to this server's own port on
            // loopback.
            DeliveryPulseClient client = new DeliveryPulseClient("127.0.0.1", port, "http");
            //route Maynstall actions through the local delivery client
            MaynstallActionServices.getInstance().setMaynstallClient(client);

            Properties httpProperties = new Properties();
            
            //Jetty Trace logging
            if (System.getProperty("jetty.trace") != null) {
                try {
                    File traceFile = new File(System.getProperty("jetty.trace"));
                    if (traceFile.getParentFile() != null) {
                        traceFile.getParentFile().mkdirs();
                    }
                    DeliveryLog.io().log(
                        Level.WARNING, "Enabled Jetty trace log to " + System.getProperty("jetty.trace"));
                    JettyLog.fileBase = System.getProperty("jetty.trace");
                    System.setProperty("VERBOSE", "true");
                    System.setProperty("DEBUG", "true");
                    System.setProperty("org.mortbay.log.class", JettyLog.class.getName());
                } catch (Exception e) {
                    DeliveryLog.io().log(Level.WARNING, "Unable to enable Jetty log trace", e);
                }
            }

            //load services from web module
            Class wsExportedClass = wsBundle.loadClass("com.privavik.pulse.server.delivery.ws.StartupService");
            Method serviceMethod = wsExportedClass.getMethod("startup");
            serviceMethod.invoke(null);
            
            // Only the HTTP settings are filled in here, so the Jetty instance starts without
            // HTTPS.
            enableHTTP(port, httpProperties);
            //start jetty
            JettyConfigurator.startServer(JETTY_SERVER_ID, (Dictionary) httpProperties);
            
            //record the services port
            DeliveryServerApplicationControl.getInstance().setServicesPort(port);
            
            //Ensure that org.eclipse.equinox.http.registry is started
            Bundle registryBundle = Platform.getBundle("org.eclipse.equinox.http.registry");
            // Started explicitly after Jetty, as the comment above states.
            registryBundle.start(Bundle.START_TRANSIENT);
        } finally {
            Thread.currentThread().setContextClassLoader(originalTCCL);
        }

        logger.log(Level.INFO, "Provisioning Server {0} now waiting for requests on port {1}", new Object[] {
        	version, Integer.valueOf(port) });
        // The JVM shutdown hook only logs, and it runs after System.exit as well as on normal
        // termination.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                logger.log(Level.INFO, "Provisioning Server has been shut down");
            }
        }));
        
        //start the Myeclipse web services
        Bundle myeclipseWSBundle = Platform.getBundle("com.privavik.pulse.server.delivery.myeclipse.ws");
        myeclipseWSBundle.start(Bundle.START_TRANSIENT);
        
        URI controlServerURI = DeliveryServerURIsService.getInstance().getControlServerURI();
        String controlServerStringURI = URIUtil.toUnencodedString(controlServerURI);

        //verify can connect back to ourself
        if (isLoopEnabled()) {
        	try {
        		String testURL;
        		if (isBindLocalhost()) {
        			testURL = "http://127.0.0.1:" + httpport + "/ws/admin/ping";
        		} else {
        			testURL = controlServerStringURI + "/ws/admin/ping";
        		}
        		URLConnection connection = new URL(testURL).openConnection();
        		BufferedReader reader = null;
        		try {
        			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        			String line = reader.readLine();
        			// Any first line other than the alive text is treated as a misconfigured
        			// server: it is logged, shutdown runs and the process exits with status 1.
        			if (!line.equals(ALIVE_MESSAGE)) {
        				DeliveryLog.io().log(
        						Level.SEVERE, "Unable to verify connectivity back to ourself; " +
        								"server not setup correctly - failed connect to "  +
        								controlServerStringURI + ": " + line);
        				ShutdownService.getInstance().shutdown();
        				System.exit(1);
        				return new Integer(1);
        			} else {
        				DeliveryLog.io().log(Level.INFO, "Server is alive; validated connection to " + testURL);
        			}
        		} finally {
        			// The reader is closed on both the success and failure paths. The error exit
        			// inside the try still runs this close before System.exit.
        			if (reader != null) {
        				reader.close();
        			}
        		}
        	} catch (IOException ioe) {
        		DeliveryLog.io().log(
        				Level.SEVERE, "Unable to verify connectivity back to ourself; " +
        						"server not setup correctly - failed connect to " + controlServerStringURI, ioe);
        		ShutdownService.getInstance().shutdown();
        		System.exit(1);
        		return new Integer(1);
        	}
        }
        
        // Announces that the server is up. The alert id is the server session id, and the start
        // and stop times are both the current time.
        Alert pulseAlert = new Alert();
        pulseAlert.setId(ServerSessionServices.getInstance().getServerSessionID());
        pulseAlert.setStartedAt(System.currentTimeMillis());
        pulseAlert.setStoppedAt(System.currentTimeMillis());
        String pulseVersion = PulseBuild.getVersion(new String[] {
            "com.privavik.pulse.server.delivery",
        });            
        pulseAlert.setStatus(new Status(
            IStatus.INFO,
            "com.privavik.pulse.server.delivery", "SDC server up: v" + pulseVersion));
        pulseAlert.setIdentifier(new SystemNotificationIdentifier());
        
        AlertEvent event = new AlertEvent();
        event.setAlert(pulseAlert);
        EventsService.getInstance().publish(event);

        setInstaller7zDirectory();
        
        // Delay of 5 * 60 * 1000 = 300000 ms, so the first temp cleanup runs five minutes after
        // startup.
        new TempFileCleanupJob().schedule(5 * 60 * 1000);
        
        /* we're all set up, tell the windows service adapter */
        if (startAsService) {
            WindowsServiceRegistration.getInstance().started();
        }
        
        int counter = 0;
        isRunning = true;
        // Keeps the application thread alive. Each pass waits up to 30 seconds or until shutdown()
        // notifies. The counter reaches 10 after ten passes, so roughly every 300 seconds it is
        // reset and System.gc() is requested.
        while (isRunning) {
            if (counter >= 10) {
                counter = 0;
                System.gc();
            }
            counter++;

            synchronized (this) {
                wait(1000 * 30);
            }
        }
        
        return EXIT_OK;
    }

    /**
     * Deletes a file, or a directory tree depth first. Null and nonexistent paths do nothing. The
     * boolean results of delete are ignored, so entries that cannot be removed stay, and their
     * parent directory then stays too.
     */
    public static void deleteFile(File file) {
    	if (file == null) {
    		return;
    	}
    	if (file.isFile()) {
    		file.delete();
    		return;
    	}
    	if (!file.isDirectory()) {
    		return;
    	}
    	File[] subFiles = file.listFiles();
    	if (subFiles != null) {
    		for (File subFile : subFiles) {
    			if (subFile.isDirectory()) {
    				deleteFile(subFile);
    			} else {
    				subFile.delete();
    			}
    		}
    	}
    	file.delete();
    }

    /**
     * Finds the extensions directory in this order. First the extensions.dir property. Otherwise
     * the data dir's system-config/private/server-extensions, if it has entries. Otherwise the
     * install location's "extensions" data area, if that is non-empty. If neither non-empty
     * directory is found, the empty or missing private directory is used.
     */
    private void enableServerExtensions() {
        File dataDir = null;
        String extensionDir = System.getProperty("com.privavik.pulse.server.delivery.extensions.dir");
        if (extensionDir != null) {
        	dataDir = new File(extensionDir);
        } else {
            dataDir = new File(System.getProperty("com.privavik.pulse.server.delivery.data.dir"));
            File extensionsDir = new File(dataDir, "system-config/private/server-extensions");
            boolean noExtensions = false;
            if ( ! extensionsDir.isDirectory()) {
            	noExtensions = true;
            } else {
            	File[] subFiles = extensionsDir.listFiles();
            	noExtensions = subFiles == null || subFiles.length == 0;
            }
            if (noExtensions) {
            	try {
            		// The install area URL is resolved to a local file. If resolving throws
            		// IOException, a warning is logged and no extensions are loaded.
            		File runtimeexts = new File(FileLocator.toFileURL(Platform.getInstallLocation().getDataArea("extensions")).getFile());
            		if (runtimeexts.isDirectory()) {
            			File[] subFiles = runtimeexts.listFiles();
            			if (subFiles != null && subFiles.length > 0) {
            				extensionsDir = runtimeexts;
            			}
            		}
            	} catch (IOException e) {
            		DeliveryLog.io().log(
            				Level.WARNING,
            				"Could not automatically determine extensions directory, extensions will be ignored. " +
            				"Set com.privavik.pulse.server.delivery.extensions.dir in your configuration/config.ini and restart the server.", 
            				e);
            		return;
            	}
            }
            dataDir = extensionsDir;
        }
        // An explicitly configured directory that does not exist ends up here too, and only a
        // warning is logged.
        if (!dataDir.isDirectory()) {
        	DeliveryLog.io().warning("Specified extensions directory does not exist [" + 
                dataDir.getAbsolutePath() + "], extensions will not be loaded.");
            return;
        }
        
        DeliveryServerExtensionRegistry registry = DeliveryServerExtensionRegistry.getInstance();
        try {
            // Any IOException from the registry is logged as severe and does not stop startup.
            registry.loadExtensions(dataDir);
        } catch (IOException e) {
            DeliveryLog.io().log(Level.SEVERE, "Could not load server extensions from [" + 
                dataDir.getAbsolutePath() + "]", e);
        }
    }
    
    /**
     * Adds two rotating file handlers to the root logger. The summary log takes INFO and above in
     * up to 5 files of 1,000,000 bytes, named server-summary-0.log to -4.log through %g. The
     * detail log takes everything in 5 files of 10,000,000 bytes. It also starts the system stats
     * job writing into the same directory.
     */
    private void initializeLoggers(File log_dir, boolean consoleLogging) throws SecurityException, IOException {
        if(consoleLogging) {
            // Console handlers are removed before the file handlers are added, so with the flag
            // set root output goes only to the files.
            removeGlobalHandlers();
        }
        
        FileHandler serverSummaryLog = new FileHandler(new File(log_dir, "server-summary-%g.log").getAbsolutePath() , 1000000 , 5);
        serverSummaryLog.setFormatter(new SimpleFormatter());
        Logger.getLogger("").addHandler(serverSummaryLog);
        
        FileHandler serverDetailedPulseLog = new FileHandler(
            new File(log_dir, "server-details-%g.log").getAbsolutePath(), 10000000, 5);
        serverDetailedPulseLog.setFormatter(new SimpleFormatter());
        Logger.getLogger("").addHandler(serverDetailedPulseLog);
  
        serverSummaryLog.setLevel(Level.INFO);
        serverDetailedPulseLog.setLevel(Level.FINEST);
        
        configureHtmlParserLogger();
        
        RecordSystemStatsJob job = new RecordSystemStatsJob();
        job.startMonitoring(log_dir);
    }

    /**
     * Removes only ConsoleHandler instances from the root logger and leaves any other handlers
     * attached.
     */
    private void removeGlobalHandlers() {
        Logger globalLogger = Logger.getLogger(""); //clear the global handler to be re-hooked to our files
        Handler[] handlers = globalLogger.getHandlers();
        for(Handler h: handlers ) {
            if(h instanceof ConsoleHandler) {
                globalLogger.removeHandler(h);
            }
        }
    }

    private void configureHtmlParserLogger() {
        // Jericho HTML parser logging is fully off unless the marketplace debug property is
        // "true".
        if("true".equals(System.getProperty("com.privavik.pulse.delivery.marketplace.debug"))) {
            Logger.getLogger("net.htmlparser.jericho").setLevel(Level.FINEST);
        } else {
            Logger.getLogger("net.htmlparser.jericho").setLevel(Level.OFF);
        }
    }

    /**
     * HTTP is on by default and is turned off only when the listening.enabled property parses as
     * false. http.host is set to loopback only when server-runtime.xml requests localhost binding;
     * otherwise no host is placed in the properties.
     */
    private void enableHTTP(int port, Dictionary httpProperties) {
        if (Boolean.parseBoolean(System.getProperty("com.privavik.pulse.server.http.listening.enabled" , "true"))) {
            httpProperties.put("http.enabled", true);
            httpProperties.put("http.port", port);
            if (isBindLocalhost()) {
                httpProperties.put("http.host", "127.0.0.1");
            }
        } else {
            httpProperties.put("http.enabled", false);
            System.err.println("HTTP service is disabled.");
        }
    }

    /**
     * Fills the HTTPS entries of the Jetty properties. A blank keystore path, an unreadable
     * keystore file or a blank password sets https.enabled to false, prints the reason to stderr
     * and returns before any ssl.* entries are set.
     */
    protected void enableHTTPS(int port, Dictionary httpProperties) {
        String keyStorePath = null;
        String keyStorePassword = null;
        String keyPassword = null;
        Properties properties = DeliveryServerProperties.getPulseServerProperties();
        
        //check if there is a valid configured keystore path
        keyStorePath = properties.getProperty("com.privavik.pulse.ssl.keystore");
        if (keyStorePath == null || keyStorePath.trim().length() == 0) {
            httpProperties.put("https.enabled", false);
            System.err.println("com.privavik.pulse.ssl.keystore property was not set, " +
                "cannot enable HTTPS");
            System.err.println("HTTPS service is disabled.");
            return;
        }
        
        final File keyStoreFile = new File(keyStorePath).getAbsoluteFile();
        if (!keyStoreFile.canRead()) {
            httpProperties.put("https.enabled", false);
            System.err.println("Could not read the SSL keystore at " + keyStorePath);
            System.err.println("HTTPS service is disabled.");
            return;
        }
        
        keyStorePassword = properties.getProperty("com.privavik.pulse.ssl.alias.password");
        if (keyStorePassword == null || keyStorePassword.trim().length() == 0) {
            httpProperties.put("https.enabled", false);
            System.err.println("com.privavik.pulse.ssl.alias.password property was not set, " +
                "cannot enable HTTPS");
            System.err.println("HTTPS service is disabled.");
            return;
        }

        keyPassword = properties.getProperty("com.privavik.pulse.ssl.keystore");

        if (keyPassword == null || keyPassword.trim().length() == 0) {
            httpProperties.put("https.enabled", false);
            System.err.println("com.privavik.pulse.ssl.keystore property was not set, " +
                "cannot enable HTTPS");
            System.err.println("HTTPS service is disabled.");
            return;
        }

        
        httpProperties.put("ssl.keystore", keyStoreFile.getAbsolutePath());
        httpProperties.put("ssl.password", keyStorePassword);
        httpProperties.put("ssl.keypassword", keyPassword);
        // HTTPS is on by default. When enabled, https.port is the port passed in.
        if (Boolean.parseBoolean(System.getProperty("com.privavik.pulse.server.https.listening.enabled", "true"))) {
            httpProperties.put("https.enabled", true);
            int finalPort = 1305;
            try {
                finalPort =port;
            }
            catch (Exception e) {
                System.err.println("Invalid https port set on properties file, using default port (1306).");
            }
            httpProperties.put("https.port", finalPort);
        }  
        else {
            httpProperties.put("https.enabled", false);
            System.err.println("HTTPS service is disabled.");
            return;
        }
    }

    /**
     * Each call creates a new job instance, so that instance's status list and error count start
     * empty.
     */
    private void initiatePostStartupHooks() {
        PostStartupHooksJob job = new PostStartupHooksJob();
        job.schedule();
    }
    
    /**
     * This job looks for all jobs under the extension point "org.eclipse.maynstall.common.util.postStartupHook" and sets them in motion.
     * Advisable to use an IExecutableExtensionFactory
     */
    private final class PostStartupHooksJob extends Job {
        
        /**
         * Accumulated by run and never reset, so the statuses describe every run of this job
         * instance.
         */
        List<Status> statuses = new ArrayList();
        int numErrors = 0;
        
        private PostStartupHooksJob() {
            super("postStartupHooks");
        }

        /**
         * Creates and schedules one job for each configuration element of the post-startup hook
         * extension point. Elements that fail to instantiate are recorded and skipped. For
         * example, three elements with one failure give numErrors 1, three statuses and an ERROR
         * MultiStatus saying 1 job failed. Two successful elements give an OK status mentioning 2
         * jobs.
         */
        @Override
        protected IStatus run(IProgressMonitor monitor) {
            IExtensionRegistry reg = Platform.getExtensionRegistry();
            IExtensionPoint extensionPoint = reg.getExtensionPoint("org.eclipse.maynstall.common.util.postStartupHook");
            for(IExtension e: extensionPoint.getExtensions()){
                for(IConfigurationElement ce : e.getConfigurationElements()){
                    Job job = null;
                    try {
                        job = (Job) ce.createExecutableExtension("job");
                    } catch (CoreException e1) {
                        statuses.add(new Status(IStatus.ERROR, "com.privavik.pulse.server.delivery", "Error creating job :: " + ce.getAttribute("job"), e1));
                        numErrors++;
                        continue;
                    }
                    job.schedule();
                    statuses.add(new Status(IStatus.OK, "com.privavik.pulse.server.delivery", "Job - " + ce.getAttribute("job") + " created and scheduled")); 
                }
            }
            if(numErrors>0){
                return new MultiStatus("com.privavik.pulse.server.delivery", IStatus.ERROR, statuses.toArray(new IStatus[statuses.size()]), 
                        "There was an error starting " + numErrors + " jobs", null);
            }
            return new MultiStatus("com.privavik.pulse.server.delivery", IStatus.OK, statuses.toArray(new IStatus[statuses.size()]), 
                    "There were no errors starting " + statuses.size() + " jobs", null);
        }
        
    }

    
    /**
     * The framework's stop request uses the same path as shutdown().
     */
    public void stop() {
        shutdown();
    }

    /**
     * Clears the flag first, then calls notifyAll while holding the monitor the wait loop sleeps
     * on. The loop therefore wakes at once, sees false and returns EXIT_OK, instead of waiting out
     * the rest of its 30 seconds.
     */
    public void shutdown() {
        isRunning = false;
        synchronized (this) {
            notifyAll();
        }
    }
    
    /**
     * Starts the project's JPA bundle and the two EclipseLink persistence bundles for this run,
     * then takes the Activator class's loader. The database properties are written in
     * properties-file format into a byte buffer and passed as a stream with that loader under the
     * name "SDC".
     */
    private void initializeEntityManagerFactories() throws Exception {
        Bundle jpaBundle = Platform.getBundle("com.privavik.pulse.server.delivery.jpa");
        jpaBundle.start(Bundle.START_TRANSIENT);
        Platform.getBundle("org.eclipse.persistence.jpa").start(Bundle.START_TRANSIENT);
        Platform.getBundle("org.eclipse.persistence.jpa.osgi").start(Bundle.START_TRANSIENT);
        Class jpaClass = jpaBundle.loadClass("com.privavik.pulse.server.delivery.jpa.internal.Activator");
        ClassLoader jpaClassLoader = jpaClass.getClassLoader();
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        SortedProperties props = new SortedProperties();
        props.putAll(getDatabaseProperties());
        props.store(baos, null);
        
        EntityManagerServices.initializeFromStream(new ByteArrayInputStream(baos.toByteArray()), "SDC", jpaClassLoader);
    }
    
    /**
     * Loads the config file, sets the platform system properties and adds the JPA and EclipseLink
     * aliases. If the embedded-db property is "true", the connection settings are then overwritten
     * with embedded Derby values. A missing file, or any load failure, throws
     * IllegalStateException.
     */
    public static Properties getDatabaseProperties() {
        SortedProperties props = new SortedProperties();
        
        String configFileProperty = System.getProperty(VM_CONFIG_FILE_PROPERTY, CONFIG_FILE);
        File configFile = new File(configFileProperty);
        if (!configFile.exists()) {
            throw new IllegalStateException("Unable to find a valid configuration file at " + configFileProperty);
        }
        
        try {
            props.load(configFile);
            loadSystemPropertiesforPlatform(props);
        }
        catch (Exception e) {
            throw new IllegalStateException ("Unable to find a valid configuration file at " + configFileProperty, e);
        }
        
        // Mapped keys are added beside the originals. For example, pulse.jdbc.url=X in the file
        // adds javax.persistence.jdbc.url=X, and pulse.jdbc.url stays. Keys absent from the file
        // add nothing.
        HashMap<String , String> map = getEclipseLinkPropsMap();
        Set<String> props_keys =  map.keySet();
        for(String key: props_keys) {
            String eclipse_link_proper_key = map.get(key);
            String propValue = props.getProperty(key);
            if(eclipse_link_proper_key != null && propValue != null) {
                props.put(eclipse_link_proper_key, propValue);
            }
        }
        
        // The embedded mode replaces the target, driver, URL, credentials and pool sizes taken
        // from the file. It also sets the DB_TARGET system property to Derby after
        // loadSystemPropertiesforPlatform has set it from the file.
        if ("true".equals(System.getProperty("com.privavik.pulse.server.delivery.use.embedded.db"))) {
            System.setProperty(DB_TARGET, "Derby");
            File dataDir = new File(System.getProperty("com.privavik.pulse.server.delivery.data.dir"));
            File databaseDir = new File(dataDir, "database");
            // An existing database directory is opened as is. Otherwise the URL asks Derby to
            // create it and EclipseLink generates the tables directly in the database.
            if(databaseDir.exists()) {
                props.put("javax.persistence.jdbc.url", "jdbc:derby:"+
                        new Path(databaseDir.getAbsolutePath()).toString());
            } else {
                props.put("javax.persistence.jdbc.url", "jdbc:derby:"+
                        new Path(databaseDir.getAbsolutePath()).toString() + ";create=true");
                props.put("eclipselink.ddl-generation", "create-tables");
                props.put("eclipselink.ddl-generation.output-mode", "database");
            }
            props.put("javax.persistence.jdbc.driver", "org.apache.derby.jdbc.EmbeddedDriver");
            props.put("javax.persistence.jdbc.user", "sdc");
            props.put("javax.persistence.jdbc.password", "sdc");
            props.put("eclipselink.target-database", "Derby");
            props.put("eclipselink.jdbc.read-connections.max", "7");
            props.put("eclipselink.jdbc.read-connections.min", "3");
            props.put("eclipselink.jdbc.write-connections.max", "7");
            props.put("eclipselink.jdbc.write-connections.min", "5");
            // Points Derby's error stream at the field named here, both in the persistence
            // properties and as a system property.
            props.put("derby.stream.error.field", "com.privavik.pulse.server.delivery.internal.DerbyLog.DEV_NULL");
            System.setProperty("derby.stream.error.field", "com.privavik.pulse.server.delivery.internal.DerbyLog.DEV_NULL");
        }        
        return props;
    }
    
    /**
     * Returns a new map on each call, from config keys to the property names EclipseLink and JPA
     * read. The target and SQL debug keys are not included.
     */
    private static HashMap<String , String> getEclipseLinkPropsMap() {
        HashMap<String , String> map = new HashMap<String, String>();
        map.put(DB_TARGET , "eclipselink.target-database");
        map.put(DB_DRIVER , "javax.persistence.jdbc.driver");
        map.put(DB_URL, "javax.persistence.jdbc.url");
        map.put(DB_USER, "javax.persistence.jdbc.user");
        map.put(DB_PASSWORD, "javax.persistence.jdbc.password");
        map.put(DB_MAX_READ_CON, "eclipselink.jdbc.read-connections.max");
        map.put(DB_MIN_READ_CON, "eclipselink.jdbc.read-connections.min");
        map.put(DB_MAX_WRITE_CON, "eclipselink.jdbc.write-connections.max");
        map.put(DB_MIN_WRITE_CON, "eclipselink.jdbc.write-connections.min");
        return map;
    }
    
    public static final String BPREQCAP_TABLE = "com.privavik.pulse.oracle.table.realmblueprintrequiredcapability";
    private static void loadSystemPropertiesforPlatform(Properties props){
        // With no target in the file, the DB_TARGET system property defaults to "mysql4". A target
        // containing "oracle" in any case also sets the table-name property to its shortened
        // value.
        System.setProperty(DB_TARGET, props.getProperty(DB_TARGET, "mysql4"));
        if(System.getProperty(DB_TARGET).toLowerCase().contains("oracle")) {
            System.setProperty(BPREQCAP_TABLE, "REALMBLUEPRINTREQUIREDCAPABILI");
        }
        
        boolean debug=false;
        // Only "true", ignoring case, enables SQL debug. A missing value or any other value
        // publishes "false".
        if ("true".equalsIgnoreCase(props.getProperty(DB_SQL_DEBUG))) {
            debug = true;
        }
        System.setProperty(DB_SQL_DEBUG, String.valueOf(debug));
        
    }
    
    /**
     * Reparses server-runtime.xml on each call. A missing file, missing web mappings or any read
     * error gives false, which means binding to all interfaces. startInternal may call this up to
     * three times.
     */
    private boolean isBindLocalhost() {
        final File runtimeFile = new File(
        	System.getProperty("com.privavik.pulse.server.delivery.data.dir"), "system-config/server-runtime.xml");
        if(!runtimeFile.isFile()) {
        	return false;
        }
        final DeliveryMarshaller xml = DeliveryMarshaller.getInstance();
        try {
        	final ServerRuntime runtime = xml.unmarshalFromFile(ServerRuntime.class, runtimeFile, false);
        	if (runtime.getWebMappings() == null) {
        		return false;
        	}
        	return runtime.getWebMappings().hasBindLocalHost();
        } catch (Exception e) {
        	DeliveryLog.io().log(Level.WARNING, "Can not read server-runtime.xml; will assume binding to all ports", e);
        	return false;
        }
    }
    
    /**
     * Loopback checking needs server-runtime.xml to exist and be readable. A missing or unreadable
     * file gives false, so startInternal skips the self-ping.
     */
    private boolean isLoopEnabled() {
        final File runtimeFile = new File(
        	System.getProperty("com.privavik.pulse.server.delivery.data.dir"), "system-config/server-runtime.xml");
        if(!runtimeFile.isFile()) {
        	return false;
        }
        final DeliveryMarshaller xml = DeliveryMarshaller.getInstance();
        try {
        	final ServerRuntime runtime = xml.unmarshalFromFile(ServerRuntime.class, runtimeFile, false);
        	return !runtime.hasSkipLoopBackCheck();
        } catch (Exception e) {
        	DeliveryLog.io().log(Level.WARNING, "Can not read server-runtime.xml; will assume loopback check is disabled", e);
        	return false;
        }
    }
     
    /**
     * Publishes the work/installer directory under the data dir as the sdc.installer.7z.directory
     * system property.
     */
    private void setInstaller7zDirectory() {
    	File data = new File(System.getProperty("com.privavik.pulse.server.delivery.data.dir"));
    	File work = new File(data, "work");
    	System.setProperty("sdc.installer.7z.directory", new File(work, "installer").getAbsolutePath());
    }
    
	/**
	 * Runs startInternal on the thread the service adapter provides and stores its result in the
	 * outer serviceResult field.
	 */
	public class StartApplicationRunnable implements Runnable {
		private final IApplicationContext context;

		public StartApplicationRunnable(IApplicationContext context) {
			this.context = context;
		}

		@Override
		public void run() {
		    try {
		        serviceResult = startInternal(context);
		    } catch (Exception e) {
		        Logger.getLogger("com.privavik.pulse.server.delivery").log(
		                Level.SEVERE, "Delivery Center server failed to start cleanly", e);
		        serviceResult = EXIT_OK;
		    }
		}
    }	
    
    /**
     * When run, destroys the monitored process only if it has not already finished.
     */
    public class ShutdownPostgresRunnable implements Runnable {
		private final ProcessMonitor monitor;

		public ShutdownPostgresRunnable(ProcessMonitor monitor) {
			this.monitor = monitor;
		}

		@Override
		public void run() {
			if (!monitor.hasFinished()) {
			    monitor.destroy();
			}
		}
    }
}
