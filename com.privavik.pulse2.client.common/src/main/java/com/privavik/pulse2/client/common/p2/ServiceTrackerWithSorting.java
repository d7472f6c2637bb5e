/*
 * Makes the tracker's getServiceReferences return references sorted by service ranking, highest
 * first, instead of in the order the base tracker gives.
 */
package com.privavik.pulse2.client.common.p2;

import java.util.Arrays;
import java.util.Comparator;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class ServiceTrackerWithSorting extends ServiceTracker {

	public ServiceTrackerWithSorting( BundleContext context, String filter, ServiceTrackerCustomizer customizer ) {
		super( context, filter, customizer );
	}

	@Override
	public ServiceReference[] getServiceReferences() {
		ServiceReference[] refs = super.getServiceReferences();
		if( refs != null ) {
			Arrays.sort( refs, new ServiceComparator() );
		}
		return refs;
	}

	final class ServiceComparator implements Comparator<ServiceReference> {
		public int compare( ServiceReference ref1, ServiceReference ref2 ) {
			int rank0 = getWeight( ref1 );
			int rank1 = getWeight( ref2 );
			if( rank0 != rank1 ) {
				// Rankings 5 and 10 give 1, so the reference ranked 10 comes first; equal rankings
				// fall back to the references' own compareTo.
				return rank1 > rank0 ? 1 : -1;
			}
			return ref1.compareTo( ref2 );
		}

		private int getWeight( ServiceReference ref ) {
			// A missing ranking counts as 0; a ranking that is not an Integer throws
			// ClassCastException.
			Object servicerankingObeject = ref.getProperty( Constants.SERVICE_RANKING );
			if( servicerankingObeject == null )
				return 0;
			return ( ( Integer )servicerankingObeject ).intValue();
		}
	}
}
