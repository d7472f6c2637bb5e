/*
 * Opens a URL in an external program, with the method chosen by operating system. openURL first
 * normalizes file: URLs and then dispatches. On Windows it tries a reflective call into a UI
 * bundle and falls back to cmd.exe start. macOS uses /usr/bin/open. Linux uses xdg-open when
 * present and otherwise a background thread that starts or reuses a browser through
 * openWebBrowser. The static webBrowser and webBrowserOpened fields are shared across calls and
 * guarded by the class lock.
 */
package com.privavik.pulse2.client.common.launcher.internal;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class BrowserServices {

	/**
	 * Browser command used on Linux when xdg-open is not available
	 */
	protected static String webBrowser;

	/**
	 * Whether a browser process started by this class is still running
	 */
	protected static boolean webBrowserOpened;

    /** URI of location of 'xdg-open' program *IF* it exists. */
    private static final String XDG_OPEN = "/usr/bin/xdg-open"; //$NON-NLS-1$

	public static void openURL(URL url) throws IOException {
	    String localHref = url.toString();
	    
        if (localHref.startsWith("file:")) {
            String substring = localHref.substring("file:".length());
            while (substring.startsWith("/"))
                substring = substring.substring(1);
            
            localHref = "file:///" + substring;
        }
	    
		if (Platform.OS_WIN32.equals(Platform.getOS())) {
			openURLWindows(url, localHref);
		} else if (Platform.OS_MACOSX.equals(Platform.getOS())) {
			openURLMac(localHref);
        }
		else {
			openURLLinux(localHref);
		}
	}
	
	/**
	 * When the xdg-open file exists it is run and this returns at once without waiting. Otherwise
	 * the work moves to a new thread, so the caller does not block on the browser process.
	 */
	protected static void openURLLinux(String localHref) throws IOException {
		
		// first, try XDG open
		
        File xdgOpen = new File(XDG_OPEN);
        if (xdgOpen.isFile()) {
            String cmdLine = urlEncodeForSpaces(localHref.toCharArray());                
            Runtime.getRuntime().exec(new String[] { XDG_OPEN, cmdLine });
        } else {
            new Thread("launcher") { //$NON-NLS-1$
                @Override
                public void run() {
                    try {
                        String cmdLine = urlEncodeForSpaces(localHref.toCharArray());                
                        boolean remote;
                        Process process = null;
                        // Reading webBrowserOpened and launching happen under one class lock, so
                        // two threads cannot both start a new browser. openWebBrowser is also
                        // synchronized on the class and simply reenters this lock.
                        synchronized (BrowserServices.class) {
                            remote = webBrowserOpened;
                            // A browser started earlier by this class is still running, so the URL
                            // is handed to it with -remote openURL(...) instead of starting
                            // another.
                            if (remote) {
                                Runtime.getRuntime().exec(new String[]{webBrowser, "-remote", "openURL(" + cmdLine + ")"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            } else {
                                process = openWebBrowser(cmdLine);
                                webBrowserOpened = true;
                            }
                        }
                        // Only the thread that started the browser waits for it. It clears the
                        // flag in finally, so a later call starts a fresh browser once this one
                        // exits or the wait is interrupted.
                        if (!remote) {
                            try {
                                if (process != null)
                                    process.waitFor();
                            } catch (InterruptedException e) {
                                // ignore
                            } finally {
                                synchronized (BrowserServices.class) {
                                    webBrowserOpened = false;
                                }
                            }
                        }
                    } catch (IOException ie) {
                        Logger.getLogger(BrowserServices.class.getName()).log(Level.WARNING,
                                "Unable to open browser", ie); //$NON-NLS-1$
                    }
                }
            }.start();
        }
	}
	
	protected static void openURLMac(String localHref) throws IOException {
		Runtime.getRuntime().exec(new String[] { "/usr/bin/open", localHref });
	}

	protected static void openURLWindows(URL url, String localHref) throws IOException {
		boolean opened = false;
		
		// Any failure in loading the bundle class, finding the method or invoking it is swallowed
		// and leaves opened false, so the cmd.exe start fallback runs. This is the only path that
		// receives the original URL object rather than the normalized string.
		Bundle uiPluginBundle = Platform.getBundle("com.privavik.pulse2.common.ui");
		if (uiPluginBundle != null) {
			try {
				Class browserServices = uiPluginBundle.loadClass("com.privavik.pulse2.common.ui.BrowserServices");
				if (browserServices != null) {
					Method method = browserServices.getMethod("openURL", URL.class);
					if (method != null) {
						method.invoke(null, url);
						opened = true;
					}
				}
			} catch (Exception e) {
				// ignore this
			}
		}

		if (!opened) {
			Runtime.getRuntime().exec(new String[]{"cmd.exe", "/C", "start", localHref});
		}
	}
	
	/**
	 * Copies the characters, replacing each space with %20 and leaving every other character,
	 * reserved or not, unchanged.
	 */
	static String urlEncodeForSpaces(char[] input) {
	   StringBuffer retu = new StringBuffer(input.length);
	   for (int i = 0; i < input.length; i++) {
	     if (input[i] == ' ')
	        retu.append("%20"); 
	     else 
	        retu.append(input[i]); 
	  } 
	  return retu.toString();
	}	
	
    /**
     * Starts an external browser with the given URL.
     * 
     * <ul>
     * <li>On the first call "firefox" is tried
     * <li>If that cannot be started, "mozilla" is tried
     * <li>If that cannot be started either, "netscape" is tried
     * </ul>
     * 
     * @param url
     *            The URL to open in the external browser
     * @throws IOException
     *             if the last browser tried cannot be started
     */
    static synchronized Process openWebBrowser(String url) throws IOException {
        Process p = null;

        // webBrowser keeps the last command tried, so after the first call the firefox step is
        // skipped and the stored name is tried directly.
        if (webBrowser == null) {
            try {
                webBrowser = "firefox"; //$NON-NLS-1$
                p = Runtime.getRuntime().exec(new String[] { "firefox", url }); //$NON-NLS-1$
            } catch (IOException ex) {
                p = null;
                webBrowser = "mozilla"; //$NON-NLS-1$
            }
        }

        // Trace on a first call with no firefox installed: firefox fails and mozilla is tried
        // here. If that also fails, netscape is tried below, and an IOException from netscape
        // reaches the caller.
        if (p == null) {
            try {
                p = Runtime.getRuntime().exec(new String[] { webBrowser, url });
            } catch (IOException ex) {
                p = null;
                webBrowser = "netscape"; //$NON-NLS-1$
            }
        }

        if (p == null) {
                try {
                    p = Runtime.getRuntime().exec(new String[] {
                            webBrowser,
                            url });
                } catch (IOException ex1) {
                    throw ex1;
                }
        }
        return p;
    }    
}
