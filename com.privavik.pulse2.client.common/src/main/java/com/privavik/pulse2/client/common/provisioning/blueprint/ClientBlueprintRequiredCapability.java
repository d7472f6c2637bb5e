/*
 * Models one p2 requirement of a blueprint: capability namespace and name, version range, LDAP
 * filter, the optional, multiple and greedy flags, and the update site the capability is found on.
 * read and write map each field to an attribute of the same element. Only namespace and name are
 * needed for the requirement to count as complete, and only they form its key.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.net.URI;

import org.eclipse.equinox.p2.metadata.VersionRange;
import org.w3c.dom.Element;

/**
 * A p2 requirement of a blueprint, with the update site it is found on.
 */
public class ClientBlueprintRequiredCapability extends ClientBlueprintRequirement {

	static final String TYPE = "capability"; //$NON-NLS-1$

	private String namespace;
	private String name;
	/**
	 * Starts as VersionRange.emptyRange, which read also uses when the range attribute is absent.
	 */
	private VersionRange omniRange = VersionRange.emptyRange;
	private String filter;
	private boolean optional;
	private boolean multiple;
	/**
	 * Defaults to true, and read keeps it true unless the attribute is exactly false.
	 */
	private boolean greedy = true;
	private URI updateSiteURI;

	@Override
	protected String getType() {
		return TYPE;
	}

	@Override
	protected boolean isComplete() {
		return namespace != null && name != null;
	}

	@Override
	protected String getKey() {
		// The range, flags and site are not in the key. Example: org.eclipse.equinox.p2.iu/foo
		// with two different ranges gives the same key foo's namespace/name pair,
		// org.eclipse.equinox.p2.iu/foo, both times.
		return namespace + '/' + name;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public VersionRange getOmniRange() {
		return omniRange;
	}

	public void setOmniRange(VersionRange omniRange) {
		this.omniRange = omniRange;
	}

	/**
	 * @return the LDAP filter of the requirement, or null
	 */
	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public boolean isOptional() {
		return optional;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public boolean isMultiple() {
		return multiple;
	}

	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	public boolean isGreedy() {
		return greedy;
	}

	public void setGreedy(boolean greedy) {
		this.greedy = greedy;
	}

	public URI getUpdateSiteURI() {
		return updateSiteURI;
	}

	public void setUpdateSiteURI(URI updateSiteURI) {
		this.updateSiteURI = updateSiteURI;
	}

	@Override
	protected void read(Element element) {
		namespace = attr(element, "namespace"); //$NON-NLS-1$
		name = attr(element, "name"); //$NON-NLS-1$
		String range = attr(element, "range"); //$NON-NLS-1$
		// VersionRange.create throws IllegalArgumentException for text that is not a valid range.
		omniRange = range == null ? VersionRange.emptyRange : VersionRange.create(range);
		filter = attr(element, "filter"); //$NON-NLS-1$
		// Boolean.parseBoolean gives true only for true in any letter case, so an absent attribute
		// reads as false.
		optional = Boolean.parseBoolean(element.getAttribute("optional")); //$NON-NLS-1$
		multiple = Boolean.parseBoolean(element.getAttribute("multiple")); //$NON-NLS-1$
		// The opposite of the two flags above: any value other than the exact lowercase false,
		// including an absent attribute, keeps greedy true.
		greedy = !"false".equals(element.getAttribute("greedy")); //$NON-NLS-1$ //$NON-NLS-2$
		String site = attr(element, "site"); //$NON-NLS-1$
		// URI.create throws IllegalArgumentException for malformed text; an absent site gives a
		// null URI.
		updateSiteURI = site == null ? null : URI.create(site);
	}

	@Override
	protected void write(Element element) {
		attr(element, "namespace", namespace); //$NON-NLS-1$
		attr(element, "name", name); //$NON-NLS-1$
		attr(element, "range", omniRange); //$NON-NLS-1$
		attr(element, "filter", filter); //$NON-NLS-1$
		attr(element, "optional", optional); //$NON-NLS-1$
		attr(element, "multiple", multiple); //$NON-NLS-1$
		attr(element, "greedy", greedy); //$NON-NLS-1$
		attr(element, "site", updateSiteURI); //$NON-NLS-1$
	}
}
