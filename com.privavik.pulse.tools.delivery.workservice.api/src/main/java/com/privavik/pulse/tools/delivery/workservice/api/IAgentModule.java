package com.privavik.pulse.tools.delivery.workservice.api;

/**
 * Both lifecycle calls receive the services, so stop can use them too.
 */
public interface IAgentModule {

	/**
	 * Starts the module with the given services.
	 */
	public abstract void start( IAgentModuleServices moduleServices );

	/**
	 * Stops the module.
	 */
	public abstract void stop( IAgentModuleServices moduleServices );

}
