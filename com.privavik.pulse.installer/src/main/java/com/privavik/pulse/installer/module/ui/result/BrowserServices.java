package com.privavik.pulse.installer.module.ui.result;

/**
 * Opens web pages in the system browser (openURL), as the desktop client does.
 */
public class BrowserServices extends com.privavik.pulse2.client.common.launcher.internal.BrowserServices {
}
