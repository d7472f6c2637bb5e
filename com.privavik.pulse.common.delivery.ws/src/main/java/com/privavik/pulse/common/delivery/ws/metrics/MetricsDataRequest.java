package com.privavik.pulse.common.delivery.ws.metrics;

import com.privavik.pulse.common.delivery.model.metrics.CorrelationResolution;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Admin request for the metrics series of one entity between start and end (millis), answered with
 * a CSV stream: a header of the time column and the value types, then one row per time slot.
 */
@XmlRootElement(name="metricsDataRequest")
public class MetricsDataRequest extends AuthenticatedWebServiceRequest<BinaryWebServiceResponse> {
	private GlobalMetricsEntityType entityType;
	private String entityID;
	private CorrelationResolution resolution;
	private long start;
	private long end;

	public MetricsDataRequest() {
		super(BinaryWebServiceResponse.class);
	}

	public GlobalMetricsEntityType getEntityType() {
		return entityType;
	}

	public void setEntityType(GlobalMetricsEntityType entityType) {
		this.entityType = entityType;
	}

	public String getEntityID() {
		return entityID;
	}

	public void setEntityID(String entityID) {
		this.entityID = entityID;
	}

	public CorrelationResolution getResolution() {
		return resolution;
	}

	public void setResolution(CorrelationResolution resolution) {
		this.resolution = resolution;
	}

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public long getEnd() {
		return end;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSADMIN, "metrics/data");
	}
}
