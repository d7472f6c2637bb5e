/*
 * Immutable value read once from a capability element: namespace, name, a p2 version range, an
 * optional filter string and two flags. Each attribute falls back in its own way when it is
 * missing.
 */
package com.privavik.pulse2.client.common.provisioning.catalog;

import org.eclipse.equinox.p2.metadata.VersionRange;
import org.w3c.dom.Element;

/**
 * A p2 requirement of catalog software: {@code <capability namespace name range filter optional multiple/>}.
 */
public class ClientCatalogSoftwareRequiredCapability {

	private final String namespace;
	private final String name;
	private final VersionRange omniRange;
	private final String filter;
	private final boolean optional;
	private final boolean multiple;

	public ClientCatalogSoftwareRequiredCapability(Element element) {
		namespace = element.getAttribute("namespace"); //$NON-NLS-1$
		name = element.getAttribute("name"); //$NON-NLS-1$
		// A missing range means the empty range. A range that is present but malformed makes
		// VersionRange.create throw.
		omniRange = element.hasAttribute("range") ? VersionRange.create(element.getAttribute("range")) : VersionRange.emptyRange; //$NON-NLS-1$ //$NON-NLS-2$
		// filter is null when absent, while namespace and name become empty strings.
		filter = element.hasAttribute("filter") ? element.getAttribute("filter") : null; //$NON-NLS-1$ //$NON-NLS-2$
		// parseBoolean is true only for the text true, ignoring case. A missing attribute or any
		// other text gives false.
		optional = Boolean.parseBoolean(element.getAttribute("optional")); //$NON-NLS-1$
		multiple = Boolean.parseBoolean(element.getAttribute("multiple")); //$NON-NLS-1$
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public VersionRange getOmniRange() {
		return omniRange;
	}

	public String getFilter() {
		return filter;
	}

	public boolean isOptional() {
		return optional;
	}

	public boolean isMultiple() {
		return multiple;
	}
}
