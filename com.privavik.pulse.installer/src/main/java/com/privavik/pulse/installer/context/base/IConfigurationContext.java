package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.annotation.BooleanKey;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.installer.context.NamedInputStream;

/**
 * The configuration values of the installer definition, by key.
 */
public interface IConfigurationContext extends ITypedContext {

	String get(TextKey key);

	Integer get(IntegerKey key);

	Boolean get(BooleanKey key);

	/**
	 * The resource the key names, or null if it has none.
	 */
	NamedInputStream get(ImageKey key);
}
