/*
 * Worker connection that logs in to a signing server, then polls for work until isRunning turns
 * false. For each work item it downloads a tool jar and an artifact, runs the tool's perform
 * method from its own class loader, uploads the result, finalizes the work, and reports failures
 * back with a stack trace. Login sends OS capabilities and a salted hash of any stored token; on
 * token errors it may prompt the user on the UI thread and store the new token in parent. If the
 * login call throws, it retries in legacy mode, which switches getURLTo to fixed older paths.
 * Errors become status text, are kept in lastError for the next waiting message, and are followed
 * by a sleep.
 */
package com.privavik.pulse.tools.delivery.workservice.ui;

import com.privavik.pulse.client.delivery.ws.WebServiceException;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.signing.Misconfigured;
import com.privavik.pulse.common.delivery.ws.signing.SignerCapabilities;
import com.privavik.pulse.common.delivery.ws.signing.SigningFinalizeWorkRequest;
import com.privavik.pulse.common.delivery.ws.signing.SigningGetWorkRequest;
import com.privavik.pulse.common.delivery.ws.signing.SigningGetWorkResponse;
import com.privavik.pulse.common.delivery.ws.signing.SigningLoginRequest;
import com.privavik.pulse.common.delivery.ws.signing.SigningLoginResponse;
import com.privavik.pulse.common.delivery.ws.signing.SigningWorkErrorRequest;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;
import com.privavik.pulse.tools.delivery.workservice.ui.internal.AbstractWorkserviceConnection;
import com.privavik.pulse.tools.delivery.workservice.ui.internal.CleanFilesJob;
import com.privavik.pulse.tools.delivery.workservice.ui.internal.ConnectionToken;
import com.privavik.pulse.tools.delivery.workservice.ui.internal.WorkserviceConnections;
import com.privavik.pulse.tools.delivery.workservice.ui.module.AgentModuleManager;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class WorkserviceConnection extends AbstractWorkserviceConnection
{
    
    /**
     * Static, so one lock is shared by every connection; only one of them handles a token error or
     * shows the token prompt at a time.
     */
    private static final Object authMutex = new Object();
    
    /**
     * Appended to the token and the passphrase before hashing; the same value is used when hashing
     * for a request and when comparing in removeTokenIfNeeded, or a stored token would never match
     * the one sent.
     */
    private static final String SALT = "flavor-the-mix";
    
    /**
     * Server status code that sends login into the token prompt path; TOKEN_INVALID_ERROR does the
     * same and also drops the stored token first.
     */
    private static final int TOKEN_REQUIRED_ERROR = -1250;
    
    private static final int TOKEN_INVALID_ERROR = -1251;

    /**
     * Static sets filled once in the static block; login sends the set for the current OS, and
     * other systems send none.
     */
    private static Set<SignerCapabilities> osxCapabilities = new HashSet<>();
    
    private static Set<SignerCapabilities> windowsCapabilities = new HashSet<>();

    static {
        osxCapabilities.add(SignerCapabilities.TGZTODMG);
        windowsCapabilities.add(SignerCapabilities.EXE);
    }    

    /**
     * Written by handleError and cleared after a fully successful work item; the waiting status
     * repeats it so the last failure stays visible while polling.
     */
    private String lastError;
    /**
     * Reset to false at each login attempt and set true when the login call throws and the
     * fallback runs; getURLTo reads it to pick legacy or current paths.
     */
    private boolean legacyServer = false;
    
    public WorkserviceConnection(URL serverURL, String clientUUID,
            WorkserviceConnections parent)
    {
        super(serverURL, clientUUID, parent);
    }

    @Override
    public void run()
    {
        // Login must come first because it sets the client authentication that the work requests
        // and module synchronization use.
        authenticateWithServer();
        requestAndHandleWork();
    }

    private void requestAndHandleWork() {
        while(isRunning()) {
            // Read once into a local so the null check and the printed text use the same value.
            String lastError = this.lastError;
            if (lastError != null) {
                StringWriter sw = new StringWriter();
                PrintWriter err = new PrintWriter(sw);
                err.println("Waiting for work; last error:");
                err.print(lastError);
                status(Status.WAITING, sw.toString());
            } else {
                status(Status.WAITING, "Waiting for work...");
            }
            SigningGetWorkResponse swr;
            try
            {
                SigningGetWorkRequest request = new SigningGetWorkRequest();
                // Sends the module sequence ID known for this server; when the response carries
                // module descriptors, modules are synchronized using the current authentication.
                request.setModuleDescriptorsSequenceID(AgentModuleManager.getInstance().getModulesSequenceIDFor(serverURI));
                swr = invoke(request);
                if (swr.getModuleDescriptors() != null) {
                    AgentModuleManager.getInstance().synchronizeModules(serverURI, swr.getModuleDescriptors(), getClient().getAuthentication());
                }
                // Thrown as Misconfigured so handleError waits 60 seconds instead of 15 before
                // polling again.
                if (!swr.hasSigningInformation()) {
                    throw new Misconfigured("Signing information not available, configure in Admin Console");
                }
                // No work and not registered means the server no longer knows this client, so it
                // logs in again before the next poll; with no work but still registered it polls
                // again at once.
                if (!swr.hasWork() && !swr.hasRegisteredOnServer()) {
                    authenticateWithServer();
                    continue;
                }
                if (!swr.hasWork()) {
                    continue;
                }
            }
            catch (Exception e)
            {
            	// A socket timeout as the immediate cause is treated as an empty poll and retried
            	// without recording an error; only the direct cause is checked, so a deeper one
            	// goes to handleError.
            	if ( e.getCause() != null && e.getCause() instanceof SocketTimeoutException ) {
            		continue;
            	} else {
                    handleError(e);
                    continue;
            	}
            }
            
            // Start as null so the finally block skips files that were never created when an
            // earlier step fails.
            File toolSource = null;
            File sourceFile = null;
            File resultFile = null;
            try
            {
                try
                {
                    // Steps run in order and any exception stops the rest: tool jar, then
                    // artifact, then the tool run, upload and finalize; success is counted only
                    // after finalize returns.
                    toolSource = downloadTo(swr.getJarToUseURI(), "Retrieving work: {0}%");
                    sourceFile = downloadTo(swr.getDownloadURI(), "Downloading artifact: {0}%");
                    resultFile = performWork(swr, toolSource, sourceFile,
                        swr.getArguments());
                    UploadedFileIdentifier uploadId = uploadFile(resultFile,
                        "Uploading result: {0}%");
                    finalizeWork(swr, uploadId);
                    incrementSuccess();
                }
                finally
                {
                    // Temporary files are removed whether the work succeeded or not; cleanup hands
                    // files that cannot be deleted to CleanFilesJob.
                    cleanup(toolSource);
                    cleanup(sourceFile);
                    cleanup(resultFile);
                }
                
                // Reached only when the whole item succeeded, so the next waiting status no longer
                // shows the old error.
                this.lastError = null;
            }
            catch (Exception e)
            {
                // Any failure from download to finalize is counted, sent to the server with the
                // work ID, then shown and followed by a sleep in handleError.
                incrementFailure();
                reportFailure(swr, e);
                handleError(e);
            }
        }
    }

    /**
     * Files that fail to delete are queued for later removal rather than left behind.
     */
    private void cleanup(File file)
    {
        // can be null if the tool failed to run
        if (file != null && file.exists() && !file.delete())
        {
            trackFileToClean(file);
        }
    }

    /**
     * Loads the class named by the work's entry point from the tool jar in a fresh class loader
     * and calls its perform method on a new instance. A four-argument perform taking a cleanup set
     * is tried first, then a three-argument one. The returned file is the result to upload, and
     * files the tool adds to the set are queued for cleanup.
     */
    private File performWork(SigningGetWorkResponse swr, File toolSource,
        File sourceFile, Map<String, String> arguments) throws Exception
    {
        status(Status.WORKING, "Preparing work...");
        Class handlerClass;
        Set<File> needsCleaning = new HashSet<File>();
        URLClassLoader loader = null;
        // Builds a jar URL to the jar's root; e.g. a tool at /tmp/tool.jar gives
        // "jar:file:/tmp/tool.jar!/".
        String path = URIUtil.toUnencodedString(toolSource.toURI());
        
        URL toRunURL = URIUtil.fromString("jar:" + path + "!/").toURL();
        loader = new URLClassLoader(new URL[]
        { toRunURL });

        try {
            handlerClass = loader.loadClass(swr.getClassEntryPoint());
            status(Status.WORKING, "Starting work...");
            try {
            	// getDeclaredMethod finds only methods declared on the entry class itself, and
            	// newInstance needs a no-argument constructor the loader can call.
            	Method perform = handlerClass.getDeclaredMethod("perform", File.class, Map.class, Set.class, PrintWriter.class);
            	try {
            		return (File)perform.invoke(handlerClass.newInstance(), sourceFile, arguments, needsCleaning, statusWriter());
            	}
            	catch(InvocationTargetException e) {
            		// Unwraps the tool's own exception so reportFailure and handleError show it
            		// instead of the reflection wrapper; a thrown Error stays wrapped.
            		if (e.getTargetException() instanceof Exception) {
            			throw (Exception)e.getTargetException();
            		} else {
            			throw e;
            		}
            	}
            }
            catch(NoSuchMethodException e) {
            	// Fallback for tools whose perform takes no cleanup set.
            	Method perform = handlerClass.getDeclaredMethod("perform", File.class, Map.class, PrintWriter.class);
            	try {
            		return (File)perform.invoke(handlerClass.newInstance(), sourceFile, arguments, statusWriter());
            	}
            	catch(InvocationTargetException ex) {
            		if (ex.getTargetException() instanceof Exception) {
            			throw (Exception)ex.getTargetException();
            		} else {
            			throw ex;
            		}
            	}            	
            }
        } finally {
            // Runs even when perform throws, so files the tool marked before failing are still
            // queued; closing the loader releases the jar so it can be deleted afterwards.
            if (!needsCleaning.isEmpty())
            {
                trackFilesToClean(needsCleaning);
            }
            try {
                loader.close();
            } catch (IOException e) {
            }
            loader = null;
        }
    }

    private void trackFileToClean(File fileToClean)
    {
        // Wraps one file in a singleton set to reuse the set-based CleanFilesJob call.
        CleanFilesJob.getInstance().addFilesToClean(Collections.singleton(fileToClean));
    }

    private void trackFilesToClean(Set<File> filesToClean)
    {
        CleanFilesJob.getInstance().addFilesToClean(filesToClean);
    }

    /**
     * Tells the server which uploaded file is the result for this work ID.
     */
    private void finalizeWork(SigningGetWorkResponse swr, UploadedFileIdentifier uploadId) throws DeliveryException
    {
        status(Status.UPLOADING, "Finalizing work...");
        SigningFinalizeWorkRequest fwr = new SigningFinalizeWorkRequest();
        fwr.setWorkID(swr.getWorkID());
        fwr.setUploadID(uploadId);
        invoke(fwr);
    }
    
    /**
     * Sends the full stack trace under the work ID, making up to five attempts with a 5 second
     * wait after each failure; after the fifth failure it gives up without further notice.
     */
    private void reportFailure(SigningGetWorkResponse swr, Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter err = new PrintWriter(sw);
        e.printStackTrace(err);
        err.flush();
        
        int retries = 0;
        // The post-increment compares first, so retries values 0 through 4 pass, giving five
        // attempts.
        while (retries++ < 5) {
            try
            {
                SigningWorkErrorRequest ser = new SigningWorkErrorRequest();
                ser.setWorkID(swr.getWorkID());
                ser.setErrorDetails(sw.toString());
                
                invoke(ser);
            }
            catch (Exception ex)
            {
                status(Status.CONNECTING,
                    "Error reporting failure to server; will retry...");
                
                // sleep for a little before retrying
                try {
                    Thread.sleep(5000);
                } 
                catch (InterruptedException ignore) { }
                
                continue;
            }
            // Leaves the loop after the first successful report.
            break;
        }
    }

    /**
     * Repeats login until it succeeds, in current or legacy mode, or until isRunning turns false.
     */
    private void authenticateWithServer()
    {
        while (isRunning())
        {
            status(Status.CONNECTING, "Validating server connection...");
            SigningLoginRequest lr = new SigningLoginRequest();

            // Platform.getOS returns "macosx" or "win32" on those systems; any other OS sends no
            // capabilities.
            if ("macosx".equals(Platform.getOS())) {
                lr.setCapabilities(osxCapabilities);
            }
            if ("win32".equals(Platform.getOS())) {
                lr.setCapabilities(windowsCapabilities);
            }
            lr.setOperatingSystem(Platform.getOS());
            lr.setClientUUID(getClientUUID());

            // Each attempt starts in current mode, so a server that stops failing leaves legacy
            // mode on the next login.
            legacyServer = false;
            
            try {
                // Token hashes are added before sending; when parent holds no token for this
                // server the request goes without them.
                addTokenInfo(lr);
                SigningLoginResponse response = invoke( lr );
                if (!response.getStatus().isOK()) {
                    // Token handling runs only when parent allows connection changes; otherwise
                    // any failed status leads to the error status and a 15 second wait.
                    if (parent.allowConnectionChanges()) {
                        // A connection that waited here while another stored a new token finds it
                        // in parent.getTokens and retries through the continue below instead of
                        // prompting again.
                        synchronized (authMutex) {
                            if (response.getStatus().getCode() == TOKEN_REQUIRED_ERROR ||
                                    response.getStatus().getCode() == TOKEN_INVALID_ERROR) {
                                if (response.getStatus().getCode() == TOKEN_INVALID_ERROR) {
                                    // Drops the stored token only if it is the one just sent, so a
                                    // token that another connection replaced meanwhile is kept.
                                    removeTokenIfNeeded(lr.getTokenHash(), lr.getPassphraseHash());
                                }
                                ConnectionToken tokenForAutomation = parent.getTokens().get(getServerURLAsUnencodedString());
                                if (tokenForAutomation == null) {
                                    TokenPromptRunnable runnable = new TokenPromptRunnable();
                                    tokenPrompt(runnable);
                                    // A cancelled or empty prompt falls through to the error
                                    // status and a 15 second wait before the next attempt.
                                    if (runnable.hasToken()) {
                                        // The passphrase is stored already hashed, which
                                        // addTokenInfo sends as is, while the token is stored
                                        // plain and hashed on each send.
                                        String passphraseHash = BinarySignatureService.calculateHexedMD5((runnable.getPassphrase() + SALT).getBytes("UTF-8"));
                                        String serverURLAsUnencodedString = getServerURLAsUnencodedString();
                                        parent.addToken(serverURLAsUnencodedString, runnable.getToken(), passphraseHash,
                                                true);
                                        continue;
                                    }
                                } else {
                                    continue;
                                }
                            }
                        }
                    }
                    // Reached for any failed status not handled by a retry: other error codes,
                    // changes not allowed, or no token from the prompt.
                    status(Status.ERROR, response.getStatus().getMessage());
                    Thread.sleep(15000);
                    continue;
                }
                // login successful :-)
                getClient().setAuthentication(response.getAuthentication());
                // The server version and any module descriptors are taken only in current mode;
                // the legacy path below stores only the authentication.
                setServerVersion(response.getServerVersion());
                if (response.getModuleDescriptors() != null) {
                    AgentModuleManager.getInstance().synchronizeModules(serverURI, response.getModuleDescriptors(), getClient().getAuthentication());
                }
            } catch (Exception e) {
                // attempt legacy mode
                legacyServer = true;
                try {
                    // Same request sent again with legacyServer set, so getURLTo builds the legacy
                    // login path this time.
                    SigningLoginResponse response = invoke( lr );
                    if (!response.getStatus().isOK()) {
                        status(Status.ERROR, response.getStatus().getMessage());
                        Thread.sleep(15000);
                        continue;
                    }
                    getClient().setAuthentication(response.getAuthentication());
                } catch (Exception e2) {
                    // Reports the first exception, from the current-mode attempt, not the legacy
                    // one, then waits and retries the whole login.
                    handleError(e);
                    continue;
                }
            }
            // Reached only after a successful login in either mode.
            break;
        }
    }

    /**
     * Recomputes the salted hash of the stored token and compares both hashes with those sent;
     * only an exact match removes the entry, and no stored token means nothing to do.
     */
    private void removeTokenIfNeeded(String tokenHash, String passphraseHash) throws UnsupportedEncodingException {
        ConnectionToken token = parent.getTokens().get(getServerURLAsUnencodedString());
        if (token == null) {
            return;
        }
        String tokenHashLocal = BinarySignatureService.calculateHexedMD5((token.getToken() + SALT).getBytes("UTF-8"));
        String passphraseHashLocal = token.getPassphrase();
        if (tokenHashLocal.equals(tokenHash) && passphraseHashLocal.equals(passphraseHash)) {
            parent.getTokens().remove(getServerURLAsUnencodedString());
        }
    }

    /**
     * Looks up the token stored for this server URL; with no tokens at all, or none for this URL,
     * the request is left without token fields.
     */
    private void addTokenInfo(SigningLoginRequest lr) throws Exception {
        Map<String, ConnectionToken> availableTokens = parent.getTokens();
        if (availableTokens == null || availableTokens.isEmpty()) {
            return;
        }
        
        ConnectionToken tokenForAutomation = availableTokens.get(getServerURLAsUnencodedString());
        if (tokenForAutomation != null) {
            lr.setTokenHash(BinarySignatureService.calculateHexedMD5((tokenForAutomation.getToken() + SALT).getBytes("UTF-8")));
            lr.setPassphraseHash(tokenForAutomation.getPassphrase());
        }
    }

    /**
     * Runs on the UI thread through syncExec; its fields are read by the worker thread only after
     * syncExec returns.
     */
    private final class TokenPromptRunnable implements Runnable {
        private String token;
        private String passphrase;

        public void run() {
            Shell shell = Display.getDefault().getActiveShell();
            TokenPromptDialog dialog = new TokenPromptDialog(shell, getServerURLAsUnencodedString());
            int open = dialog.open();
            // Values are copied only when the dialog closes with OK, so a cancel leaves both null
            // and hasToken false.
            if (open == Dialog.OK) {
                token = dialog.getToken();
                passphrase = dialog.getPassphrase();
            }
        }

        public String getToken() {
            return token;
        }
        
        public String getPassphrase() {
            return passphrase;
        }
        
        public boolean hasToken() {
            // Null and empty tokens both count as no token.
            if (this.token != null && this.token.length() > 0) {
                return true;
            } else {
                return false;
            }
        }
        
    }

    /**
     * syncExec blocks this worker thread until the dialog closes; if the display is disposed the
     * runnable never runs and hasToken stays false.
     */
    private void tokenPrompt(TokenPromptRunnable runnable) {
        Display display = Display.getDefault();
        if (!display.isDisposed()) {
            display.syncExec(runnable);
        }
    }

    /**
     * Prints the stack trace, builds one line per exception in the cause chain, sets it as the
     * error status and lastError, then sleeps so failures do not retry in a tight loop.
     */
    private void handleError(Throwable e)
    {
        e.printStackTrace();
        
        StringWriter sw = new StringWriter();
        PrintWriter err = new PrintWriter(sw);

        Throwable t = e;        
        while (t != null)
        {
            String msg;
            // WebServiceException messages are used as they are; others get the simple class name
            // first, e.g. "IOException: Connection reset", or the class name alone when there is
            // no message.
            if (t instanceof WebServiceException)
            {
                msg = t.getMessage();
            }
            else if (t.getMessage() != null)
            {
                msg = t.getClass().getSimpleName() + ": " + t.getMessage();
            }
            else
            {
                msg = t.getClass().getSimpleName();
            }
            // Skips wrapper lines that start with "Error communicating with web service at" when a
            // cause follows, since the cause gives the detail; the last exception in the chain is
            // always printed.
            if (t.getCause() == null || t == t.getCause() ||
                !msg.startsWith("Error communicating with web service at")) {
                err.println(msg);
            }
            
            // Stops at an exception that is its own cause, which would otherwise loop forever.
            if (t == t.getCause())
            {
                break;
            }
            t = t.getCause();
        }
        err.flush();

        status(Status.ERROR, sw.toString());
        lastError = sw.toString();
        try
        {
            // Misconfigured waits 60 seconds, since it needs admin console changes; every other
            // error waits 15 seconds.
            Thread.sleep(e instanceof Misconfigured ? 60000 : 15000);
        }
        catch (InterruptedException ignore)
        {
        }
    }
    
    /**
     * In legacy mode, a fixed set of relative names maps to older paths, e.g. "/signing/login"
     * loses its leading slash and becomes base plus "/delivery/signing/login"; unknown names
     * throw. Otherwise the URL is base, then server path, then the relative path, and null is
     * returned when the server path is null or a single character such as "/".
     */
    public String getURLTo(WSType type, String apiRelativePath) {
        String baseServerUrl = getServerAsText();
        if (legacyServer)
        {
            String path;
            // The length check keeps a bare "/" as it is rather than turning it into an empty
            // string.
            if (apiRelativePath.startsWith("/") && apiRelativePath.length() > 1) {
                // for compatibility purposes
                apiRelativePath = apiRelativePath.substring(1);
            }
            if ("signing/error".equals(apiRelativePath)) {
                path = "/delivery/signing/workError";
            } else if ("signing/finalize".equals(apiRelativePath)) {
                path = "/delivery/signing/finalizeWork";
            } else if ("signing/login".equals(apiRelativePath)) {
                path = "/delivery/signing/login";
            } else if ("signing/retrieve".equals(apiRelativePath)) {
                path = "/delivery/installersigning/file";
            } else if ("signing/work".equals(apiRelativePath)) {
                path = "/delivery/signing/getWork";
            } else if ("file/upload".equals(apiRelativePath)) {
                path = "/delivery/file/upload";
            } else {
                System.err.println("Relative path of " + apiRelativePath + " is not understood for legacy connections");
                throw new IllegalArgumentException("Relative path of " + apiRelativePath + " is not understood for legacy connections");
            }
            return appendSegment(baseServerUrl, path);
        } else {
            String apiPath = getServerPath();
            if (apiPath != null && apiPath.length() > 1) {
                String fullPath = appendSegment(baseServerUrl, apiPath);
                return appendSegment(fullPath, apiRelativePath);
            } else {
                return null;
            }
        }
    }
    
    static private String appendSegment(String path, String segment) {
        String left = path.trim();
        String right = segment.trim();
        if (right.equals("/")) {
            if (left.endsWith("/")) {
                return left;
            } else {
                return left + "/";
            }
        }
        if (left.endsWith("/")) {
            if (right.startsWith("/")) {
                return left + right.substring(1);
            } 
            return left + right;
        }
        if (right.startsWith("/")) { 
            return left + right;
        } else {
            return left + "/" + right;
        }
    }
}
