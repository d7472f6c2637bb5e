package com.privavik.pulse.client.trans.ui;

/**
 * Marks the help action of a group, which access control leaves enabled.
 */
public interface ITransHelpAction extends ITransAction {
}
