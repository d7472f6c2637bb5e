/*
 * Keeps the list of artifact keys found without descriptors in the inherited context data, so one
 * step can record them and another read them; validate accepts every state.
 */
package com.privavik.pulse.tools.delivery.admin.contexts.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.tools.delivery.admin.contexts.IMissingDescriptorsContext;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IArtifactKey;

public class MissingDescriptorsContextImpl extends TypedContext
    implements IMissingDescriptorsContext {

    private static final String MISSING_DESCRIPTORS = "missing.descriptors";
    
    public MissingDescriptorsContextImpl() {
    }

    public IStatus validate() {
        return Status.OK_STATUS;
    }

    public void setMissingArtifactDescriptors(List<IArtifactKey> keys) {
        data.setData(MISSING_DESCRIPTORS, keys);
    }

    @SuppressWarnings("unchecked")
    public List<IArtifactKey> getMissingArtifactDescriptors() {
        // Unchecked cast: elements are not checked as IArtifactKey, so a wrong element fails only
        // where it is read.
        return (List<IArtifactKey>)data.getData(MISSING_DESCRIPTORS);
    }

}
