/*
 * Sends each request through a delegate MaynstallClient and keeps this client's host, port and
 * scheme only for a fallback delegate. The delegate comes from the first registered provider whose
 * id matches the active communications library, or else is a plain MaynstallClient. execute builds
 * the delegate on first use and rebuilds it whenever the active settings no longer equal the ones
 * it was built from. It then runs the delegate call in a system Job and blocks until a response, a
 * failure or the timeout arrives. delegate and currentSettings are guarded by this client's lock,
 * and the job's result fields by the job's own lock.
 */
package com.privavik.pulse.server.delivery.internal;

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
 * Client that delegates requests to the client provided for the active communication
 * settings and switches its delegate on the fly when those settings change.
 *
 */
@SuppressWarnings("restriction")
public class DeliveryPulseClient extends MaynstallClient {

	private String MAYNSTALL_CLIENT_EXTENSION_POINT_ID = "com.privavik.pulse2.common.http.maynstallClients";
	private int m_reqNo = 0;
	private Logger m_logger = Logger.getLogger(DeliveryPulseClient.class.getName());
	private MaynstallClient delegate;
	private boolean initialized = false;
	private AbstractConnectionSettings currentSettings;
	/**
	 * Response timeout in milliseconds: 300000 ms is five minutes, and the constructor may replace
	 * it from a property.
	 */
	private int responseTimeout = 300000;
	
	public DeliveryPulseClient(String aHost, int aPort, String aScheme) {
		super(aHost, aPort, aScheme);
		responseTimeout = DelegatingPropertyService.getInstance().getIntegerProperty("com.privavik.pulse.client.action.response.timeout", 300000);
	}
	
	/**
	 * Runs one delegate call on a job thread; getResponse hands its result or failure back to the
	 * thread that called execute.
	 */
	public class ExecuteRequestJob extends Job {

		private IMaynstallRequest request;
		private IMaynstallResponse response;
		private Throwable exception;
		/**
		 * Stays true until run stores its outcome, so getResponse skips the long wait when the job
		 * has already finished.
		 */
		private boolean working = true;
		private int requestTimeout;

		public ExecuteRequestJob(IMaynstallRequest request, int requestTimeout) {
			super("MaynstallClient");
			this.request = request;
			this.requestTimeout = requestTimeout;
			setSystem(true);
		}
		
		
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			IMaynstallResponse result = null;
			Throwable failure = null;
			try {
				// Every Throwable is captured, so the failure is rethrown on the caller's thread
				// instead of being lost inside the job.
				result = delegate.execute(request);
			} catch(Throwable e) {
				failure = e;
			}
			// The outcome is stored and notify is called under the job's monitor; the caller holds
			// that monitor from scheduling until wait releases it, so this notify cannot arrive
			// before the caller waits.
			synchronized(this) {
				response = result;
				this.exception = failure;
				working = false;
				this.notify();
			}
			return Status.OK_STATUS;
		}


		public IMaynstallResponse getResponse() throws HttpErrorResponse, IOException {
			synchronized(this) {
				try {
					if(working) {
						// Returns on notify, on timeout, or on a spurious wakeup, which is why the
						// outcome is checked again below.
						this.wait(requestTimeout);
					}
					if((exception==null)&&(response==null)) {
						// If nothing has arrived yet, a further 50 ms grace wait follows before
						// giving up.
						this.wait(50);
						Thread.yield();
					}
					// Still nothing: an IOException names the timeout and URL, and the job is not
					// cancelled.
					if((exception==null)&&(response==null)) {
						throw new IOException("No response from Pulse server in "+requestTimeout+
								"ms for "+request.getRelativeURL());
					}
				} catch(InterruptedException e) {
					throw new RuntimeException("Low-level thread interruption occurred for "+request.getRelativeURL(), e);
				}
				// Rethrows the captured failure with its own type where it can, so
				// HttpErrorResponse and IOException reach callers unchanged; any other checked
				// Throwable is wrapped.
				if(response==null) {
					if(exception instanceof HttpErrorResponse) {
						throw (HttpErrorResponse)exception;
					} else if(exception instanceof IOException) {
						throw (IOException)exception;
					} else if(exception instanceof RuntimeException) {
						throw (RuntimeException)exception;
					} else if(exception instanceof Error) {
						throw (Error)exception;
					} else {
						throw new RuntimeException("Low-level exception hitting web service for "+request.getRelativeURL(), exception);
					}
				} else {
					return response;
				}
			}
		}
		
	};
	
	@Override
	public IMaynstallResponse execute(IMaynstallRequest request) throws HttpErrorResponse, IOException {
		// The first call builds the delegate; later calls compare the active settings and recheck
		// under this lock, so only one thread rebuilds after a change.
		if(!initialized) {
			initialize();
		} else {
			if(!CommunicationsServices.getActiveSettings().equals(currentSettings)) {
				synchronized(this) {
					if(!CommunicationsServices.getActiveSettings().equals(currentSettings)) {
						updateDelegate();
					}
				}
			}
		}
		// Requests whose URL ends with "oobdata" are neither counted nor logged; incrementing
		// under the lock keeps request numbers unique.
		if(!request.getRelativeURL().endsWith("oobdata")) {
			synchronized(this) {
				m_reqNo++;
				m_logger.log(Level.FINE, "Request {0} to Pulse server for {1}", new Object[] {m_reqNo, request});
			}
		}
		ExecuteRequestJob job = new ExecuteRequestJob(request, responseTimeout);
		IMaynstallResponse response;
		// Holding the job's lock across schedule is what makes the notify in run wait until
		// getResponse is actually waiting.
		synchronized(job) {
			job.schedule();
			response = job.getResponse();
		}
		return response;
	}

	@Override
	protected URLConnection openURLConnection(URL url) throws IOException {
		return url.openConnection();
	}

	/**
	 * Synchronized and rechecked, so concurrent first calls build the delegate once.
	 */
	private synchronized void initialize() {
		if(initialized) {
			return;
		}
		updateDelegate();
		initialized = true;
	}
	
	private synchronized void updateDelegate() {
		AbstractConnectionSettings settings = CommunicationsServices.getActiveSettings();
		MaynstallClient newDelegate = null;
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IConfigurationElement[] elements = registry.getConfigurationElementsFor(MAYNSTALL_CLIENT_EXTENSION_POINT_ID);
		for(int i=0; i<elements.length; i++) {
			IConfigurationElement element = elements[i];
			// A provider that fails to load is logged, and the loop moves on to later elements
			// with the same id.
			if(settings.getLibrary().getMaynstallClientId().equals(element.getAttribute("id"))) {
				try {
					IMaynstallClientProvider provider = (IMaynstallClientProvider)element.createExecutableExtension("class");
					newDelegate = (MaynstallClient)provider.getMaynstallClient(settings);
					break;
				} catch(Exception e) {
					m_logger.log(Level.WARNING, new StringBuilder("Unable to load MaynstallClientProvider: ").append(element.getAttribute("class")).toString(), e);
				}
			}
		}
		if(newDelegate==null) {
			newDelegate = new MaynstallClient(this.getHost(), this.getPort(), this.getScheme());
			m_logger.log(Level.WARNING, new StringBuilder("Unable to access MaynstallClientProvider for communications library ")
						.append(settings.getLibrary().getMaynstallClientId()).append("; using default client").toString());
		}
		// The delegate and the settings are stored together, so the next execute compares against
		// the settings this delegate was built from.
		delegate = newDelegate;
		currentSettings = settings;
	}
	
}
