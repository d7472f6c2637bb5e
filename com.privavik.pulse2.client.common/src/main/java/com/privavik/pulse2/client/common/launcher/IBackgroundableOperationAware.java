package com.privavik.pulse2.client.common.launcher;

import com.privavik.pulse2.client.common.launcher.state.FatalErrorState;

/**
 * Calls arrive on the background job thread. stopped and both unhandled callbacks run while the
 * operation's listener set is locked, after all listeners.
 */
public interface IBackgroundableOperationAware {

	/**
	 * Called on the job thread before run starts.
	 */
	void starting(BackgroundableOperation operation);

	void backgrounded(BackgroundableOperation operation);
	
	void stopped(BackgroundableOperation operation);
	
	/**
	 * Operation has completed and no-one had taken care of the resulting state.
	 * Callee is supposed to handle the state as suitable and clean up the
	 * de-listen the operation (ill implementation is a memory leak). The fatal
	 * error state is not added to state stack, but rather used to display an
	 * error dialog if necessary and replace current state to provide means of
	 * recovery.
	 * 
	 * @param operation
	 *            that has completed with error state
	 * @param fatalErrorState
	 *            to be used
	 */
	void unhandledResult(BackgroundableOperation operation, FatalErrorState fatalErrorState);
	
	/**
	 * Operation has successfully completed and no-one had taken care of the
	 * resulting state. Callee is supposed to handle the state as suitable and clean
	 * up the de-listen the operation (ill implementation is a memory leak).
	 * 
	 * @param operation
	 *            that has completed
	 * @param successState
	 *                  this operation used as an exit strategy
	 */
	void unhandledSuccessState(BackgroundableOperation operation, State successState);
}
