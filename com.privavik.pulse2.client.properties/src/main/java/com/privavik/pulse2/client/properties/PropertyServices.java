package com.privavik.pulse2.client.properties;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The properties of a scope as the client holds them: strings as they are, binaries through
 * their files in the {@link BinaryCache}. Values come from the scope; with server access
 * disabled, nothing is asked of the server.
 */
public class PropertyServices {

	private static boolean serverAccess = true;

	public static synchronized void disableServerAccess() {
		serverAccess = false;
	}

	public static synchronized boolean isServerAccessEnabled() {
		return serverAccess;
	}

	/**
	 * @return whether the values of the scope are available here
	 */
	public static boolean loadPropertiesForScope(Object scope) {
		return scope instanceof PropertyScope;
	}

	public static Set<String> getPropertyNames(Object scope) {
		return DelegatingPropertyService.getInstance().getPropertyNames(scope);
	}

	/**
	 * @return the property, or null when the scope hierarchy does not define it
	 */
	public static Property<?> getProperty(String name, Object scope) {
		DelegatingPropertyService service = DelegatingPropertyService.getInstance();
		if (!service.isDefinedInScopeHierarchy(name, scope))
			return null;
		byte[] bytes = service.getBinaryProperty(name, scope, null);
		if (bytes == null)
			return new Property<String>(name, service.getStringProperty(name, scope, null), service.getModifiedOn(name, scope));
		try {
			return new BinaryProperty(name, BinaryCache.store(name, bytes), service.getModifiedOn(name, scope));
		} catch (IOException e) {
			Logger.getLogger(PropertyServices.class.getName()).log(Level.WARNING, "Could not store binary property " + name, e); //$NON-NLS-1$
			return null;
		}
	}

	public static Map<String, Property<?>> getProperties(Object scope) {
		Map<String, Property<?>> properties = new TreeMap<String, Property<?>>();
		for (String name : getPropertyNames(scope)) {
			Property<?> p = getProperty(name, scope);
			if (p != null)
				properties.put(name, p);
		}
		return properties;
	}
}
