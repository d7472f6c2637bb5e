package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

/**
 * Marks a sequence run that can be undone.
 */
public interface IUndoInstallContext extends ITypedContext {
}
