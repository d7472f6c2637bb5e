/*
 * Downloads artifacts from a failsafe server as an alternative to the regular mirrors. initialize
 * sends a "failsafeGet" action listing each artifact that still needs downloading, and keeps a
 * failsafe descriptor for every artifact the response returns; the rest stay in
 * requestsNotInFailsafe. runWork at step 0 takes one failsafe request off the shared queue,
 * downloads it, and post-processes it, while other steps wait until that sample is finished.
 * cleanup later sends a "failsafeEnsure" action with block set to false, naming canonical sources
 * of requests that succeeded elsewhere. provideFailSafeAttempt gives back a failsafe attempt when
 * another download of the same artifact fails.
 */
package com.privavik.pulse2.client.common.failsafe;

import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.download.IPulseDownloadWorkContributor;
import com.privavik.pulse2.client.common.download.IPulseDownloadWorker;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.internal.download.DownloadStalledException;
import com.privavik.pulse2.client.common.internal.download.IFailSafeAttemptProvider;
import com.privavik.pulse2.client.common.internal.download.PulseDownloadAttempt;
import com.privavik.pulse2.client.common.internal.download.PulseDownloadContentProcessor;
import com.privavik.pulse2.client.common.internal.download.PulseDownloadContext;
import com.privavik.pulse2.client.common.internal.download.PulseDownloadDescriptor;
import com.privavik.pulse2.client.common.internal.download.PulseDownloadRequest;
import com.privavik.pulse2.client.common.internal.download.PulseDownloadTransportHandler;
import com.privavik.pulse2.client.common.internal.download.PulseWorkersGroup;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineInstallerBundleService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ecf.core.security.ConnectContextFactory;
import org.eclipse.ecf.core.security.IConnectContext;
import org.eclipse.equinox.internal.p2.artifact.repository.MirrorRequest;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.internal.p2.repository.AuthenticationFailedException;
import org.eclipse.equinox.internal.p2.repository.Credentials;
import org.eclipse.equinox.p2.core.UIServices;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

public class FailsafeDownloadWorkContributor implements IPulseDownloadWorkContributor, IFailSafeAttemptProvider {

	private List<PulseDownloadRequest> allRequests;
	/**
	 * Filled only by initialize, one entry per request the server reported. When it is empty,
	 * runWork returns at once and provideFailSafeAttempt returns null.
	 */
	private Map<PulseDownloadRequest, PulseDownloadDescriptor> failsafeRequests = new HashMap<PulseDownloadRequest, PulseDownloadDescriptor>();
	/**
	 * Starts with every request listed in failsafeGet, and loses each one the response matched, so
	 * cleanup reports only artifacts the server did not return.
	 */
	private Set<PulseDownloadRequest> requestsNotInFailsafe = new HashSet<PulseDownloadRequest>();
	/**
	 * Written by the step-0 thread and polled by the threads of other steps in runWork, so it is
	 * volatile.
	 */
	private volatile boolean hasSampledFailsafe = false;
	private boolean forceStopped = false;
	/**
	 * Set when the system property bypass is on, when the private-label property is on, or when
	 * failsafeGet throws. cleanup then does nothing.
	 */
	private boolean failsafeNotAvailable = false;
	/**
	 * Created lazily by createDescriptor and shared by every failsafe descriptor.
	 */
	private FailsafeDownloadRepository failsafeRepository;
	/**
	 * Assigned when step 0 starts its download. Until then the worker returned by getStatus(0)
	 * reports default values.
	 */
	PulseDownloadTransportHandler handler;
	private Logger logger = Logger.getLogger(FailsafeDownloadWorkContributor.class.getName());
	/**
	 * Set through initWorkerGroup. runWork uses its threshold multiplier, or 1.0 when it was never
	 * set.
	 */
	private PulseWorkersGroup pulseWorkersGroup;
	
	@Override
	public void forceStop() {
		// Only ends the runWork loops at their next check. A download already in progress is
		// stopped through the status worker's forceStop.
		forceStopped = true;
	}

	@Override
	public void cleanup(IProgressMonitor monitor) {
		if(failsafeNotAvailable)
			return;
		
		// One request carries one artifact element per qualifying download. It is executed even if
		// no element was added.
		MaynstallActionRequest failsafeEnsureRequest = new MaynstallActionRequest();
		failsafeEnsureRequest.setAction("failsafeEnsure");
		failsafeEnsureRequest.getRequestData().setAttribute("block", "false");
		for (PulseDownloadRequest pulseDownloadRequest : requestsNotInFailsafe) {
			// Only requests that ended OK and recorded the attempt that succeeded are considered.
			if (pulseDownloadRequest.getStatus().isOK()
					&& pulseDownloadRequest.getSuccessfulAttempt() != null) {
				PulseDownloadAttempt.AttemptInstance instance = pulseDownloadRequest
						.getSuccessfulAttempt();
				URI canonicalURI = null;
				// A canonical descriptor has no processing steps. If the successful attempt was
				// canonical, its own location is used; otherwise a simple repository is searched
				// for the first canonical descriptor with the same key.
				if (isCanonical(instance.getRawDescriptor())) {
					canonicalURI = instance.getDescriptor().getLocation();
				} else {
					if (instance.getDescriptor().getRepository()
							.getArtifactRepository() instanceof SimpleArtifactRepository) {
						SimpleArtifactRepository repo = (SimpleArtifactRepository) instance
								.getDescriptor().getRepository()
								.getArtifactRepository();
						for (IArtifactDescriptor desc : repo
								.getArtifactDescriptors(instance
										.getRawDescriptor().getArtifactKey())) {
							if (isCanonical(desc)) {
								canonicalURI = repo.getLocation(desc);
								break;
							}
						}
					}
				}
				// No canonical source was found, for example in a repository that is not a simple
				// one, so the artifact is left out.
				if (canonicalURI == null)
					continue;
				Element artifactElement = MaynstallElements.createElement(
						failsafeEnsureRequest.getRequestData(), "artifact");
				artifactElement.setAttribute("classifier",
						pulseDownloadRequest.getArtifactRequest()
								.getArtifactKey().getClassifier());
				artifactElement.setAttribute("id", pulseDownloadRequest
						.getArtifactRequest().getArtifactKey().getId());
				artifactElement.setAttribute("version", pulseDownloadRequest
						.getArtifactRequest().getArtifactKey().getVersion()
						.toString());
				artifactElement.setAttribute("src",
						URIUtil.toUnencodedString(canonicalURI));
			}
		}
		// Failures are logged at INFO and swallowed, so cleanup never fails the overall download.
		try {
			failsafeEnsureRequest.execute();
		} catch (Exception e) {
			logger.log(Level.INFO,
					"Unexpected error requesting failsafe artifacts to be updated",
					e);
		}
	}

	private boolean isCanonical(IArtifactDescriptor rawDescriptor) {
		// A null or empty step array counts as canonical; a descriptor with one step returns
		// false.
		if (rawDescriptor.getProcessingSteps() == null
				|| rawDescriptor.getProcessingSteps().length == 0)
			return true;
		return false;
	}

	@Override
	public boolean initialize(List<PulseDownloadRequest> allRequests, IProgressMonitor monitor) {
		// Returns false without touching any state. failsafeRequests stays empty, so runWork does
		// nothing.
		if(OfflineInstallerBundleService.getInstance().isEnabled())
			return false;
		
		if(Boolean.parseBoolean(System.getProperty("pulse.bypass.failsafe", "false"))) {
			failsafeNotAvailable = true;
			return true;
		}
		
		
		// The list is copied before the private-label check, so allRequests is set in that case
		// too.
		this.allRequests = new ArrayList<PulseDownloadRequest>(allRequests);
		if(DelegatingPropertyService.getInstance().getBooleanProperty("com.privavik.pulse.common.running.privatelabel", false)) {
			failsafeNotAvailable = true;
			return true;
		}
		
		MaynstallActionRequest request = new MaynstallActionRequest();
		// Keys are the classifier_id_version strings from extractKey, so that elements in the
		// response can be matched back to their requests.
		Map<String, PulseDownloadRequest> map = new TreeMap<String, PulseDownloadRequest>();
		request.setAction("failsafeGet");
		for (PulseDownloadRequest dlRequest : this.allRequests) {
			// Nothing needs downloading for zero-size requests.
			if(dlRequest.downloadSize() == 0)
				continue;

			// A mirror request whose target repository already holds this key is skipped.
			if (dlRequest.getArtifactRequest() instanceof MirrorRequest
					&& P2Accessor
							.MirrorRequest_getTarget(
									(MirrorRequest) dlRequest
											.getArtifactRequest())
							.contains(
									dlRequest.getArtifactRequest()
											.getArtifactKey()))
				continue;
			IArtifactKey key = dlRequest.getArtifactRequest().getArtifactKey();
			Element artifact = MaynstallElements.createElement(request.getRequestData(), "artifact");
			artifact.setAttribute("classifier", key.getClassifier());
			artifact.setAttribute("id", key.getId());
			artifact.setAttribute("version", key.getVersion().toString());
			map.put(extractKey(artifact), dlRequest);
			// Every request listed here is first assumed to be missing from the failsafe server.
			requestsNotInFailsafe.add(dlRequest);
		}
		
		MaynstallActionResponse response;
		try {
			response = request.execute();
		} catch (Exception e) {
			// The server could not be reached, so failsafe is disabled and false is returned.
			failsafeNotAvailable = true;
			logger.log(Level.INFO, "Did not receive any failsafe responses; failsafe repository will be disabled", e);
			return false;
		}
		// Returns true with no failsafe requests, leaving every listed request in
		// requestsNotInFailsafe.
		if(response.getResponseData() == null)
			return true;
		
		for(Iterator it = MaynstallElements.findChildren(response.getResponseData(), "artifact").iterator(); it.hasNext(); ) {
			Element artifact = (Element) it.next();
			// A response element whose key was not sent is ignored.
			PulseDownloadRequest dlRequest = map.get(extractKey(artifact));
			if(dlRequest == null)
				continue;	//no longer there
			
			// The expected size comes from the server's length attribute, not from the local
			// request.
			long size = Long.parseLong(artifact.getAttribute("length"));
			try {
				PulseDownloadDescriptor descriptor = createDescriptor(dlRequest, getFailSafeURI(artifact), size);
				requestsNotInFailsafe.remove(dlRequest);						//found, no need to add it
				failsafeRequests.put(dlRequest, descriptor);
			} catch (URISyntaxException e) {
				logger.log(Level.SEVERE, "Could not parse artifact repository uri", e);
			}
		}
		// Both exits return true; the only difference is the log line.
		if(failsafeRequests.isEmpty())
			return true;
		logger.log(Level.INFO, "Found {0} artifacts available from the failsafe repository", failsafeRequests.size());
		return true;
	}

	private URI getFailSafeURI(Element artifact) throws URISyntaxException {
		URI u = URIUtil.fromString(artifact.getAttribute("src"));
		String query = u.getRawQuery();
		if(query == null)
			return u;
		
		StringBuffer path = new StringBuffer();
		path.append(u.getScheme());
		path.append("://");
		path.append(u.getHost());
		// getPort gives -1 when there is no port, so the port is written only when one is present.
		if(u.getPort() > 0) {
			path.append(":");
			path.append(String.valueOf(u.getPort())); 
		}
		path.append(u.getRawPath());
		path.append("?");
		path.append(query.replace("+","%2B"));
		return new URI(path.toString());		
	}

	private PulseDownloadDescriptor createDescriptor(PulseDownloadRequest request, URI uri, long expectedSize) {
		if(failsafeRepository == null) {
			try {
				failsafeRepository = new FailsafeDownloadRepository();
			} catch (Exception e) {
				// No checked exception is caught here, so this escapes initialize, which catches
				// only URISyntaxException.
				throw new IllegalStateException("Could not create failsafe download repository", e);
			}
		}
		
		FailsafeDownloadDescriptor descriptor = new FailsafeDownloadDescriptor(request.getArtifactRequest().getArtifactKey(), failsafeRepository.getArtifactRepository(), uri, expectedSize);
		// The location is read from the descriptor's "artifact.reference" property as a URL. A
		// missing or malformed value throws IllegalStateException.
		return new PulseDownloadDescriptor(request, failsafeRepository, descriptor) {
			@Override
			public URI getLocation() {
				try {
					return new URL(getArtifactDescriptor().getProperty("artifact.reference")).toURI();
				} catch (Exception e) {
					throw new IllegalStateException("invalid url received from server for failsafe artifact", e);
				}
			}
		};
	}

	@Override
	public void runWork(int step, List<PulseDownloadRequest> requests, IProgressMonitor monitor) {
		// Both branches are skipped, so steps above 0 never wait when nothing is available from
		// the failsafe server.
		if(failsafeRequests.isEmpty())
			return;
		
		if(step == 0) {
			try {
				// selectRequest removes the chosen request from the shared queue. Null means no
				// failsafe request is still queued.
				PulseDownloadDescriptor descriptor = selectRequest(requests);
				if(descriptor == null) {
					hasSampledFailsafe = true;
					return;
				}
				FailsafeDownloadAttempt failsafeDownloadAttempt = new FailsafeDownloadAttempt(descriptor);
				PulseDownloadContext context = new PulseDownloadContext(descriptor.getArtifactDescriptor().getArtifactKey().toString(), false);
				handler = new PulseDownloadTransportHandler(context, failsafeDownloadAttempt);
				
				PulseDownloadRequest downloadRequest = descriptor.getRequest();
				while (!forceStopped && !monitor.isCanceled()) {
					PulseDownloadAttempt.AttemptInstance nextAttempt = failsafeDownloadAttempt.getNextAttempt();
					// Attempts are used up, so the request goes back onto the shared queue for the
					// regular workers.
					if (nextAttempt == null) {
						requests.add(descriptor.getRequest());
						return;
					}
					
					boolean success = false;
					boolean forcePassword = false;
					int retry = 0;
					UIServices.AuthenticationInfo authInfo = null;
					// only authentication failures retry the same attempt
					while (retry < 4) {
						try {
							// After a permission-denied error, forcePassword makes the next lookup
							// ask for credentials again.
							authInfo = Credentials.forLocation(nextAttempt.getLocation(), forcePassword, authInfo);
							context.setExpectedSize(nextAttempt.getDescriptor().actualDownloadSize());
							IConnectContext connectContext;
							if(authInfo == null)
								connectContext = null;
							else
								connectContext = ConnectContextFactory.createUsernamePasswordConnectContext(authInfo.getUserName(), authInfo.getPassword());
							context.setDescriptor(nextAttempt.toArtifactDescriptor());
							
							IStatus result = handler.download(nextAttempt, connectContext, pulseWorkersGroup != null ? pulseWorkersGroup.getThresholdMultiplier() : 1.0);
							((FailsafePulseMirror) nextAttempt.getMirror()).setInitialRate(handler.getRate());
							
							// INFO severity also counts as success.
							if (result.isOK()
									|| result.getSeverity() == IStatus.INFO) {
								downloadRequest.markSuccessful(nextAttempt);
								success = true;
								break;
							} else {
								downloadRequest.addResult(result);
								break;
							}
						} catch (DownloadStalledException e) {
							downloadRequest
									.addResult(new Status(
											IStatus.ERROR,
											"com.privavik.pulse2.client.common",
											"Download stalled; will attempt another mirror if possible"));
							break;
						} catch (Exception e) {
							// Permission denied retries the same attempt with a forced password.
							// With retry starting at 0 that makes four tries at most, after which
							// the next attempt is used.
							try {
								P2Accessor
										.RepositoryStatusHelper_checkPermissionDenied(e);
							} catch (AuthenticationFailedException pdEx) {
								retry++;
								forcePassword = true;
								continue;
							}
							// A missing file adds its own status and then also falls through to
							// the generic fatal status below.
							try {
								P2Accessor
										.RepositoryStatusHelper_checkFileNotFound(
												e,
												nextAttempt
														.getLocation());
							} catch (FileNotFoundException fnfEx) {
								downloadRequest
										.addResult(new Status(
												IStatus.ERROR,
												"com.privavik.pulse2.client.common",
												"File not found on server at "
														+ nextAttempt
																.getLocation(),
												fnfEx));
							}
							// The root cause is unwrapped so that the recorded status carries the
							// underlying error.
							Throwable t = P2Accessor
									.RepositoryStatusHelper_unwind(e);
							if (t instanceof CoreException) {
								t = P2Accessor
										.RepositoryStatusHelper_unwindCoreException((CoreException) t);
							}
	
							downloadRequest.addResult(new Status(
									IStatus.ERROR, "com.privavik.pulse2.client.common",
									"Fatal error processing request", t));
							break;
						}
					}
					// The downloaded temp file is post-processed. If that fails, the loop tries
					// the next attempt.
					if (success) {
						boolean postOK = false;
						try {
							File tmpFile = context.getFile();
							InputStream inputStream = new FileInputStream(tmpFile);
							try {
								downloadRequest
										.addResult(new Status(
												IStatus.INFO,
												"com.privavik.pulse2.client.common",
												"Downloaded "
														+ downloadRequest
																.getArtifactRequest()
																.getArtifactKey()
														+ "\nTemp file ["
														+ tmpFile.getAbsolutePath()
														+ "] has size ["
														+ tmpFile.length()
														+ "]"));
								postOK = PulseDownloadContentProcessor
										.postProcessDownload(downloadRequest,
												nextAttempt, inputStream, null, monitor);
							}
							finally {
								inputStream.close();
							}
							if(postOK)
								return;
						} catch (IOException e) {
							downloadRequest.addResult(new Status(IStatus.ERROR,
									"com.privavik.pulse2.client.common",
									"Fatal error processing request", e));
							return;
						}
					}
				}
				// Reached only on a forced stop or cancellation. The shared monitor is cancelled
				// and the request is marked failed.
				monitor.setCanceled(true);
				downloadRequest.markFailure();
			} finally {
				// Releases the waiting steps on every exit path, including exceptions.
				hasSampledFailsafe = true;
			}
		} else {
			// Polls every 100 ms until the sample is finished or a stop is forced. Interrupts are
			// ignored.
			while(!forceStopped && !hasSampledFailsafe) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					//no problem here
				}
			}
		}
	}

	/**
	 * Under the queue's lock, picks among failsafe requests still queued: the smallest one above
	 * 50000 bytes, or failing that the largest. Sizes 10000, 60000 and 200000 pick 60000; sizes
	 * 10000 and 40000 pick 40000. The pick is removed from the queue.
	 */
	private PulseDownloadDescriptor selectRequest(List<PulseDownloadRequest> requests) {
		synchronized(requests) {
			Set<PulseDownloadRequest> checkSet = new HashSet<PulseDownloadRequest>(requests);
			PulseDownloadDescriptor bigDescriptor = null;
			PulseDownloadDescriptor candidate = null;
			for(PulseDownloadRequest request : failsafeRequests.keySet()) {
				if(!checkSet.contains(request))
					continue;
				PulseDownloadDescriptor testDescriptor = failsafeRequests.get(request);
				long actualDownloadSize = testDescriptor.actualDownloadSize();
				if(actualDownloadSize > 50000L && (candidate == null || actualDownloadSize < candidate.actualDownloadSize()))
					candidate = testDescriptor;
				if(bigDescriptor == null || actualDownloadSize > bigDescriptor.actualDownloadSize())
					bigDescriptor = testDescriptor;
			}
			if(candidate != null) {
				requests.remove(candidate.getRequest());
				return candidate;
			}
			if(bigDescriptor != null) {
				requests.remove(bigDescriptor.getRequest());
				return bigDescriptor;
			}
			return null;			
		}
	}

	/**
	 * Builds a key such as "osgi.bundle_a.b_1.0.0" from the element's attributes, used for both
	 * outgoing and response elements.
	 */
	private String extractKey(Element artifact) {
		return artifact.getAttribute("classifier") + "_" + artifact.getAttribute("id") + "_" + artifact.getAttribute("version");
	}

	@Override
	public IPulseDownloadWorker getStatus(int step) {
		if(step > 0)
			return new FailsafeInitializeDownloadWorkerStatus();
		
		return new IPulseDownloadWorker() {
			@Override
			public void forceStop() {
				if(handler != null)
					handler.forceStop();
			}
			
			@Override
			public IArtifactKey getArtifactKey() {
				if(handler != null)
					return handler.getArtifactKey();
				return null;
			}
			
			@Override
			public long getCurrentDownloaded() {
				if(handler != null)
					return handler.getCurrentDownloaded();
				return 0;
			}

			@Override
			public DownloadState getDownloadState() {
				if(handler != null)
					return handler.getDownloadState();
				return DownloadState.INITIALIZING;
			}

			@Override
			public double getProgress() {
				if(handler != null)
					return handler.getProgress();
				return 0.0d;
			}

			@Override
			public double getRate() {
				if(handler != null)
					return handler.getRate();
				return -1.0;
			}

			@Override
			public String getServerName() {
				if(handler != null)
					return handler.getServerName();
				return DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.preparing.to.check.performance", "preparing to check performance");
			}

			@Override
			public String getStrategyName() {
				if(handler != null)
					return handler.getStrategyName();
				return "";
			}

			@Override
			public long getTotalSize() {
				if(handler != null)
					return handler.getTotalSize();
				return 0;
			}

			@Override
			public boolean hasMirrors() {
				return false;
			}

			public void restartDownload() {
				if(handler != null)
					handler.restartDownload();
			};
		};
	}

	@Override
	public int getWeight() {
		return 50;
	}

	@Override
	public PulseDownloadAttempt.AttemptInstance provideFailSafeAttempt(PulseDownloadAttempt.AttemptInstance failedInstance) {
		for(PulseDownloadRequest request : failsafeRequests.keySet()) {
			if(!request.getArtifactRequest().getArtifactKey().equals(failedInstance.getDescriptor().getArtifactDescriptor().getArtifactKey()))
				continue;
			
			for(PulseDownloadDescriptor descriptor : request.getRawDescriptors()) {
				if(descriptor.getRepository() instanceof FailsafeDownloadRepository)
					return new FailsafeDownloadAttempt(descriptor).getNextAttempt();
			}
			PulseDownloadDescriptor descriptor = failsafeRequests.get(request);
			if(descriptor.getRepository().getArtifactRepository() instanceof FailsafeArtifactRepository)
				return new FailsafeDownloadAttempt(descriptor).getNextAttempt();
		}
		return null;
	}

	@Override
	public void initWorkerGroup(PulseWorkersGroup pulseWorkersGroup) {
		this.pulseWorkersGroup = pulseWorkersGroup;
	}
}
