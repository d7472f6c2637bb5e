/*
 * Declares a typed context that holds a list of p2 artifact keys under the name
 * missingArtifactDescriptors, stored by the setter and returned by the getter.
 */
package com.privavik.pulse.tools.delivery.admin.contexts;

import com.privavik.pulse.installer.context.ITypedContext;

import java.util.List;

import org.eclipse.equinox.p2.metadata.IArtifactKey;

public interface IMissingDescriptorsContext extends ITypedContext {
	
	void setMissingArtifactDescriptors(List<IArtifactKey> missingArtifactDescriptors);
	
	List<IArtifactKey> getMissingArtifactDescriptors();

}
