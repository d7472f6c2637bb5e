package com.privavik.pulse.common.delivery.model.metrics;

import com.privavik.pulse.common.delivery.model.ImmutableModelObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * All metrics of the server as of one moment, one bucket per entity type.
 */
@XmlRootElement(name = "global-metrics")
public class GlobalMetrics extends ImmutableModelObject {

	private long timestamp;
	private List<GlobalMetricsEntityBucket> buckets = new ArrayList<GlobalMetricsEntityBucket>();

	@XmlAttribute
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@XmlElement(name = "bucket")
	public List<GlobalMetricsEntityBucket> getBuckets() {
		return buckets;
	}

	public void setBuckets(List<GlobalMetricsEntityBucket> buckets) {
		this.buckets = buckets;
	}

	/**
	 * @return the bucket of that type, or null
	 */
	public GlobalMetricsEntityBucket getBucket(GlobalMetricsEntityType type) {
		for (GlobalMetricsEntityBucket bucket : buckets) {
			if (bucket.getType() == type)
				return bucket;
		}
		return null;
	}

	/**
	 * @return the metrics of that entity, or null
	 */
	public GlobalMetricsEntity getMetrics(GlobalMetricsEntityType type, String id) {
		GlobalMetricsEntityBucket bucket = getBucket(type);
		return bucket == null ? null : bucket.getMetricEntity(id);
	}
}
