/*
 * Describes one p2 repository by URI, with an optional alias and two flags for use as a metadata
 * repository, an artifact repository or both. The URI's string form is the key. Both flags default
 * to true and are written as the text true or false.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.net.URI;

import org.w3c.dom.Element;

/**
 * A p2 repository a blueprint installs from, as a metadata and/or artifact repository.
 */
public class ClientBlueprintUpdateSite extends ClientBlueprintRequirement {

	static final String TYPE = "site"; //$NON-NLS-1$

	private URI updateSiteURI;
	private String alias;
	private boolean metadata = true;
	private boolean artifacts = true;

	@Override
	protected String getType() {
		return TYPE;
	}

	@Override
	protected boolean isComplete() {
		// getKey would turn a null URI into the text null, so completeness is checked on the field
		// itself.
		return updateSiteURI != null;
	}

	@Override
	protected String getKey() {
		return String.valueOf(updateSiteURI);
	}

	public URI getUpdateSiteURI() {
		return updateSiteURI;
	}

	public void setUpdateSiteURI(URI updateSiteURI) {
		this.updateSiteURI = updateSiteURI;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public boolean isMetadata() {
		return metadata;
	}

	public void setMetadata(boolean metadata) {
		this.metadata = metadata;
	}

	public boolean isArtifacts() {
		return artifacts;
	}

	public void setArtifacts(boolean artifacts) {
		this.artifacts = artifacts;
	}

	@Override
	protected void read(Element element) {
		// URI.create throws IllegalArgumentException on a malformed uri. A missing attribute gives
		// an empty URI, not null.
		updateSiteURI = URI.create(element.getAttribute("uri")); //$NON-NLS-1$
		alias = attr(element, "alias"); //$NON-NLS-1$
		// A missing attribute reads as an empty string, which is not false, so the flag stays on.
		// Only the exact text false turns it off.
		metadata = !"false".equals(element.getAttribute("metadata")); //$NON-NLS-1$ //$NON-NLS-2$
		artifacts = !"false".equals(element.getAttribute("artifacts")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected void write(Element element) {
		attr(element, "uri", updateSiteURI); //$NON-NLS-1$
		attr(element, "alias", alias); //$NON-NLS-1$
		// The boolean is autoboxed and never null, so both flag attributes are always written.
		attr(element, "metadata", metadata); //$NON-NLS-1$
		attr(element, "artifacts", artifacts); //$NON-NLS-1$
	}
}
