/*
 * Reply to a create-user call, bound to the createAdminResponse root element. It turns the
 * inherited status into a CreateAdminError value so callers can branch on an enum instead of a raw
 * number.
 */
package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "createAdminResponse")
public class CreateUserResponse extends AbstractDeliveryWebServiceResponse {

	public CreateUserResponse() {
	}

	public enum CreateAdminError {
		NONE(0), UNKNOWN(-1), IN_USE(100);

		private int code;

		CreateAdminError(int code) {
			this.code = code;
		}

		public int code() {
			return code;
		}

		/**
		 * Linear scan over the three constants; any unmatched code, for example 42, falls back to
		 * UNKNOWN, so the result is never null.
		 */
		public static CreateAdminError fromCode(int code) {
			for (CreateAdminError error : CreateAdminError.values()) {
				if (error.code() == code) {
					return error;
				}
			}
			return UNKNOWN;
		}
	}

	@XmlTransient
	public CreateAdminError getResponseCode() {
		// A missing status counts as success (NONE); otherwise its code is mapped, so 100 yields
		// IN_USE and 0 yields NONE.
		if (this.getStatus() == null) {
			return CreateAdminError.NONE;
		}
		return CreateAdminError.fromCode(this.getStatus().getCode());
	}

}
