package com.privavik.pulse.common.delivery.myeclipse.ws;

/**
 * Constants that hold the different IDs of products.
 */
public interface MyEclipseProductsConstants{

	/**
	 * Each ID is a four-character string; keep the values distinct from one another.
	 */
	public static final String SECURE_PRO_PRODUCT_ID = "E3SP";
	public static final String SECURE_BLUE_PRODUCT_ID = "E3SB";
	public static final String SECURE_SPRING_PRODUCT_ID = "E3SS";
	public static final String SECURE_BLING_PRODUCT_ID = "E3SL";

}
