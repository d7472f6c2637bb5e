/*
 * Holds discovered applications, products and splash bundles as an rcp-cache element, using the
 * same wrapped-list layout as the discovery response, whose includeFrom merges these sets in.
 * Caches are ordered by comparing the three sets in turn.
 */
package com.privavik.pulse.common.delivery.ws.rcp;

import com.privavik.pulse.common.delivery.model.CompareUtil;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="rcp-cache")
public class RcpCache implements Comparable<RcpCache>
{
	private SortedSet<DiscoveredApplication> discoveredApplications;
	private SortedSet<DiscoveredProduct> discoveredProducts;
	private SortedSet<DiscoveredSplashBundle> discoveredSplashBundle;
	
	public RcpCache() {
	}

	@XmlElementWrapper(name="applications")
	@XmlElement(name="application")	
	public SortedSet<DiscoveredApplication> getDiscoveredApplications() {
		return discoveredApplications;
	}

	public void setDiscoveredApplications(
			SortedSet<DiscoveredApplication> discoveredApplications) {
		this.discoveredApplications = discoveredApplications;
	}
	
	@XmlElementWrapper(name="products")
	@XmlElement(name="product")	
	public SortedSet<DiscoveredProduct> getDiscoveredProducts() {
		return discoveredProducts;
	}

	public void setDiscoveredProducts(SortedSet<DiscoveredProduct> discoveredProducts) {
		this.discoveredProducts = discoveredProducts;
	}	
	

	@XmlElementWrapper(name="splash-bundles")
	@XmlElement(name="bundle")	
	public SortedSet<DiscoveredSplashBundle> getDiscoveredSplashBundle() {
		return discoveredSplashBundle;
	}

	public void setDiscoveredSplashBundle(
			SortedSet<DiscoveredSplashBundle> discoveredSplashBundle) {
		this.discoveredSplashBundle = discoveredSplashBundle;
	}
	
	@Override
	public int compareTo(RcpCache o) {
		if (this == o) {
			return 0;
		}
		
		if (o == null) {
			return 1;
		}
		
		// The first pair that differs decides, so if the applications compare unequal, the
		// products are never looked at. How each pair compares, nulls included, is left to
		// CompareUtil.
		int cmpResult = CompareUtil.nullSafeCompare (discoveredApplications, o.discoveredApplications);
		if (cmpResult != 0) {
			return cmpResult;
		}
		
		cmpResult = CompareUtil.nullSafeCompare (discoveredProducts, o.discoveredProducts);
		if (cmpResult != 0) {
			return cmpResult;
		}

		cmpResult = CompareUtil.nullSafeCompare (discoveredSplashBundle, o.discoveredSplashBundle);
		if (cmpResult != 0) {
			return cmpResult;
		}
		
		// Reached only when all three pairs compare equal.
		return 0;
	}	

}
