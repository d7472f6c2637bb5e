package com.privavik.pulse.common.delivery.model.pack;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The filters of a component: the block-promote filter must match the package's license for the
 * component to be promoted with it; the exclude-from-platform filter names the platforms
 * ("osgi.os") the component is not available on.
 */
@XmlType(name = "software-pack-version-component-filters")
public class SoftwarePackVersionComponentFilters {

	private SoftwarePackVersionComponentFilter blockPromoteFilter;
	private SoftwarePackVersionComponentFilter excludeFromPlatformFilter;

	@XmlElement(name = "block-promote")
	public SoftwarePackVersionComponentFilter getBlockPromoteFilter() {
		return blockPromoteFilter;
	}

	public void setBlockPromoteFilter(SoftwarePackVersionComponentFilter blockPromoteFilter) {
		this.blockPromoteFilter = blockPromoteFilter;
	}

	@XmlElement(name = "exclude-from-platform")
	public SoftwarePackVersionComponentFilter getExcludeFromPlatformFilter() {
		return excludeFromPlatformFilter;
	}

	public void setExcludeFromPlatformFilter(SoftwarePackVersionComponentFilter excludeFromPlatformFilter) {
		this.excludeFromPlatformFilter = excludeFromPlatformFilter;
	}
}
