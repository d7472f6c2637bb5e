/*
 * Wraps a site address string so JAXB can write it as a uri attribute and it can sit in sorted
 * sets. Ordering, equality and hash all come from that one string, and null is allowed.
 */
package com.privavik.pulse.common.delivery.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A site address kept as text. Ordered and compared by that text.
 */
@XmlType(name = "uri-value")
public class URIValue implements Comparable<URIValue> {

	private String uri;

	public URIValue() {
	}

	public URIValue(String uri) {
		this.uri = uri;
	}

	@XmlAttribute(name = "uri")
	public String getURI() {
		return uri;
	}

	public void setURI(String uri) {
		this.uri = uri;
	}

	@Override
	public int compareTo(URIValue o) {
		return CompareUtil.nullSafeCompare(uri, o.uri);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof URIValue && CompareUtil.equalsWithNull(uri, ((URIValue) obj).uri);
	}

	@Override
	public int hashCode() {
		return uri == null ? 0 : uri.hashCode();
	}

	@Override
	public String toString() {
		// Returns null when no address is set.
		return uri;
	}
}
