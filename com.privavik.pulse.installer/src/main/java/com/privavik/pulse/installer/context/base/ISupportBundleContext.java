package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;
import java.io.File;

/**
 * The support bundle written for a failed run, if any.
 */
public interface ISupportBundleContext extends ITypedContext {

	File getSupportBundle();

	void setSupportBundle(File supportBundle);
}
