/*
 * Reply to a commit that turns the base status code into a CommitMetaError and treats a missing
 * status as NONE.
 */
package com.privavik.pulse.common.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "commitResponse")
public class CommitResponse extends BinaryWebServiceResponse {

	@XmlTransient
	public CommitMetaError getResponseCode() {
		if (getStatus() == null) {
			return CommitMetaError.NONE;
		}
		return CommitMetaError.fromCode(getStatus().getCode());
	}

	public enum CommitMetaError {
		NONE(0),
		UNKNOWN(-1),
		INVALID_SYNCTYPE(100),
		ZIP_OUTPUT_ERROR(500);

		private int code;

		private CommitMetaError(int code) {
			this.code = code;
		}

		public int code() {
			return this.code;
		}

		/**
		 * Scans the constants one by one: 100 gives INVALID_SYNCTYPE, while a code that no
		 * constant holds, such as 42, falls through to UNKNOWN.
		 */
		public static CommitMetaError fromCode(int code) {
			for (CommitMetaError error : values()) {
				if (error.code() == code) {
					return error;
				}
			}
			return UNKNOWN;
		}
	};
}
