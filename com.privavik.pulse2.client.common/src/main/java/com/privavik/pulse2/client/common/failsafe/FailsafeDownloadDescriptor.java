/*
 * Describes one artifact for the failsafe download path. It pairs an artifact key with its
 * repository and holds two string properties, the original reference and the download size, which
 * the constructor fills. getProperties returns the live map, so any change a caller makes through
 * it shows in later getProperty calls.
 */
package com.privavik.pulse2.client.common.failsafe;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.spi.ProcessingStepDescriptor;

public class FailsafeDownloadDescriptor implements IArtifactDescriptor
{
    private IArtifactKey artifactKey;
    private IArtifactRepository repository;
    private Map<String,String> properties;
    
    public FailsafeDownloadDescriptor(IArtifactKey artifactKey, IArtifactRepository repository, URI originalReference, long fileSize)
    {
        this.artifactKey = artifactKey;
        this.repository = repository;
        properties = new HashMap<String,String>();
        // originalReference must be non-null because toString is called on it. fileSize is stored
        // as decimal text, so 1048576 becomes "1048576".
        properties.put("artifact.reference", originalReference.toString());
        properties.put("download.size", String.valueOf(fileSize));
    }
    
    public IArtifactKey getArtifactKey()
    {
        return artifactKey;
    }

    public ProcessingStepDescriptor[] getProcessingSteps()
    {
        // Returns null, not an empty array, when there are no processing steps.
        return null;
    }

    @SuppressWarnings("unchecked")
    public Map getProperties()
    {
        return properties;
    }

    public String getProperty(String key)
    {
        // Returns null for any key other than the two set in the constructor.
        return properties.get(key);
    }

    public IArtifactRepository getRepository()
    {
        return repository;
    }
}
