/*
 * Runs exactly the unattended console processing, adding only the CloseWithoutCancel annotation.
 */
package com.privavik.pulse.installer.module.cli.progress;

import com.privavik.pulse.installer.annotation.CloseWithoutCancel;

@CloseWithoutCancel
public class UnattendedWithoutCancelConsoleProgressModule extends UnattendedConsoleProgressModule {

}
