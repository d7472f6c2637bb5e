package com.privavik.pulse.installer.module;

import com.privavik.pulse.installer.model.IOnIdentifier;

/**
 * The target of a jump to an on-id of the running module or processor.
 */
public final class OnIdentifier implements IOnIdentifier {

	private final String onIdentifier;

	public OnIdentifier(String onIdentifier) {
		this.onIdentifier = onIdentifier;
	}

	public String getOnIdentifier() {
		return onIdentifier;
	}

	@Override
	public String toString() {
		return "on[" + onIdentifier + "]";
	}
}
