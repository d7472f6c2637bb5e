/*
 * Pairs a web service type with a relative path and builds the full address by joining the type's
 * prefix to the path; a null type leaves the path as it stands.
 */
package com.privavik.pulse.common.delivery.ws;

import com.privavik.pulse.common.delivery.model.runtime.WSType;

public class WSPath {

	private WSType type;
	private String path;

	public WSPath(WSType type, String path) {
		this.type = type;
		this.path = path;
	}

	/**
	 * @return the type
	 */
	public WSType getType() {
		return type;
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	public String toString() {
		if (type == null)
			return path;
		return path + " (" + type + ")";
	}

	public String getFullURL() {
		if (type == null)
			return path;
		return WSPath.appendSegment(type.getPrefix(), path);
	}

	/**
	 * Joins prefix and path with exactly one '/' between them.
	 */
	private static String appendSegment(String prefix, String path) {
		// Both sides are trimmed, and then exactly one slash joins them: "a/" with "/b", "a/" with
		// "b" and "a" with "/b" all give "a/b", while a path of "/" gives "a/".
		prefix = prefix.trim();
		path = path.trim();
		if (path.equals("/"))
			return prefix.endsWith("/") ? prefix : prefix + "/";

		if (prefix.endsWith("/")) {
			if (path.startsWith("/")) {
				return prefix + path.substring(1);
			} else {
				return prefix + path;
			}
		} else {
			if (path.startsWith("/")) {
				return prefix + path;
			} else {
				return prefix + "/" + path;
			}
		}
	}

}
