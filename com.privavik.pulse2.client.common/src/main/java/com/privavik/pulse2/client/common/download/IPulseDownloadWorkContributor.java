package com.privavik.pulse2.client.common.download;

import com.privavik.pulse2.client.common.internal.download.PulseDownloadRequest;
import com.privavik.pulse2.client.common.internal.download.PulseWorkersGroup;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Joins the download of the artifacts of an install with workers of its own. Each worker step is
 * run on its own thread and takes requests from the shared list.
 */
public interface IPulseDownloadWorkContributor {

	/**
	 * @return whether the contributor takes part
	 */
	boolean initialize(List<PulseDownloadRequest> allRequests, IProgressMonitor monitor);

	void initWorkerGroup(PulseWorkersGroup group);

	void runWork(int step, List<PulseDownloadRequest> requests, IProgressMonitor monitor);

	IPulseDownloadWorker getStatus(int step);

	/**
	 * @return the share of the workers this contributor wants, in percent
	 */
	int getWeight();

	void forceStop();

	void cleanup(IProgressMonitor monitor);
}
