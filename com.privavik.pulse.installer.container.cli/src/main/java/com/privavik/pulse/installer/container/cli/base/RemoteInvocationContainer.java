/*
 * Console container identical to its parent, except that it reports "remote-invocation" as its
 * mode.
 */
package com.privavik.pulse.installer.container.cli.base;

public class RemoteInvocationContainer extends BaseConsoleContainer {

	@Override
	public String getMode() {
		return "remote-invocation";
	}
}
