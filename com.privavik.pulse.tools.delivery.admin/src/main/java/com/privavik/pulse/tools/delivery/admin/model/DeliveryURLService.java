/*
 * Singleton that resolves the base URLs of the console's web service endpoints by WSType and
 * registers itself as the default URI provider of DeliveryWebServiceClient. initializeConsoleURIs
 * must run first: it stores the configured server base and fills the default mappings either from
 * a stored server-runtime file, when its mappings are newer, or from configured URIs. getURLTo
 * then prefers the live root's server runtime, then those defaults, then the server base plus the
 * type's prefix, and joins the relative path with appendSegment.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.delivery.ws.IDeliveryURIProvider;
import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeWebMapping;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeWebMappings;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.model.delivery.BundledWSType;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * Centralized service providing the URL to the root of the various endpoints we service with the console.
 * 
 */
public class DeliveryURLService implements IDeliveryURIProvider {

    private static DeliveryURLService instance = new DeliveryURLService();

    /**
     * Initializes the URIs through which the console accesses the server.
     * 
     * @param context
     */
	public void initializeConsoleURIs(IConfigurationContext context) {
		// use the base URI as the default
		serverBase = context.get(AdminConsoleKeys.CONTROL_SERVER_URI);
		
		// try to load the server-runtime from the data service
		if (DataService.getInstance().getBasePath().exists()) {
			// The runtime file is read from the data service's base path; a missing file or a
			// failed read falls through to the configured URIs below.
			File runtime = new File(DataService.getInstance().getBasePath(), "system-config/server-runtime.xml");
			if (runtime.isFile()) {
				try {
					ServerRuntime serverRuntime = DeliveryMarshaller.getInstance().unmarshalFromFile(ServerRuntime.class, runtime, false);
					ServerRuntimeWebMappings webMappings = serverRuntime.getWebMappings();
					// The stored mappings win only when their update time is later than the
					// configured mappings time; a non-numeric configured time throws inside the
					// try, is logged, and leads to the fallback.
					if (webMappings != null) {
						// use the stored mappings only if they are newer than the configured ones
						if (Long.parseLong(context.get(AdminConsoleKeys.CONTROL_SERVER_MAPPINGS_TIME)) < webMappings.getUpdatedAt()) {
							ServerRuntimeWebMapping mapping = webMappings.getWebMappingFor(WSType.WSADMIN); 
							// A type with no stored mapping has its default removed, so getURLTo
							// later falls through to the server base for it.
							setDefaultMapping(WSType.WSADMIN, mapping != null ? mapping.getURI() : null);
							mapping = webMappings.getWebMappingFor(WSType.DLADMIN); 
							setDefaultMapping(WSType.DLADMIN, mapping != null ? mapping.getURI() : null);
							// This return skips the configured fallback, so the default URI
							// provider is registered here as well.
							DeliveryWebServiceClient.initializeDefaultURIProvider(instance);
							return;
						}
					}
				} catch (Exception e) {
					DeliveryLog.admin().log(Level.SEVERE, "Unable to unmarshal server-runtime.xml", e);
				}
			}
		}

		// fall back on the configured URIs otherwise
		setDefaultMapping(WSType.WSADMIN, context.get(AdminConsoleKeys.CONTROL_SERVER_WSADMIN_URI));
		setDefaultMapping(WSType.DLADMIN, context.get(AdminConsoleKeys.CONTROL_SERVER_DLADMIN_URI));

		DeliveryWebServiceClient.initializeDefaultURIProvider(instance);
	}

	private void setDefaultMapping(WSType type, String mapping) {
		// Null removes any earlier default rather than storing null, which keeps the containsKey
		// check in getURLTo meaningful.
		if (mapping == null) {
			defaultMappings.remove(type);
		} else {
			defaultMappings.put(type, mapping);
		}
	}

	private String serverBase;
    private final Map<WSType, String> defaultMappings = new HashMap<WSType, String>();

    private DeliveryURLService() {
    }
    
    public static DeliveryURLService getInstance() {
        return instance;
    }
    
    public String getURLTo(WSType type, String relativePath) {
        if (type == null || relativePath == null) {
            throw new IllegalArgumentException("Neither type nor relativePath may be null");
        }
        AdminConsoleRoot root = AdminConsoleRoot.getRoot();
        
        ServerRuntimeWebMapping runtime = null;
        if (root != null && root.getServerRuntime() != null) {
        		runtime = root.getServerRuntime().getWebMappingFor(type);
        		// PORTALEND borrows the PORTALFULL mapping when the runtime defines none of its
        		// own.
        		if (runtime == null && type == WSType.PORTALEND) {
        			runtime = root.getServerRuntime().getWebMappingFor(WSType.PORTALFULL);
        		}
        }
        // Defaults are consulted only when no root is loaded; with a root but no mapping for the
        // type, the server base plus the type prefix is used.
        String uri;
        if (runtime != null) {
            uri = runtime.getURI();            
        } else if (root == null && defaultMappings.containsKey(type)) {
        		uri = defaultMappings.get(type);
        } else if (serverBase != null) {
            uri = appendSegment(serverBase, type.getPrefix());
		}  else {
			throw new IllegalStateException("initializeBaseURI must first be called");
		}
        return appendSegment(uri, relativePath);
    }
    
    public String getDefaultURLTo(WSType type, String relativePath) {
        if (type == null || relativePath == null) {
            throw new IllegalArgumentException("Neither type nor relativePath may be null");
        }
        if (serverBase != null) {
	        String uri = appendSegment(serverBase, type.getPrefix());
	        return appendSegment(uri, relativePath);
		}  else {
			throw new IllegalStateException("initializeBaseURI must first be called");
		}
    }
    
    private String appendSegment(String baseURI, String segment) {
    		baseURI = baseURI.trim();
    		segment = segment.trim();
    		if (segment.equals("/")) {
    			return baseURI.endsWith("/") ? baseURI : baseURI + '/';
    		}
    		if (baseURI.endsWith("/")) {
    			return baseURI + (segment.startsWith("/") ? segment.substring(1) : segment);
    		} else {
    			return segment.startsWith("/") ? baseURI + segment : (baseURI + '/' + segment);
    		}
    }

	/**
	 * Collects getURLTo(type, "/") for every WSType, keyed by its bundled type, so each value ends
	 * in a slash; if two types share a bundled type, the later one in enum order wins.
	 */
	public Map<BundledWSType, String> getBundledMappings() {
		Map<BundledWSType, String> result = new TreeMap<BundledWSType, String>();
		for (WSType type : WSType.values()) {
			result.put(type.toBundledWSType(), getURLTo(type, "/"));
		}
		return result;
	}
}
