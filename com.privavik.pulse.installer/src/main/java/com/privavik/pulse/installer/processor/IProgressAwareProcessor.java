package com.privavik.pulse.installer.processor;

/**
 * A processor that reports to the progress module running it.
 */
public interface IProgressAwareProcessor {

	void setProgressCallback(IProgressVisualization visualization);
}
