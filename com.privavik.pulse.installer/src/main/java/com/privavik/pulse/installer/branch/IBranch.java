package com.privavik.pulse.installer.branch;

import com.privavik.pulse.installer.context.IScopedContextProvider;

/**
 * A side sequence a processor can take; its BranchID names the on-id that the definition redirects.
 */
public interface IBranch {

	IScopedContextProvider getContextProvider();
}
