/*
 * Manages the HTTP proxy settings of the delivery admin tool through one shared instance. On
 * construction it rebuilds a "last good" connection setting from configuration-scope preferences.
 * copyNetworkSettings pushes the proxy from a simple network settings context into the active
 * CommunicationsServices settings, and resetConnectionSettings later restores the proxies that
 * saveOriginalNetworkSettings captured. saveOriginalNetworkSettings must run before
 * copyNetworkSettings, because the copy reads the non-proxy hosts it stored. copyNetworkSettings
 * sets the modified flag that resetConnectionSettings checks. Proxy values that work are written
 * to preferences, but the password is only kept in memory.
 */
package com.privavik.pulse.tools.delivery.admin.processors;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.compatibility.ProxyDataCompatibility;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.ISimpleNetworkSettingsContext;
import com.privavik.pulse.tools.delivery.admin.contexts.IOriginalNetworkSettingsContext;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;
import com.privavik.pulse2.common.http.CommunicationsLibrary;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.http.ConnectionSettings;
import com.privavik.pulse2.common.http.SystemConnectionSettings;

import java.net.URI;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class NetworkSettingsServices {

    private static final String INTERNET_PROXY_NON_PROXY_HOSTS = "internet.proxy.non.proxy.hosts";
    private static final String INTERNET_PROXY_PORT = "internet.proxy.port";
    private static final String INTERNET_PROXY_SERVER = "internet.proxy.server";
    private static final String INTERNET_PROXY_USER = "internet.proxy.user";

	/**
	 * Created eagerly, so the constructor's preference and CommunicationsServices reads happen as
	 * soon as the class initialises.
	 */
	private static NetworkSettingsServices instance = new NetworkSettingsServices();

	/**
	 * Never persisted. It stays null until a save succeeds, is replaced only after a flush
	 * succeeds, and is handed back by loadSavedInternetProxySettings.
	 */
	private String previousPassword;

    private static final String INTERNET_PROXY_USE_SYSTEM = "internet.proxy.use.system.settings";

    /**
     * Stays null when the system flag is off and no server is stored.
     */
    private AbstractConnectionSettings lastGoodProxy = null;

	public static NetworkSettingsServices getInstance() {
		return instance;
	}

    private NetworkSettingsServices() {
    	loadLastKnownGoodInternetProxy();
    }

    /**
     * The system-settings flag takes precedence over any stored server. Without a stored server
     * nothing is built. A missing port becomes -1, and no password is restored because none is
     * stored.
     */
    private void loadLastKnownGoodInternetProxy() {
        IEclipsePreferences prefs = new ConfigurationScope().getNode("com.privavik.pulse.tools.delivery.admin"); //$NON-NLS-1$

        CommunicationsLibrary library = CommunicationsServices.getActiveLibrary();
        URI activeServerURI = CommunicationsServices.getActiveServerURI();
        if(prefs.getBoolean(INTERNET_PROXY_USE_SYSTEM, false)) {
            this.lastGoodProxy = new SystemConnectionSettings(library, activeServerURI);
        }
        else {
	        String [] nonProxyHosts = getNonProxyHosts(activeServerURI);
	        
	        IProxyData[] proxyData = new IProxyData[1];
	        int port = prefs.getInt(INTERNET_PROXY_PORT, -1);
	        String server = prefs.get(INTERNET_PROXY_SERVER, null);
	        
	        if(server != null) {
	        	String user = prefs.get(INTERNET_PROXY_USER, null);
	        	
	        	// A stored user marks the proxy as authenticated even though its password stays
	        	// unset.
	        	proxyData[0] = ProxyDataCompatibility.newProxyData(IProxyData.HTTP_PROXY_TYPE, server, port, user != null, "Saved state");
	        	proxyData[0].setUserid(user);
	        	
	            this.lastGoodProxy = new ConnectionSettings(library, proxyData, nonProxyHosts, activeServerURI);
	        }
        }
    }
	
	public void saveOriginalNetworkSettings(IScopedContextProvider contextProvider) {
		// Must run before any change to the active settings, so that the context records the
		// proxies and non-proxy hosts to restore.
		AbstractConnectionSettings currentSettings = CommunicationsServices.getActiveSettings();
		
		IOriginalNetworkSettingsContext origSettings = contextProvider.getContext(IOriginalNetworkSettingsContext.class);
		origSettings.setProxies(currentSettings.getProxies());
		origSettings.setNonProxyHosts(currentSettings.getNonProxyHosts());
	}

	public void copyNetworkSettings(IScopedContextProvider contextProvider) {
		// save the flag that the settings have been modified
		IOriginalNetworkSettingsContext origSettings = contextProvider.getContext(IOriginalNetworkSettingsContext.class);
		// resetConnectionSettings does nothing unless this flag is set.
		origSettings.setSettingsWereModified(true);

		ISimpleNetworkSettingsContext simpleNetwork = contextProvider.getContext(ISimpleNetworkSettingsContext.class);

		// has the user set any proxy?
		IProxyData[] proxies = null;
		// Without a configured proxy, proxies stays null, so the settings are built with no proxy
		// at all.
		if (hasProxyConfigured(simpleNetwork)) {
			// check for authentication proxy
			boolean authenticated = requiresAuthentication(simpleNetwork);
			// Credentials are attached only when both the user name and the password are
			// non-empty. For example, a user name with an empty password gives an unauthenticated
			// proxy.
			IProxyData data = ProxyDataCompatibility.newProxyData(IProxyData.HTTP_PROXY_TYPE, simpleNetwork.getProxyServer(), simpleNetwork.getProxyPort(), authenticated, null);
			if (authenticated) {
				data.setUserid(simpleNetwork.getProxyUserName());
				data.setPassword(simpleNetwork.getProxyPassword());
			}
			proxies = new IProxyData[] { data };
		}
		
		// create the active connection settings from the configured proxy
		String[] nonProxyHosts = origSettings.getNonProxyHosts();
		URI activeServerURI = CommunicationsServices.getActiveServerURI();
		// The non-proxy hosts come from the captured original settings, not from preferences.
		ConnectionSettings settings = new ConnectionSettings(CommunicationsServices.getActiveLibrary(), proxies, nonProxyHosts, activeServerURI);
		settings.setUseExtendedTimeouts(true);
		CommunicationsServices.setActiveConnectionSettings(settings);
	}

	private boolean hasProxyConfigured(ISimpleNetworkSettingsContext simpleNetwork) {
		// Requires a positive port, so server "proxy" with port 0 counts as no proxy.
		if (simpleNetwork.getProxyServer() != null && simpleNetwork.getProxyServer().length() > 0 && simpleNetwork.getProxyPort() > 0) {
			return true;
		}
		return false;
	}

	private boolean requiresAuthentication(ISimpleNetworkSettingsContext simpleNetwork) {
		if (simpleNetwork.getProxyUserName() != null && simpleNetwork.getProxyUserName().length() > 0 && simpleNetwork.getProxyPassword() != null && simpleNetwork.getProxyPassword().length() > 0) {
			return true;
		}
		return false;
	}

	public void resetConnectionSettings(IScopedContextProvider contextProvider) {
		IOriginalNetworkSettingsContext origSettings = contextProvider.getContext(IOriginalNetworkSettingsContext.class);

		// Unlike the copy, the non-proxy hosts here are recomputed from preferences rather than
		// taken from the captured context.
		if (origSettings.settingsWereModified()) {
			IProxyData[] proxies = origSettings.getProxies();
			String[] nonProxyHosts = getNonProxyHosts(CommunicationsServices.getActiveServerURI());
			ConnectionSettings settings = new ConnectionSettings(CommunicationsServices.getActiveLibrary(), proxies, nonProxyHosts, CommunicationsServices.getActiveServerURI());
			settings.setUseExtendedTimeouts(true);
			// The second argument reports whether an OS-specific secure storage bundle is
			// installed.
			CommunicationsServices.setActiveConnectionSettings(settings, hasSecureStorageAvailable());
		}
	}

	private boolean hasSecureStorageAvailable() {
		// we determine if the OS has secure storage available simply if we can load the required OS-specific bundles
		if (Platform.getBundle(MessageFormat.format("org.eclipse.equinox.security.{0}", Platform.getOS())) != null) {
			return true;
		}
		if (Platform.getBundle(MessageFormat.format("org.eclipse.equinox.security.{0}.{1}", Platform.getOS(), Platform.getOSArch())) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Shares the preference node used by the instance methods and needs no instance.
	 */
	public static String[] getNonProxyHosts(URI activeServerURI) {
	    IEclipsePreferences prefs = new ConfigurationScope().getNode("com.privavik.pulse.tools.delivery.admin"); //$NON-NLS-1$
	    
		// Used only when the preference is missing or empty: the three loopback names plus the
		// server's host.
		String[] defaultHosts = new String[] { "localhost", "127.0.0.1", "::1", activeServerURI.getHost() };

	    String nonProxyHostsPref = prefs.get(INTERNET_PROXY_NON_PROXY_HOSTS, null);

	    if(nonProxyHostsPref == null || "".equals(nonProxyHostsPref)) {
	        return defaultHosts;
	    } else {
	        // Splits on commas and trims each entry. The HashSet removes duplicates and loses the
	        // original order. For example, "a.com, a.com,b.com" gives a.com, b.com and the three
	        // loopback names. The server host is not added in this branch.
	        StringTokenizer st = new StringTokenizer(nonProxyHostsPref, ",");
	        Set<String> result = new HashSet<String>();
	        while(st.hasMoreElements()) {
	            result.add(st.nextToken().trim());
	        }
	        
	        result.add("localhost");
	        result.add("127.0.0.1");
	        result.add("::1");
	        
			return result.toArray(new String[result.size()]);
		}	    
	}

	public void loadSavedInternetProxySettings(IScopedContextProvider proxy) {
	    IEclipsePreferences prefs = new ConfigurationScope().getNode("com.privavik.pulse.tools.delivery.admin"); //$NON-NLS-1$

	    ISimpleNetworkSettingsContext ctx = proxy.getContext(ISimpleNetworkSettingsContext.class);
		// The port is reset to 0 first, so a missing or non-positive stored port leaves 0, which
		// hasProxyConfigured treats as no proxy.
		ctx.setProxyPort(0);
	    int port = prefs.getInt(INTERNET_PROXY_PORT, -1);
	    if (port > 0) {
	    	ctx.setProxyPort(port);
	    }
	    ctx.setProxyServer(prefs.get(INTERNET_PROXY_SERVER, null));
	    ctx.setProxyUserName(prefs.get(INTERNET_PROXY_USER, null));
	    
	    // password is cached in memory ...
	    ctx.setProxyPassword(this.previousPassword);
	}

	/**
	 * Persists only the first proxy. Each missing value removes its key, so stale entries from an
	 * earlier save do not survive.
	 */
	public void saveSuccessfulInternetProxySettings(AbstractConnectionSettings settings) {
	    IEclipsePreferences prefs = new ConfigurationScope().getNode("com.privavik.pulse.tools.delivery.admin"); //$NON-NLS-1$

	    String server = null;
	    int port = 0;
	    String user = null;
	    String password = null;
	    
	    if(settings.getProxies() != null && settings.getProxies().length > 0) {
	        IProxyData proxyData = settings.getProxies()[0];
        	server = proxyData.getHost();
        	port = proxyData.getPort();
        	user = proxyData.getUserId();
        	password = proxyData.getPassword();
	    }
	    
	    if(server != null)
	    	prefs.put(INTERNET_PROXY_SERVER, server);
	    else
	    	prefs.remove(INTERNET_PROXY_SERVER);
	    
	    // A port of 0 means no proxy was given, so the key is dropped rather than stored.
	    if(port != 0)
	    	prefs.putInt(INTERNET_PROXY_PORT, port);
	    else
	    	prefs.remove(INTERNET_PROXY_PORT);
	    
    	if(user != null)
	    	prefs.put(INTERNET_PROXY_USER, user);
	    else
	    	prefs.remove(INTERNET_PROXY_USER);

        // Always written, whether or not a proxy exists, so the constructor knows next time
        // whether to use system settings.
        prefs.putBoolean(INTERNET_PROXY_USE_SYSTEM, settings.isSystemProxySettings());

	    try {
			prefs.flush();
			
			// The password is cached only after the flush succeeds. On failure the warning is
			// logged and the old cached password remains.
			this.previousPassword = password;
		} catch (Exception e) {    	
	    	DeliveryLog.io().log(Level.WARNING, "Unable to save proxy properties file", e);
		}
	}

    public boolean hasLastGoodInternetProxy() {
        // True exactly when the constructor or setLastGoodInternetProxy left a non-null value.
        if(this.lastGoodProxy == null) {
            return false;
        }
        
        return true;
    }
    
    public AbstractConnectionSettings getLastGoodInternetProxy() {
        return this.lastGoodProxy;
    }

	public void setLastGoodInternetProxy(AbstractConnectionSettings proxy) {
		this.lastGoodProxy = proxy;
	}

	/**
	 * Copies only the first proxy into the context. When there are no proxies, the context keeps
	 * its current values.
	 */
	public void copyProxyData(AbstractConnectionSettings settings, ISimpleNetworkSettingsContext proxy) {
	    // get the corresponding proxy data
	    IProxyData[] proxies = settings.getProxies();
        if (proxies != null && proxies.length > 0) {
        	IProxyData data = proxies[0];
        	String server = data.getHost();
        	int port = data.getPort();
        	String user = data.getUserId();
        	String password = data.getPassword();
        	
        	proxy.setProxyPassword(password);
        	proxy.setProxyPort(port);
        	proxy.setProxyServer(server);
        	proxy.setProxyUserName(user);
        }
	}
}
