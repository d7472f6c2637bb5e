/* Small stand-in for the Maynstall client library, which no registry serves; written from its callers in this repository. */
package org.eclipse.maynstall.common.util;

import java.util.Properties;

/**
 * Deployment-wide settings shared in one process. They start from the system properties
 * "maynstall.product.name" and "maynstall.base.dir" and can be changed at run time.
 */
public class DeploymentDefaults {

	private static final Properties DEFAULTS = new Properties();

	static {
		DEFAULTS.setProperty("product.name", System.getProperty("maynstall.product.name", "maynstall")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		DEFAULTS.setProperty("base.dir", System.getProperty("maynstall.base.dir", "." + DEFAULTS.getProperty("product.name"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	public static Properties getDeploymentDefaults() {
		return DEFAULTS;
	}

	public static String getProductName() {
		return DEFAULTS.getProperty("product.name"); //$NON-NLS-1$
	}

	/** The data folder, relative to the user's home. */
	public static String getBaseDir() {
		return DEFAULTS.getProperty("base.dir"); //$NON-NLS-1$
	}
}
