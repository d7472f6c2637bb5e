/*
 * Binary reply to a stats request that turns its status code into a RetrieveFileError value.
 */
package com.privavik.pulse.common.delivery.ws.success;

import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "sdc-success-stats-response")
public class SDCSuccessStatsResponse extends BinaryWebServiceResponse {

	/**
	 * Kept out of the XML. A missing status counts as NONE; otherwise fromCode looks up the code,
	 * so 500 gives ZIP_OUTPUT_ERROR and an unlisted code such as 42 gives UNKNOWN.
	 */
	@XmlTransient
	public RetrieveFileError getResponseCode() {
		if (getStatus() == null)
			return RetrieveFileError.NONE;
		return RetrieveFileError.fromCode(getStatus().getCode());
	}

	public enum RetrieveFileError {
		NONE(0), UNKNOWN(-1),

		INVALID_SYNCTYPE(100), ZIP_OUTPUT_ERROR(500);

		private int code;

		private RetrieveFileError(int code) {
			this.code = code;
		}

		public int code() {
			return code;
		}

		public static RetrieveFileError fromCode(int code) {
			for (RetrieveFileError error : values()) {
				if (error.code() == code)
					return error;
			}
			return UNKNOWN;
		}
	}

}
