/*
 * Callback that receives the updated list of server health metrics.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import java.util.List;

public interface IMetricsListener {
	public void metricsUpdated( List<AbstractServerHealthMetric> metrics );
}
