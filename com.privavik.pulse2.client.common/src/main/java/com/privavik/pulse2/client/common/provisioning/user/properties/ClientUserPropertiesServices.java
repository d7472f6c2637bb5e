package com.privavik.pulse2.client.common.provisioning.user.properties;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Per-user properties kept on this client: users/&lt;id&gt;.properties in the provisioning
 * folder of the configuration.
 */
public class ClientUserPropertiesServices {

	private static Properties cached;
	private static int cachedUser = Integer.MIN_VALUE;

	/**
	 * @param reload read the file again even if this user's properties are loaded
	 */
	public static synchronized Properties getPropertiesForUser(int userID, boolean reload) throws IOException {
		if (reload || cached == null || cachedUser != userID) {
			Properties p = new SortedProperties();
			File file = new File(PulseClientPaths.getInstance().getConfigurationDirectory(), "com.privavik.pulse2.client.common.provisioning/users/" + userID + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
			if (file.exists())
				try (InputStream in = new FileInputStream(file)) {
					p.load(in);
				}
			cached = p;
			cachedUser = userID;
		}
		return cached;
	}
}
