/*
 * Maps MarketplaceMetric rows onto a two-column table: NAME shows the metric label and DETAILS
 * shows its value text. Widths are weighted 60:40, and headers come from MetricColumns.
 */
package com.privavik.pulse.tools.delivery.admin.pages.marketplaces;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransTableViewer;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;

class MarketplaceMetricVisualization extends TraditionalTransTableVisualization<MarketplaceMetric, MetricColumns> {

	public MarketplaceMetricVisualization(ITransBrandingProvider brandingProvider) {
		super("metricsvisualization", brandingProvider, MetricColumns.class); //$NON-NLS-1$
	}

	@Override
	protected String getText(MarketplaceMetric element, MetricColumns column) {
		switch (column) {
		case NAME:
			return element.name;
		case DETAILS:
			return element.value;
		}
		// Reached only for a column not matched above, which then shows no text.
		return null;
	}

	@Override
	protected int compare(MarketplaceMetric e1, MarketplaceMetric e2) {
		// Orders rows by label using case-sensitive String.compareTo. For example, "All-time
		// installations" comes before "First software install on".
		return e1.name.compareTo(e2.name);
	}

	@Override
	protected ColumnLayoutData getColumnLayoutData(MetricColumns column, TransTableViewer tableViewer) {
		switch (column) {
		case NAME:
			// Weights are relative shares of the width, so the label column gets 60 parts and the
			// value column 40.
			return new ColumnWeightData(60);
		case DETAILS:
			return new ColumnWeightData(40);
		}
		return null;
	}

	@Override
	protected String getColumnHeader(MetricColumns column) {
		return column.getHeader();
	}

}
