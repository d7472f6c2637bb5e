/*
 * Reply to a delete-user call, bound to deleteAdminResponse, mapping the inherited status code
 * onto a DeleteAdminError value.
 */
package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "deleteAdminResponse")
public class DeleteUserResponse extends AbstractDeliveryWebServiceResponse {

	public DeleteUserResponse() {
	}

	public enum DeleteAdminError {
		/**
		 * Besides the create-user codes, 200 marks LAST_ADMIN; any other code maps to UNKNOWN
		 * through fromCode.
		 */
		NONE(0), UNKNOWN(-1), IN_USE(100), LAST_ADMIN(200);

		private int code;

		DeleteAdminError(int code) {
			this.code = code;
		}

		public int code() {
			return code;
		}

		public static DeleteAdminError fromCode(int code) {
			for (DeleteAdminError error : DeleteAdminError.values()) {
				if (error.code() == code) {
					return error;
				}
			}
			return UNKNOWN;
		}
	}

	@XmlTransient
	public DeleteAdminError getResponseCode() {
		// A null status is read as NONE; otherwise, for example, code 200 gives LAST_ADMIN.
		if (this.getStatus() == null) {
			return DeleteAdminError.NONE;
		}
		return DeleteAdminError.fromCode(this.getStatus().getCode());
	}

}
