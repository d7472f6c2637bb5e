/*
 * Supplies named binary streams: callers list the names, then open each stream by its name.
 */
package com.privavik.pulse.common.delivery.ws;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

public interface IBinaryStreamProvider {
	Set<String> getStreamNames();
	
	InputStream getStreamByName(String name) throws IOException;
	
}
