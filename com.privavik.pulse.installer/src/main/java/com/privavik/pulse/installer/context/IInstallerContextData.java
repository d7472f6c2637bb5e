package com.privavik.pulse.installer.context;

/**
 * The values behind one typed context.
 */
public interface IInstallerContextData {

	Object getData(String key);

	void setData(String key, Object value);
}
