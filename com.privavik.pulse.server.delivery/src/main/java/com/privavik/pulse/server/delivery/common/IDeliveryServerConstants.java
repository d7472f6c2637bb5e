/*
 * Holds the property keys for the delivery server's data and extensions directories, the
 * embedded-database switch and two library-import options.
 */
package com.privavik.pulse.server.delivery.common;

/**
 * Delivery server relevant constants
 */
public interface IDeliveryServerConstants {
	public static final String DELIVERY_DATA_DIR = "com.privavik.pulse.server.delivery.data.dir";
	public static final String DELIVERY_USE_EMBEDDED_DB = "com.privavik.pulse.server.delivery.use.embedded.db";
	public static final String DELIVERY_EXTENSIONS_DIR = "com.privavik.pulse.server.delivery.extensions.dir";
	/**
	 * Unlike the keys above, these two lack the com.privavik.pulse prefix.
	 */
	public static final String DELIVERY_LIBRARY_IMPORT_IU_EXCLUDES = "server.delivery.library.import.iu.excludes";
	public static final String DELIVERY_LIBRARY_IMPORT_LOOSEN_REQUIREMENTS = "server.delivery.library.import.loosen.requirements";
}
