/* Small stand-in for the OSGi composite-bundle draft API (org.osgi.service.framework), which current Equinox no longer exports; written from its callers in this repository. */
package org.osgi.service.framework;

import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

/** A bundle that holds a child framework of its own. */
public interface CompositeBundle extends Bundle {

	Framework getCompositeFramework();
}
