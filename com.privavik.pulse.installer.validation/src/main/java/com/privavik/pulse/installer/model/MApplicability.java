/*
 * Says where a configuration applies: either globally, marked by a present MFlag, or for a locale.
 */
package com.privavik.pulse.installer.model;

public class MApplicability {

	private MFlag global;
	private MLocale locale;

	public MFlag getGlobal() {
		return global;
	}

	public void setGlobal(MFlag global) {
		this.global = global;
	}

	public MLocale getLocale() {
		return locale;
	}

	public void setLocale(MLocale locale) {
		this.locale = locale;
	}

	/**
	 * Only the presence of the flag decides, since MFlag holds no data.
	 */
	public boolean isGlobal() {
		return global != null;
	}
}
