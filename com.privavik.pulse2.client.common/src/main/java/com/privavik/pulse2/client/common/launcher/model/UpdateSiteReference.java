/*
 * Wraps a p2 update-site URI with a display name, a managed flag and optional caller data, and
 * lazily loads the matching metadata repository through the IMetadataRepositoryManager service
 * obtained from P2Provider. Identity rests on the URI alone: equals and hashCode ignore the name,
 * flag, data and loaded repository, so two references to the same URI collapse into one entry in
 * hash-based collections.
 */
package com.privavik.pulse2.client.common.launcher.model;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

public class UpdateSiteReference {
	private final URI uri;
	private final String name;
	/**
	 * Cached result of loadMetadataRepository; it stays null until the first successful load, and
	 * it is transient so Java serialization leaves it out.
	 */
	private transient IMetadataRepository metadataRepository;
	private final boolean managed;
	private Object data;

	public UpdateSiteReference(URI uri, String name, boolean managed) {
		this(uri, name, managed, null);
	}
	
	public UpdateSiteReference(URI uri, String name, boolean managed, Object data) {
		// The URI is required because equals, hashCode and the repository load all dereference it.
		if( uri == null )
			throw new IllegalArgumentException("uri must be specified");
		this.uri = uri;
		this.name = name;
		this.managed = managed;
		this.data = data;
	}
	
	public URI getURI() {
		return uri;
	}
	
	public String getName() { return name; }
	
	public boolean hasMetadataRepository() {
		if( this.metadataRepository != null ) return true;
		else return false;
	}
	
	public Object getData() { return this.data; }
	
	public IMetadataRepository getMetadataRepository() {
		return this.metadataRepository;
	}
	
	public IMetadataRepository loadMetadataRepository(IProgressMonitor monitor) throws ProvisionException {
		// If loadRepository throws, it does so before the assignment, so the field stays null and
		// the next call tries again. Once the field is set, the cached repository is returned
		// without asking the manager.
		if( this.metadataRepository == null ) {
			IMetadataRepositoryManager manager = 
				P2Provider.service(IMetadataRepositoryManager.class);
			this.metadataRepository = manager.loadRepository(uri, monitor);
		}
		
		return this.metadataRepository;
	}

	public boolean isManaged() {
		return managed;
	}
	
	public boolean equals(Object obj) {
		if( obj == this ) return true;
		if( obj == null) return false;
		
		if( obj instanceof UpdateSiteReference ) {
			UpdateSiteReference other = (UpdateSiteReference)obj;
			return uri.equals(other.uri);
		}
		else return false;
	}
	
	public int hashCode() {
		// Consistent with equals, since both rely only on the URI; the constant offset does not
		// change which references collide.
		return uri.hashCode() + 13;
	}
}
