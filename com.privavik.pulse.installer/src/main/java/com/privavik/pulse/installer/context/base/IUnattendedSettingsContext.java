package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

/**
 * The settings of the unattended response file (a properties file).
 */
public interface IUnattendedSettingsContext extends ITypedContext {

	String getSetting(String name);
}
