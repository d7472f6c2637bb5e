/*
 * Wraps the failsafe artifact repository in a PulseDownloadRepository and exposes one mirror, a
 * FailsafePulseMirror created in the constructor. getMirrors returns a one-element list holding
 * that mirror, and getBestRate reports that mirror's rate. FailsafeDownloadAttempt reaches the
 * mirror through getPulseMirror, casting the descriptor's repository to this type. Added
 * descriptors are gathered in a set.
 */
package com.privavik.pulse2.client.common.failsafe;

import com.privavik.pulse2.client.common.internal.download.PulseDownloadRepository;
import com.privavik.pulse2.client.common.internal.download.PulseMirror;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;

/**
 * A repository representing the "last hope" (failsafe) source of download resource for
 * Pulse client  
 *
 */
public class FailsafeDownloadRepository extends PulseDownloadRepository
{
    private Set<IArtifactDescriptor> supportedDescriptors = new HashSet<IArtifactDescriptor>();    
    private FailsafeArtifactRepository failsafeArtifactRepository;
    private List<PulseMirror> mirrors;
    private FailsafePulseMirror failsafePulseMirror;
    
    public FailsafeDownloadRepository() throws Exception
    {
        super(new FailsafeArtifactRepository());        
        // Reads back the instance just passed to the superclass and keeps it with its concrete
        // type, so the override below can return it without a cast.
        failsafeArtifactRepository = (FailsafeArtifactRepository) super.getArtifactRepository();
        failsafePulseMirror = new FailsafePulseMirror();
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove mirrors.
        mirrors = Arrays.asList((PulseMirror)failsafePulseMirror);
    }
    
    public FailsafePulseMirror getPulseMirror()
    {
        return this.failsafePulseMirror;
    }

    public void addDownloadDescriptor(FailsafeDownloadDescriptor descriptor)
    {
        // With set semantics, a descriptor already present is not added twice.
        // FailsafeDownloadDescriptor does not override equals, so "present" means the same object.
        this.supportedDescriptors.add(descriptor);
    }

    @Override
    public IArtifactRepository getArtifactRepository()
    {
        return failsafeArtifactRepository;
    }

    public double getBestRate()
    {
        return this.failsafePulseMirror.getRate();
    }

    public synchronized List<PulseMirror> getMirrors()
    {
        return mirrors;
    }

    public boolean hasMirrors()
    {
        return false;
    }

    public boolean isLocal()
    {
        return false;
    }

    @Override
    public String toString()
    {
        return "failsafe repository";
    }
}
