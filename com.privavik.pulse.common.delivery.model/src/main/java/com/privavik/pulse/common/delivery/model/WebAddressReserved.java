package com.privavik.pulse.common.delivery.model;

import com.privavik.pulse.common.delivery.model.runtime.WSType;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Web addresses (package short titles) that the server's own paths use and packages may not take:
 * the first segment of every web-service prefix, and the delivery action path.
 */
public final class WebAddressReserved {

	private static final Set<String> RESERVED = new HashSet<String>();

	static {
		RESERVED.add("delivery");
		for (WSType type : WSType.values()) {
			String[] segments = type.getPrefix().split("/");
			for (String segment : segments) {
				if (segment.length() > 0) {
					RESERVED.add(segment.toLowerCase(Locale.ENGLISH));
					break;
				}
			}
		}
	}

	private WebAddressReserved() {
	}

	public static boolean isReserved(String webAddress) {
		return webAddress != null && RESERVED.contains(webAddress.trim().toLowerCase(Locale.ENGLISH));
	}
}
