/*
 * Holds per-model data for an RCP package: its requirements as URIs and the discovered
 * applications, products and splash bundles, each in a sorted set, plus a showBrowse flag.
 * initialize and modelReloaded both reset the four sets to empty TreeSets, while the setters
 * replace them outright. showBrowse starts false and neither reset touches it. shouldRefresh tells
 * callers whether a given requirement set differs from the stored one.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.common.delivery.model.IModelDecorator;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.ws.rcp.DiscoveredApplication;
import com.privavik.pulse.common.delivery.ws.rcp.DiscoveredProduct;
import com.privavik.pulse.common.delivery.ws.rcp.DiscoveredSplashBundle;

import java.net.URI;
import java.util.SortedSet;
import java.util.TreeSet;

public class RcpPackageDecorator implements IModelDecorator{


	private SortedSet<URI> packageRequeriments;
	private SortedSet<DiscoveredApplication> discoveredApplications;
	private SortedSet<DiscoveredProduct> discoveredProducts;
	private SortedSet<DiscoveredSplashBundle> discoveredSplashBundle;
	private boolean showBrowse = false;

	@Override
	public void initialize(ModelObject model, Object context) {
		// A TreeSet without a comparator sorts by natural ordering, so elements added to these
		// sets must be Comparable with each other.
		packageRequeriments = new TreeSet<>();
		discoveredApplications = new TreeSet<>();
		discoveredProducts = new TreeSet<>();
		discoveredSplashBundle = new TreeSet<>();
	}

	/**
	 * Stores the given set itself as the reference used by shouldRefresh and the getter.
	 */
	public void setPackageRequeriments(SortedSet<URI> packageRequeriments) {
		this.packageRequeriments = packageRequeriments;
	}
	
	public SortedSet<URI> getPackageRequeriments() {
		return packageRequeriments;
	}

	public SortedSet<DiscoveredApplication> getDiscoveredApplications() {
		return discoveredApplications;
	}

	public void setDiscoveredApplications(SortedSet<DiscoveredApplication> discoveredApplicationSet) {
		this.discoveredApplications = discoveredApplicationSet;
	}

	public SortedSet<DiscoveredProduct> getDiscoveredProducts() {
		return discoveredProducts;
	}

	public void setDiscoveredProducts(SortedSet<DiscoveredProduct> discoveredProductSet) {
		this.discoveredProducts = discoveredProductSet;
	}

	public SortedSet<DiscoveredSplashBundle> getDiscoveredSplashBundles() {
		return discoveredSplashBundle;
	}

	public void setDiscoveredSplashBundles(SortedSet<DiscoveredSplashBundle> discoveredSplashBundleSet) {
		this.discoveredSplashBundle = discoveredSplashBundleSet;
	}

	/**
	 * Uses Set.equals, so only the elements matter, not their order or the set class: {a,b}
	 * against a stored {a,b} gives false. A null argument throws NullPointerException, and a null
	 * stored set gives true.
	 */
	public boolean shouldRefresh(SortedSet<URI> packageRequeriments) {
		if(packageRequeriments.equals(this.packageRequeriments)){
			return false;
		} else {
			return true;
		}
	}

	public boolean isShowBrowse() {
		return showBrowse;
	}

	public void setShowBrowse(boolean showBrowse) {
		this.showBrowse = showBrowse;
	}
	
	/**
	 * Same reset as initialize. After a reload, calling shouldRefresh with any non-empty
	 * requirement set returns true.
	 */
	@Override
	public void modelReloaded() {
		packageRequeriments = new TreeSet<>();
		discoveredApplications = new TreeSet<>();
		discoveredProducts = new TreeSet<>();
		discoveredSplashBundle = new TreeSet<>();
	}
}
