/*
 * Orders URLs by their external string form; null sorts before any URL, and two nulls compare
 * equal.
 */
package com.privavik.pulse2.client.common.p2;

import java.net.URL;
import java.util.Comparator;

public class URLComparator implements Comparator<URL> {
	public int compare( URL o1, URL o2 ){
		if( o1 == null ) {
			if( o2 == null ) {
				return 0;
			} else {
				return -1;
			}
		} else if( o2 == null ) {
			return 1;
		}
		return o1.toExternalForm().compareTo( o2.toExternalForm() );
	}
}
