/*
 * Holds a user's enablement state as the launcher sees it: its type, when it expires, when to
 * start warning, and why it expires. Instances are immutable and are normally built by fromElement
 * from a DOM element whose attributes carry each field.
 */
package com.privavik.pulse2.client.common.launcher.model;

import com.privavik.pulse2.model.UserEnablementExpiresReason;
import com.privavik.pulse2.model.UserEnablementType;

import java.text.MessageFormat;
import java.util.Date;

import org.w3c.dom.Element;

public class LauncherUserEnablement {

	private final UserEnablementExpiresReason expiredReason;
	private final String expiredReasonDetail;
	private final Date expiresOn;
	private final Date warnOn;
	private final UserEnablementType type;
	
	public LauncherUserEnablement(UserEnablementType type, Date expiresOn, UserEnablementExpiresReason expiredReason, String expiredReasonDetail,
			Date warnOn) {
		 this.type = type;
		this.expiresOn = expiresOn;
		this.expiredReason = expiredReason;
		this.expiredReasonDetail = expiredReasonDetail;
		this.warnOn = warnOn;
	}

	public UserEnablementExpiresReason getExpiredReason() {
		return expiredReason;
	}

	public String getExpiredReasonDetail() {
		return expiredReasonDetail;
	}

	public Date getExpiresOn() {
		return expiresOn;
	}

	public Date getWarnOn() {
		return warnOn;
	}

	public UserEnablementType getType() {
		return type;
	}
	
	/**
	 * Parses the enum attributes by exact constant name; a missing or unknown name fails valueOf
	 * and is rethrown as IllegalArgumentException quoting the raw attribute value.
	 */
	public static LauncherUserEnablement fromElement(Element userEnablementElement) {
		UserEnablementExpiresReason reason = null;
		try {
			reason = UserEnablementExpiresReason.valueOf(userEnablementElement.getAttribute("reason"));
		} catch (Exception e) {
			throw new IllegalArgumentException(MessageFormat.format("Could not parse expired reason: {0}", userEnablementElement.getAttribute("reason")));
		}
		// Both timestamps are epoch milliseconds, e.g. "86400000" gives one day after the epoch; a
		// non-numeric value throws NumberFormatException out of this method unwrapped.
		Date exp = new Date(Long.valueOf(userEnablementElement.getAttribute("expires_on")));
		Date wo = new Date(Long.valueOf(userEnablementElement.getAttribute("warn_on")));
		UserEnablementType type = null;
		try {
			type = UserEnablementType.valueOf(userEnablementElement.getAttribute("enablement_type"));
		} catch (Exception e) {
			throw new IllegalArgumentException(MessageFormat.format("Could not parse enablement type: {0}", userEnablementElement.getAttribute("enablement_type")));
		}
		// The detail is taken verbatim and is not validated.
		String detail = userEnablementElement.getAttribute("reason_detail");
		
		LauncherUserEnablement enablement = new LauncherUserEnablement(type, exp, reason, detail, wo);
		return enablement;
	}
	
	
}
