package com.privavik.pulse.common.delivery.model.metrics;

import com.privavik.pulse.common.delivery.model.CompareUtil;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * One count of an entity, with the times of the first and the last counted event (0 when none).
 * Ordered by value type.
 */
@XmlType(name = "metrics-value")
public class GlobalMetricsEntityValue implements Comparable<GlobalMetricsEntityValue> {

	private GlobalMetricsEntityValueType type;
	private int count;
	private long first;
	private long last;

	@XmlAttribute
	public GlobalMetricsEntityValueType getType() {
		return type;
	}

	public void setType(GlobalMetricsEntityValueType type) {
		this.type = type;
	}

	@XmlAttribute
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	@XmlAttribute
	public long getFirst() {
		return first;
	}

	public void setFirst(long first) {
		this.first = first;
	}

	@XmlAttribute
	public long getLast() {
		return last;
	}

	public void setLast(long last) {
		this.last = last;
	}

	@Override
	public int compareTo(GlobalMetricsEntityValue o) {
		return CompareUtil.nullSafeCompare(type, o.type);
	}
}
