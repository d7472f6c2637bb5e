package com.privavik.pulse.common.delivery.model.metrics;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The counts of one entity (a package, pack, licence group, ...), at most one per value type, in value type order.
 */
@XmlType(name = "metrics-entity")
public class GlobalMetricsEntity {

	private String id;
	private SortedSet<GlobalMetricsEntityValue> values = new TreeSet<GlobalMetricsEntityValue>();

	@XmlAttribute
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlElement(name = "value")
	public SortedSet<GlobalMetricsEntityValue> getValues() {
		return values;
	}

	public void setValues(SortedSet<GlobalMetricsEntityValue> values) {
		this.values = values;
	}

	/**
	 * @return the value of that type, or null
	 */
	public GlobalMetricsEntityValue getValue(GlobalMetricsEntityValueType type) {
		if (values != null) {
			for (GlobalMetricsEntityValue value : values) {
				if (value.getType() == type)
					return value;
			}
		}
		return null;
	}

	/**
	 * @return the count of that type, 0 when there is none
	 */
	public int getValueOf(GlobalMetricsEntityValueType type) {
		GlobalMetricsEntityValue value = getValue(type);
		return value == null ? 0 : value.getCount();
	}
}
