/*
 * Runs as a thread dedicated to one delivery server, holding one web service client for it and
 * exposing status, counters and transfer helpers to subclasses. The subclasses report progress
 * through status(), statusWriter(), the monitor passed by uploadFile and the percentages written
 * by downloadTo. All of these write the same state and message fields, which the getters expose.
 * The volatile running flag is the shared stop signal: shutdown clears it, isRunning reads it, and
 * the upload monitor reports it as cancellation. setServerVersion must give a non-null value
 * before uploadFile will consider a chunked upload.
 */
package com.privavik.pulse.tools.delivery.workservice.ui.internal;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.delivery.ws.FileUploadServiceClient;
import com.privavik.pulse.client.delivery.ws.IDeliveryURIProvider;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.upload.UploadedFileIdentifier;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.maynstall.client.core.MaynstallClient;
import org.osgi.framework.Version;

/**
 * Base class for a connection to a Pulse delivery server
 *
 */
public abstract class AbstractWorkserviceConnection extends Thread
    implements IDeliveryURIProvider {

    /**
     * The field starts as CONNECTING. This class itself sets only DOWNLOADING (in downloadTo) and
     * UPLOADING (in uploadFile); other states arrive through status() from subclasses.
     */
    public static enum Status {
        CONNECTING, WAITING, DOWNLOADING, WORKING, UPLOADING, ERROR
    };

    private URL serverURL;
    private Status statusEnum = Status.CONNECTING;
    /**
     * Holds the latest progress text. status(), the download loop, StatusWriter lines and
     * StatusReportingProgressMonitor percentages all overwrite it, and whichever writes last wins.
     */
    private String statusMessage = "Not available";
    private int successCount = 0;
    private int failCount = 0;
    /**
     * Volatile because shutdown() may run on a different thread from the one reading isRunning.
     * Only shutdown writes it, so once false it never returns to true.
     */
    private volatile boolean running = true;
    private Runnable uiHander;
    private DeliveryWebServiceClient client;

    private String clientUUID;

    protected WorkserviceConnections parent;
    private String serverURLAsUnencodedString;
    /**
     * Stays null until setServerVersion is called. While it is null, uploadFile never takes the
     * chunked path.
     */
    private String serverVersion;
    protected URI serverURI;
    
    public AbstractWorkserviceConnection( URL serverURL, String clientUUID, WorkserviceConnections parent ) {
        super( serverURL.getHost() + "-" + serverURL.getPort() );
        
        this.serverURL = serverURL;
        this.clientUUID = clientUUID;
        this.parent = parent;
        
        // The client gets only host, port and protocol. The URL path is not passed here.
        client = DeliveryWebServiceClient.clientFor( new MaynstallClient( serverURL.getHost(), serverURL.getPort(), serverURL.getProtocol() ) );
        try {
            // A URL that is not a valid URI, such as one with an unescaped space in its path,
            // aborts construction with an IllegalStateException that has no message or cause.
            serverURI = serverURL.toURI();
            serverURLAsUnencodedString = URIUtil.toUnencodedString(serverURI);
        } catch (URISyntaxException e) {
            // TODO better data out?
            throw new IllegalStateException();
        }
        // Registers this connection as the client's URI provider. getURLTo is not implemented in
        // this abstract class, so concrete subclasses supply it.
        client.setURIProvider( this );
        // The build qualifier property sets the version the client reports, with a fixed fallback
        // when it is unset. Version.parseVersion throws IllegalArgumentException for a malformed
        // value, which also aborts construction.
        String qualifier = System.getProperty( "pulse.build.qualifier" );
        if (qualifier == null)
             qualifier = "4.5.0.unknown";
        client.setClientVersion( Version.parseVersion( qualifier ) );
    }

    /**
     * Handle the service invocation.
     * 
     * @param request
     * @return
     * @throws DeliveryException
     */
    public <T extends IDeliveryWebServiceResponse> T invoke(
        DeliveryWebServiceRequest<T> request ) throws DeliveryException {
        // Passes the request to the shared client, and its DeliveryException reaches the caller
        // unchanged.
        return client.invoke( request );
    }

    /**
     * @return the webservice client to use for interacting with service
     */
    public DeliveryWebServiceClient getClient() {
        return client;
    }

    /**
     * @return the UUID for this worker - usually associated with the user
     */
    public String getClientUUID() {
        return clientUUID;
    }

    /**
     * Set the status to be reflected in the UI
     * 
     * @param status
     * @param message
     */
    protected void status( Status status, String message ) {
        // Replaces both state and text. The download and upload helpers later change only the text
        // and leave the state as set here.
        this.statusEnum = status;
        this.statusMessage = message;
    }

    /**
     * @return the normal URL to the server delivery web service
     */
    public URL getServerURL() {
        return serverURL;
    }
    
    /**
     * @return the protocol://serverIf:port fragment of the server that can be used for simple display
     */
    public String getServerAsText() {
        // Assembled from parts, so the path is dropped; the port shows -1 when the URL has none.
        return serverURL.getProtocol() + "://" + serverURL.getHost() + ":" + serverURL.getPort();//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
    }

    /**
     * @return the protocol://serverIf:port/path the server URI as text
     */
    public String getServerURLAsText() {
        try {
            // Unlike getServerURLAsUnencodedString, which returns the value cached in the
            // constructor, this recomputes on every call and keeps the URISyntaxException as the
            // cause.
            return URIUtil.toUnencodedString(serverURL.toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Not valid Server URI", e);
        }
    }
    
    /**
     * @return the path of the URL to the service
     */
    public String getServerPath() {
        return serverURL.getPath();
    }
    

    /**
     * Get the server URL encoding the path for legal URI characters (like spaces)
     * @return
     */
    public String getServerURLAsUnencodedString() {
        return serverURLAsUnencodedString;
    }

    /**
     * Shutdown the thread that is serving as the proxy
     */
    public void shutdown() {
        // Only clears the flag and does not interrupt the thread. Work stops where subclasses or
        // the progress monitor check isRunning.
        this.running = false;
    }

    /**
     * @return the status
     */
    public Status getStatusEnum() {
        return statusEnum;
    }

    /**
     * @return the statusMessage
     */
    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * @return the number of items successfully worked by this proxy from the
     *         asset server's perspective
     */
    public int getSuccessCount() {
        return successCount;
    }

    /**
     * @return the number of items which failed when worked by this proxy from
     *         the asset server's perspective
     */
    public int getFailCount() {
        return failCount;
    }

    /**
     * @return has not yet asked to shutdown
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Set the ui refresh handler for this external worker
     * 
     * @param uiHander
     */
    public void setUIHandler( Runnable uiHander ) {
        this.uiHander = uiHander;
    }

    /**
     * @return the uiHander
     */
    public Runnable getUIHandler() {
        return uiHander;
    }

    /**
     * @param toUpload
     * @param progressMessage
     * @return
     * @throws IOException 
     */
    protected UploadedFileIdentifier uploadFile( File toUpload, String progressMessage ) throws DeliveryException, IOException {
        // Sets the state directly and leaves statusMessage to the progress monitor created below.
        statusEnum = Status.UPLOADING;
        if ( serverVersion != null) {
            // check for readiness for large uploads
            // allow threshold to be configured through system properties
            long threshold = 200 * 1024 * 1024; /* default 200MB */
            // The default threshold is 200 * 1024 * 1024 = 209,715,200 bytes. The test is strict:
            // a file of exactly that length still takes the single-call path.
            threshold = getSystemLong( "com.privavik.secure.big.file.threshold", threshold );
            if ( toUpload.length() > threshold ) {
                int chunkSize = 16 * 1024 * 1024; /* default 16MB */
                // The default chunk is 16,777,216 bytes. The property is read as a long and cast
                // to int, so a value above Integer.MAX_VALUE wraps around.
                chunkSize = (int)getSystemLong( "com.privavik.secure.big.file.chunk.size", chunkSize );
                return FileUploadServiceClient.getInstance().upload( client, toUpload, chunkSize, new StatusReportingProgressMonitor( progressMessage ) );
            }
        }
        // Reached by files at or under the threshold, and by every file while serverVersion is
        // null.
        return FileUploadServiceClient.getInstance().upload( client, toUpload, new StatusReportingProgressMonitor( progressMessage ) );
    }

    /**
     * A missing or blank property returns defaultValue. The value is trimmed, so " 100 " parses as
     * 100. A non-numeric value prints a message and stack trace, then also falls back to the
     * default.
     */
    private long getSystemLong( String key, long defaultValue ) {
        String valueText = System.getProperty( key );
        if ( valueText == null || (valueText=valueText.trim()).length() == 0 )
            return defaultValue;
        try {
            return Long.parseLong( valueText );
        } catch ( Exception e ) {
            System.out.println( "Value for " + key + " was not a number" );
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Each call returns a new writer with its own line buffer. Complete lines written to it
     * replace statusMessage through StatusWriter.
     */
    protected PrintWriter statusWriter() {
        return new PrintWriter( new StatusWriter() );
    }

    /**
     * These are plain int increments; getSuccessCount and getFailCount read the same fields.
     */
    protected void incrementSuccess() {
        successCount++;
    }

    protected void incrementFailure() {
        failCount++;
    }

    /**
     * Download to the working directory waiting size for content and updating status
     *
     */
    protected File downloadTo( String fullURLToDownload, String pattern ) throws Exception {

        // The pattern is a MessageFormat whose {0} receives the whole-number percentage, starting
        // at 0.
        status( Status.DOWNLOADING, MessageFormat.format(
            pattern,
            new Object[] { 0 } ) );
        File output = null;
        OutputStream out = null;
        // delete the partial file unless the download completes
        boolean cleanupFile = true; 
        // count holds the size of the last read. position is the total number of bytes written so
        // far and is also the resume offset. contentLength comes from the first 200 response and
        // is reused for Range requests.
        int count = 0;
        int position = 0;
        int contentLength = -1;
        MessageDigest md = null;
        // Prevents message updates until the whole percentage changes.
        int lastNotified = 0;
        try {
            // The loop ends only by return or exception. A failure on attempt 10 is rethrown, so
            // at most 11 connections are made.
            for ( int attempt = 0; ; attempt++ ) {
                URL downloadURL = URIUtil.fromString( fullURLToDownload ).toURL();

                // Each attempt opens a fresh connection. The 60-second read timeout turns a
                // stalled transfer into an IOException, which the inner catch handles.
                HttpURLConnection conn = (HttpURLConnection) downloadURL.openConnection();
                conn.setReadTimeout( 60 * 1000 );

                try {
                    // The first connection must answer 200 with a positive Content-Length. These
                    // checks throw outside the inner catch, so a bad status or a missing length
                    // fails at once without retrying.
                    if ( position == 0 ) {
                        if ( conn.getResponseCode() != HttpURLConnection.HTTP_OK )
                            throw new IOException( "Expected 200 HTTP OK response code but received " + conn.getResponseCode() + ": " + fullURLToDownload );
                        contentLength = conn.getHeaderFieldInt( "Content-Length", -1 );
                        if ( contentLength <= 0 )
                            throw new IOException( "No content length returned as part of request: " + fullURLToDownload );
                    } else {
                        // For a resume with contentLength 1000 and 400 bytes received, this sends
                        // "bytes=400-999" and requires a 206 response. A server that ignores Range
                        // and answers 200 ends the download with an IOException.
                        conn.setRequestProperty( "Range", "bytes=" + position + "-" + (contentLength-1) );
                        if ( conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL )
                            throw new IOException( "Expected 206 HTTP resume response code but received " + conn.getResponseCode() + ": " + fullURLToDownload );
                    }
            
                    // The output file is created once, on the first connection that gets past the
                    // checks. It stays open across retries, so resumed bytes are appended to it.
                    if ( out == null ) {
                        // either a sign work area or a temp area
                        if ( System.getProperty( "com.privavik.pulse.sign.work.dir" ) != null ) { //$NON-NLS-1$
                            // When the sign work directory property is set, the file goes to its
                            // signing-work subfolder, named by the current milliseconds. Otherwise
                            // a temp file is used.
                            File workDirBase = new File(System.getProperty( "com.privavik.pulse.sign.work.dir" ), "signing-work"); //$NON-NLS-1$ //$NON-NLS-2$
                            if ( ! workDirBase.exists() )
                                workDirBase.mkdirs();
                            String name = "" + System.currentTimeMillis() + ".incoming";
                            // just use local name
                            output = new File( workDirBase, name );
                        } else {
                            output = File.createTempFile( "workservice", ".incoming" );
                        }
                        // A backstop only: the outer finally deletes the partial file as soon as
                        // the download fails.
                        output.deleteOnExit();
                        out = new BufferedOutputStream( new FileOutputStream( output ), 1024*1024 );
                    }
            
                    // keep one digest over all attempts so a resumed download is hashed in full
                    if ( md == null ) {
                        try {
                            md = MessageDigest.getInstance( "MD5" ); //$NON-NLS-1$
                        } catch ( NoSuchAlgorithmException nsae ) {
                            throw new RuntimeException( "Could not retrieve MD5 algorithm", nsae );
                        }
                    }

                    IOException exceptionTracker = null;
                    InputStream in = null;
                    try {
                        in = conn.getInputStream();
                    
                        byte[] buffer = new byte[ 1024*1024 ];
                        // read returns -1 at end of stream, and zero-length reads are skipped.
                        while( (count = in.read( buffer )) >= 0 ) {
                            if ( count > 0 ) {
                                out.write( buffer, 0, count );
                                position += count;
                                md.update( buffer, 0, count );
                        
                                // checkpoint to avoid function call overhead
                                int percent = (int) ((((double) position) / (double) contentLength) * 100.0);
                                if ( percent != lastNotified ) {
                                    statusMessage = MessageFormat.format(
                                        pattern,
                                        new Object[] { percent } );
                                    lastNotified = percent;
                                }
                            }
                        }
                    } catch ( IOException ioe ) {
                        // Only failures from getInputStream or read are kept for retry. Bytes
                        // already written stay, and position remains the offset for the next Range
                        // request.
                        exceptionTracker = ioe;
                    }

                    // When attempt reaches 10 the kept exception is rethrown. Otherwise the code
                    // waits 10 seconds and reconnects from position.
                    if ( exceptionTracker != null ) {
                        if ( attempt >= 10 )
                            throw exceptionTracker;
                        exceptionTracker.printStackTrace();
                        System.out.println( "Will try to resume from where the transfer left off in 10 seconds..." );
                        Thread.sleep( 10 * 1000 ); // wait 10 more seconds
                        continue;
                    }
            
                    // A stream that ends early without an exception is also resumed, with the same
                    // limit and the same delay.
                    if ( position != contentLength ) {
                        if ( attempt >= 10 )
                            throw new IOException( "Expected " + contentLength + " but received " + position
                                + " bytes: " + fullURLToDownload );
                        System.out.println( "Retrying download from: " + fullURLToDownload );
                        System.out.println( "Expected " + contentLength + " but received " + position
                            + " bytes" );
                        Thread.sleep( 10 * 1000 ); // wait 10 more seconds
                        continue;
                    }

                    // Closing flushes the 1 MB buffer before the rename. out is set to null so the
                    // outer finally does not close it again.
                    out.close();
                    out = null;
            
                    // rename to the md5
                    String signName = convertToHex( md.digest() );
                    File signFile = new File( output.getParentFile(), "workservice" + signName + ".bin" );
                    // An existing file of equal length is kept and the new download deleted. If
                    // the length differs, the old file is replaced; if it cannot be deleted, the
                    // new file gets the current milliseconds appended to its name.
                    if ( signFile.exists() ) {
                        // check and use the existing one
                        if ( signFile.length() == output.length() ) {
                            // delete this one
                            output.delete();
                        } else {
                            // the signed file will point to it...
                            if ( signFile.delete() ) {
                                output.renameTo( signFile );
                                // clean up this actual one
                                signFile.deleteOnExit();
                            } else {
                                // some other process has it open?  use a unique name instead
                                signFile = new File(output.getParentFile(), "workservice" + signName + "-"
                                    + System.currentTimeMillis() + ".bin" );
                                output.renameTo( signFile );
                                signFile.deleteOnExit();
                            }
                        }
                    } else {
                        output.renameTo( signFile );
                    }
            
                    // cleared for cleanup for artifact
                    cleanupFile = false;
                    // Clearing cleanupFile just before the return tells the outer finally to keep
                    // the file.
                    return  signFile;
                } finally {
                    try {
                        // Runs after every attempt, whether it succeeded or failed, so each retry
                        // starts on a new connection.
                        conn.disconnect();
                    } catch ( Exception ignore ) {
                        // ignores
                    }
                }
            }
        } finally {
            // On any exception this closes the partial stream, then deletes the partial file
            // because cleanupFile is still true.
            if ( out != null ) {
                try {
                    out.close();
                } catch ( IOException ignore ) {
                    // ignores
                }
            }
            if ( output != null ) {
                if ( cleanupFile ) {
                    output.delete();
                }
            }
        }
    }
    
    /**
     * Produces lowercase hex, two characters per byte, high nibble first: {0x0F, 0xA3} gives
     * "0fa3". Null gives null and an empty array gives "".
     */
    public static String convertToHex( byte[] bytes ) {
        if (bytes == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // The shift followed by the mask yields 0 to 15 even for negative bytes.
            int nibble = (bytes[i] >>> 4) & 0xF;
            int tries = 0;
            // This runs exactly twice per byte: first with the high nibble, then with the low
            // nibble loaded at the end of the body.
            do {
                if (((nibble >= 0) && (nibble <= 9))) {
                    sb.append((char) ('0' + nibble));
                } else {
                    sb.append((char) ('a' + (nibble - 10)));
                }
                nibble = bytes[i] & 0xF;
            } while (tries++ < 1);
        }
        return sb.toString();
    }

    public String getServerVersion() {
        return serverVersion;
    }

    /**
     * Any non-null value enables the size check in uploadFile. The value itself is not inspected
     * here.
     */
    public void setServerVersion( String serverVersion ) {
        this.serverVersion = serverVersion;
    }

    /**
     * Characters are collected until \n or \r, then the buffered line replaces statusMessage.
     * "\r\n" gives one update because the empty buffer is skipped. Text with no trailing line
     * break is never published, since flush and close do nothing.
     */
    public class StatusWriter extends Writer {

        StringBuffer buf = new StringBuffer();
        
        public StatusWriter() {
            super();
        }

        @Override
        public void write( char[] cbuf, int off, int len ) throws IOException {
            for ( int i = off; i < off + len; i++ ) {
                if ( cbuf[ i ] == '\n' || cbuf[ i ] == '\r' ) {
                    if ( buf.length() > 0 ) {
                        statusMessage = buf.toString();
                        buf.setLength( 0 );
                    }
                } else {
                    buf.append( cbuf[i] );
                }
            }
        }

        @Override
        public void flush() throws IOException {
        }

        @Override
        public void close() throws IOException {
        }
        
    }

    /**
     * Converts progress calls into percentages formatted with pattern and stored in statusMessage.
     * isCanceled follows isRunning, so after shutdown() any upload that polls it is told to
     * cancel.
     */
    public class StatusReportingProgressMonitor extends NullProgressMonitor {

        private int lastPercentage = 0;
        private String pattern;
        /**
         * This total of 1000 applies when beginTask is never called.
         */
        private double work = 1000.0;
        private double worked = 0;
        
        public StatusReportingProgressMonitor(String pattern) {
            this.pattern = pattern;
        }
        
        @Override
        public void beginTask( String name, int totalWork ) {
            // A totalWork of 0 makes the ratio infinite, or NaN when nothing has been worked yet.
            // The int cast turns those into Integer.MAX_VALUE or 0.
            this.work = totalWork; // we'll scale what ever is relative but declared
        }
        
        @Override
        public void done() {
            // Marks the work complete but leaves statusMessage alone; only internalWorked updates
            // the message.
            worked = work;
        }
        
        @Override
        public void internalWorked( double work ) {
            worked += work;
            // For example, beginTask with 200 followed by worked(50) gives 25, which differs from
            // 0, so the message is updated.
            int percentage = (int) (( worked / this.work ) * 100.0);
            if ( percentage != lastPercentage ) {
                statusMessage = MessageFormat.format( pattern, new Object[] { percentage });
                lastPercentage = percentage;
            }
        }
        
        @Override
        public boolean isCanceled() {
            return !isRunning();
        }

        @Override
        public void worked( int work ) {
            internalWorked(work);
        }
    }
}
