/*
 * Supplies a p2 artifact repository whose identity is fixed at construction: agent, name,
 * simple-repository type, version, location, description and provider. Every content query reports
 * nothing: both contains checks answer false, and all other lookups and transfers return null.
 * FailsafeDownloadRepository passes a new instance to its superclass, so this object acts as the
 * artifact-repository handle for the fallback download source.
 */
package com.privavik.pulse2.client.common.failsafe;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.OutputStream;
import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRequest;
import org.eclipse.equinox.p2.repository.artifact.spi.AbstractArtifactRepository;

public class FailsafeArtifactRepository extends AbstractArtifactRepository
{

    /**
     * Declared to throw Exception; the URI constructor's checked URISyntaxException is one source,
     * and callers such as FailsafeDownloadRepository must pass it on.
     */
    public FailsafeArtifactRepository() throws Exception
    {
        super(P2Provider.getAgent(), "Failsafe Repository", "org.eclipse.equinox.p2.artifact.repository.simpleRepository",  "1.0.0", new URI("http://fallback.mirror.example"), "Failsafe Repository", "Example Vendor", null);
    }

    /**
     * Answers false for every argument, including null.
     */
    public boolean contains(IArtifactDescriptor descriptor)
    {
        return false;
    }

    public boolean contains(IArtifactKey key)
    {
        return false;
    }

    /**
     * Returns null rather than a status, so callers must null-check before reading the result.
     */
    public IStatus getArtifact(IArtifactDescriptor descriptor, OutputStream destination, IProgressMonitor monitor)
    {
        return null;
    }

    public IArtifactDescriptor[] getArtifactDescriptors(IArtifactKey key)
    {
        return null;
    }

    public IStatus getArtifacts(IArtifactRequest[] requests, IProgressMonitor monitor)
    {
        return null;
    }

    public OutputStream getOutputStream(IArtifactDescriptor descriptor)
    {
        return null;
    }

    public IStatus getRawArtifact(IArtifactDescriptor descriptor,
            OutputStream destination, IProgressMonitor monitor)
    {
        return null;
    }

    public IQueryable<IArtifactDescriptor> descriptorQueryable()
    {
        return null;
    }

    public IQueryResult<IArtifactKey> query(IQuery<IArtifactKey> query,
            IProgressMonitor monitor)
    {
        return null;
    }
}
