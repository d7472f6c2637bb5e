package com.privavik.pulse.client.metavc;

import java.io.File;

/**
 * A file of the console's local data area.
 */
public interface IContent {

	File getPathOnLocalSystem();
}
