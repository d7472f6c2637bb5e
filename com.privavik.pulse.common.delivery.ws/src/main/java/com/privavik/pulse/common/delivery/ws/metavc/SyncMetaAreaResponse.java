/*
 * Reads the sync reply's status and maps its numeric code onto the SyncMetaError enum, treating a
 * missing status as success.
 */
package com.privavik.pulse.common.delivery.ws.metavc;

import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "syncMetaResponse")
public class SyncMetaAreaResponse extends BinaryWebServiceResponse {

	public static enum SyncMetaError {
		NONE(0), UNKNOWN(-1), 
		INVALID_SYNCTYPE(100),
		ZIP_OUTPUT_ERROR(500);
		
		private int code;

		SyncMetaError(int code) {
			this.code = code;
		}

		public int code() {
			return code;
		}

		/**
		 * Scans the constants in order. A code that no constant carries, such as 42, falls through
		 * to UNKNOWN, and -1 reaches UNKNOWN by its own match.
		 */
		public static SyncMetaError fromCode(int code) {
			for (SyncMetaError e : SyncMetaError.values()) {
				if (e.code() == code) {
					return e;
				}
			}
			return UNKNOWN;
		}
	}

	/**
	 * Returns the error code of the response.
	 */
	@XmlTransient
	public SyncMetaError getResponseCode() {
		if (getStatus() == null) {
			return SyncMetaError.NONE;
		} else {
			return SyncMetaError.fromCode(getStatus().getCode());
		}
	}
	
}
