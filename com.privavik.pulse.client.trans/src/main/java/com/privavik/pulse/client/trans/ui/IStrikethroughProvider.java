/*
 * Says per element whether its row is drawn struck through.
 */
package com.privavik.pulse.client.trans.ui;

public interface IStrikethroughProvider {
	public boolean isStrikethrough(Object element);
}
