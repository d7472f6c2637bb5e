/*
 * Behaves as RemoteInvocationProgressModule in every way; it differs only in carrying the
 * CloseWithoutCancel annotation.
 */
package com.privavik.pulse.installer.module.cli.progress;

import com.privavik.pulse.installer.annotation.CloseWithoutCancel;

@CloseWithoutCancel
public class RemoteInvocationWithoutCancelProgressModule extends RemoteInvocationProgressModule {

}
