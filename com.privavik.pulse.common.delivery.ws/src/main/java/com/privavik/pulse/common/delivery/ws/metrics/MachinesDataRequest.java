/*
 * Authenticated request to the admin service's metrics/machines path, expecting a binary response.
 * It names one metrics entity by its type and ID, and adds a correlation resolution and a value
 * type. The four properties are plain getter/setter pairs with no JAXB annotations and no checks,
 * so each stays null until set.
 */
package com.privavik.pulse.common.delivery.ws.metrics;

import com.privavik.pulse.common.delivery.model.metrics.CorrelationResolution;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValueType;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="machinesDataRequest")
public class MachinesDataRequest extends AuthenticatedWebServiceRequest<BinaryWebServiceResponse> {
	/**
	 * Entity type and entityID together pick the entity, and neither is checked against the other
	 * here.
	 */
	private GlobalMetricsEntityType entityType;
	private String entityID;
	private CorrelationResolution resolution;
	private GlobalMetricsEntityValueType type;

	public MachinesDataRequest() {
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

	/**
	 * Value type of the entity data being asked for, separate from entityType above.
	 */
	public GlobalMetricsEntityValueType getType() {
		return type;
	}

	public void setType(GlobalMetricsEntityValueType type) {
		this.type = type;
	}

	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSADMIN, "metrics/machines");
	}
}
