/*
 * Acts as a MaynstallClient that forwards each request to a delegate client built for the active
 * communication settings. Before every request and attempt-count change, prepareClient creates the
 * delegate or rebuilds it if the active settings no longer equal the ones it was built from. Each
 * request runs on its own system ExecuteRequestJob, and the calling thread blocks until the job
 * publishes a response or error or the configured timeout expires.
 */
package com.privavik.pulse.tools.delivery.admin.internal;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.http.IMaynstallClientProvider;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.IMaynstallRequest;
import org.eclipse.maynstall.client.core.IMaynstallResponse;
import org.eclipse.maynstall.client.core.MaynstallClient;

/**
 * This class is responsible for actually routing the client request to the remote machine.
 * We are analyzing current comm. settings and hit to server only if current settings not changed.
 * Otherwise, in case of a new settings, use new ones
 */
public class DeliveryPulseClient extends MaynstallClient {
    /**
     * Contains scheduled job.
     * Responsible for synchronizing remote host response with main code flow
     */
    public class ExecuteRequestJob extends Job {
        /**
         * All result fields are read and written under this job's monitor. working stays true
         * until run has stored an outcome.
         */
        private IMaynstallRequest request;
        private IMaynstallResponse response;
        private Throwable exception;
        private int requestTimeout;
        private boolean working;

        public ExecuteRequestJob( IMaynstallRequest request, int requestTimeout ) {
            super( "MaynstallClient" ); //$NON-NLS-1$
            this.working = true;
            this.request = request;
            this.requestTimeout = requestTimeout;
            this.setSystem( true );
        }

        protected IStatus run( IProgressMonitor monitor ) {
            IMaynstallResponse result = null;
            Throwable error = null;
            try {
                // Reads the outer volatile delegate when the job runs, so a delegate swapped in by
                // another thread is picked up.
                result = delegate.execute( request );
            } catch( Throwable e ) {
                error = e;
            }
            synchronized( this ) {
                response = result;
                exception = error;
                working = false;
                
                // The result is stored and the waiting caller is woken under the same monitor, so
                // the caller sees response, exception and working together.
                notify();
            }
            return Status.OK_STATUS;
        }
        
        public IMaynstallResponse getResponse() throws HttpErrorResponse, IOException {
            synchronized (this) {
                try {
                    if( working )
                        wait( requestTimeout );
                    // If neither a result nor an error has arrived after the timed wait, for
                    // example because the timeout elapsed or the wakeup was spurious, the caller
                    // waits 50 ms more before giving up.
                    if( exception == null && response == null ) {
                        wait( 50 );
                        Thread.yield();
                    }
                    // A delegate that returns null without throwing is reported the same way as a
                    // timeout.
                    if (exception == null && response == null) // consider this a timeout
                        throw new IOException("No response from Pulse server in " + requestTimeout + "ms for "
                        + request.getRelativeURL()); 
                } catch( InterruptedException e ) {
                    throw new RuntimeException( "Low-level thread interruption occurred for " + request.getRelativeURL(), e );
                }
                // Checked types the method declares are rethrown as they are. Any other Throwable
                // is wrapped in a RuntimeException with the request URL.
                if (response == null) {
                    if (exception instanceof HttpErrorResponse)
                    { 
                        throw (HttpErrorResponse)exception;
                    }
                    else if (exception instanceof IOException)
                    { 
                        throw (IOException)exception;
                    }
                    else if (exception instanceof RuntimeException)
                    {
                        throw (RuntimeException)exception;
                    }
                    else if (exception instanceof Error)
                    {
                        throw (Error)exception;
                    }
                    else
                    {
                        throw new RuntimeException( "Low-level exception hitting web service for " + request.getRelativeURL(), exception );
                    }
                } else {
                    return response;
                }
            }
        }

    }

    private String MAYNSTALL_CLIENT_EXTENSION_POINT_ID = "com.privavik.pulse2.common.http.maynstallClients";
    private int m_reqNo = 0;
    private Logger m_logger = Logger.getLogger( DeliveryPulseClient.class.getName() );
    private boolean initialized = false;
    /**
     * Defaults to 300000 ms (5 minutes); the constructor replaces it with the configured property
     * value if one is set.
     */
    private int responseTimeout = 5 * 60 * 1000;

    private volatile MaynstallClient delegate;
    private AbstractConnectionSettings currentSettings;
    /**
     * Starts at 0 and is applied to each new delegate, so a count set earlier survives a rebuild
     * after the settings change.
     */
    private int numberOfAttempts;

    public DeliveryPulseClient( String host, int port, String scheme ) {
        super( host, port, scheme );
        responseTimeout = DelegatingPropertyService.getInstance().getIntegerProperty( "com.privavik.pulse.client.action.response.timeout", 5 * 60 * 1000 ); //$NON-NLS-1$
    }

    @Override
    public IMaynstallResponse execute( IMaynstallRequest request ) throws HttpErrorResponse, IOException {

        prepareClient();

        // Requests whose URL ends in "oobdata" are neither counted nor logged; all others get the
        // next request number under this object's lock.
        if( !request.getRelativeURL().endsWith( "oobdata" ) ) { //$NON-NLS-1$
            synchronized( this ) {
                m_reqNo++;
                m_logger.log( Level.FINE, "Request {0} to Pulse server for {1}", new Object[] { new Integer( m_reqNo ), request } ); //$NON-NLS-1$
            }
        }

        ExecuteRequestJob job = new ExecuteRequestJob( request, responseTimeout );
        // Scheduling while holding the job's monitor means run cannot publish its result until the
        // caller is inside wait, which releases the monitor. A new job is created for each call,
        // so concurrent calls run independently.
        synchronized( job ) {
            job.schedule();
            return job.getResponse();
        }
    }
    
    private void prepareClient() {
        if (!initialized) {
            initialize();
        } else if (!CommunicationsServices.getActiveSettings().equals(currentSettings)) {
            synchronized (this) {
                if (!CommunicationsServices.getActiveSettings().equals(currentSettings)) {
                    updateDelegate();
                }
            }
        }
    }

    protected URLConnection openURLConnection( URL url ) throws IOException {
        return url.openConnection();
    }

    /**
     * initialize delegate
     */
    private synchronized void initialize() {
        if (initialized)
            return;
        updateDelegate();
        initialized = true;
    }
    
    private synchronized void updateDelegate() {
        AbstractConnectionSettings settings = CommunicationsServices.getActiveSettings();

        MaynstallClient client = null;
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        // The first extension whose id matches the active library's client id and loads
        // successfully is used. A failed load is logged and the search continues with the
        // remaining elements.
        for( IConfigurationElement element : registry.getConfigurationElementsFor( MAYNSTALL_CLIENT_EXTENSION_POINT_ID ) ) {
            if( settings.getLibrary().getMaynstallClientId().equals( element.getAttribute( "id" ) ) ) { //$NON-NLS-1$
                try {
                    IMaynstallClientProvider provider = (IMaynstallClientProvider)element.createExecutableExtension( "class" ); //$NON-NLS-1$
                    client = (MaynstallClient)provider.getMaynstallClient( settings );
                    break;
                } catch( Exception e ) {
                    m_logger.log( Level.SEVERE, "Unable to load MaynstallClientProvider: " + element.getAttribute( "class" ), e ); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }

        // If no provider matched or loaded, a plain MaynstallClient with this client's host, port
        // and scheme is used instead.
        if( client == null ) {
            client = new MaynstallClient( getHost(), getPort(), getScheme() );
            m_logger.log( Level.WARNING, "Unable to access MaynstallClientProvider for communications library " + settings.getLibrary().getMaynstallClientId() + "; using default client" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        client.setAttemptsOnConnectError( numberOfAttempts );
        // The delegate is assigned before currentSettings, so a thread that sees the new settings
        // also finds the matching delegate.
        delegate = client;
        currentSettings = settings;
    }
    
    /**
     * @see org.eclipse.maynstall.client.core.MaynstallClient#setAttemptsOnConnectError
     */
    @Override
    public void setAttemptsOnConnectError(int numberOfAttempts) {
    	// Ensures a delegate exists before the count is applied to it; the count is also stored
    	// for delegates created later.
    	prepareClient();
        if (delegate != null)
            delegate.setAttemptsOnConnectError( numberOfAttempts );
        this.numberOfAttempts = numberOfAttempts; // kept for the delegate recreated when comm. settings change
    }

}
