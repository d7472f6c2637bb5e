/*
 * Reply to the RCP ID discovery request: a discovering flag plus sorted sets of discovered
 * applications, products and splash bundles, each written as a wrapped list. The sets start null.
 * They are filled either through the setters or by merging one or more RcpCache instances through
 * includeFrom.
 */
package com.privavik.pulse.common.delivery.ws.rcp;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="discoverRcpIUsResponse")
public class DiscoverRcpIDsResponse extends AbstractDeliveryWebServiceResponse 
{
	private boolean discovering = false;
	private SortedSet<DiscoveredApplication> discoveredApplications;
	private SortedSet<DiscoveredProduct> discoveredProducts;
	private SortedSet<DiscoveredSplashBundle> discoveredSplashBundle;
	
	public DiscoverRcpIDsResponse() {
	}

	@XmlAttribute(name = "discovering")
	public boolean isDiscovering() {
		return discovering;
	}

	public void setDiscovering(boolean discovering) {
		this.discovering = discovering;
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

	/**
	 * Adds the cache's three sets into this response's matching sets. A TreeSet is created only
	 * when there is something to add, so a cache with null or empty sets leaves a null field null.
	 * Entries equal under the set's ordering are kept once. A set supplied through a setter is
	 * changed in place. The cache must not be null.
	 */
	public void includeFrom(RcpCache cache) {
		SortedSet<DiscoveredApplication> apps = cache.getDiscoveredApplications();
		if (apps != null && !apps.isEmpty()) {
			if (discoveredApplications == null) 
				discoveredApplications = new TreeSet<DiscoveredApplication>();
			discoveredApplications.addAll(apps);
		}
		
		SortedSet<DiscoveredProduct> prods = cache.getDiscoveredProducts();
		if (prods != null && !prods.isEmpty()) {
			if (discoveredProducts == null) 
				discoveredProducts = new TreeSet<DiscoveredProduct>();
			discoveredProducts.addAll(prods);
		}
		
		SortedSet<DiscoveredSplashBundle> sb = cache.getDiscoveredSplashBundle();
		if (sb != null && !sb.isEmpty()) {
			if (discoveredSplashBundle == null) 
				discoveredSplashBundle = new TreeSet<DiscoveredSplashBundle>();
			discoveredSplashBundle.addAll(sb);
		}
	}
}
