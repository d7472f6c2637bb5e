/*
 * Authenticated request to the admin service at packages/rcpids, with replies read as
 * DiscoverRcpIDsResponse. The request id and package name are written as attributes. The resolved
 * dependency URIs are written as a wrapped list.
 */
package com.privavik.pulse.common.delivery.ws.rcp;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import java.net.URI;
import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="discoverRcpIUsRequest")
public class DiscoverRcpIDsRequest extends AuthenticatedWebServiceRequest<DiscoverRcpIDsResponse> {

	String requestId;
	String packageName;
	SortedSet<URI> dependencyURIs;
	
	public DiscoverRcpIDsRequest() {
		super(DiscoverRcpIDsResponse.class);
	}

	public DiscoverRcpIDsRequest(String requestId, String packageName, SortedSet<URI> resolvedDependencyURIs) {
		// Chains to the no-argument constructor so the superclass still receives the response
		// class.
		this();
		this.requestId = requestId;
		this.packageName = packageName;
		// The caller's set is stored by reference, so later changes to it show up in the request.
		this.dependencyURIs = resolvedDependencyURIs;
	}
	
	@XmlAttribute(name="request-id")
	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
	
	@XmlAttribute(name="package-name")
	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * Written as a dependency-uris element that holds one uri element per entry, in the set's sort
	 * order.
	 */
	@XmlElementWrapper(name="dependency-uris")
	@XmlElement(name="uri")
	public SortedSet<URI> getDependencyURIs() {
		return dependencyURIs;
	}

	public void setDependencyURIs(SortedSet<URI> dependencyURIs) {
		this.dependencyURIs = dependencyURIs;
	}

	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSADMIN, "packages/rcpids");
	}

	
}
