package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

import java.util.Map;

/**
 * The locations that asked for a user name and password, with what was tried before.
 */
public interface IRequestedAuthenticationContext extends ITypedContext {

	void addRequestedAuthentication(String location, AuthInfo previous);

	/**
	 * Location to the credentials tried before (null for none), in the order asked.
	 */
	Map<String, AuthInfo> getRequestedAuthentications();

	final class AuthInfo {

		private final String userName;
		private final String password;
		private final boolean save;

		public AuthInfo(String userName, String password, boolean save) {
			this.userName = userName;
			this.password = password;
			this.save = save;
		}

		public String getUserName() {
			return userName;
		}

		public String getPassword() {
			return password;
		}

		public boolean shouldSave() {
			return save;
		}
	}
}
