/*
 * Reply to an edit-user call, bound to editUserResponse; it only declares an error-code enum and
 * adds no accessor of its own.
 */
package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "editUserResponse")
public class EditUserResponse extends AbstractDeliveryWebServiceResponse {

	public enum EditUserError {
		UNKNOWN(-1), LAST_ADMIN(100);

		private int code;

		EditUserError(int code) {
			this.code = code;
		}

		public int code() {
			return code;
		}

		/**
		 * With no NONE constant here, code 0 also maps to UNKNOWN, and 100 maps to LAST_ADMIN.
		 */
		public static EditUserError fromCode(int code) {
			for (EditUserError error : EditUserError.values()) {
				if (error.code() == code) {
					return error;
				}
			}
			return UNKNOWN;
		}
	}

}
