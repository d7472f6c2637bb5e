package com.privavik.pulse.common.delivery.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Base of the delivery model. Holds the content provider that the object was loaded from and
 * the decorators that clients attach to it, one per decorator class.
 */
@XmlTransient
public abstract class ModelObject {

	private Map<Class<?>, IModelDecorator> decorators;
	private IContentProvider contentProvider;

	/**
	 * Binds the object to the content stored beside it.
	 */
	public void init(IContentProvider contentProvider) {
		this.contentProvider = contentProvider;
	}

	@XmlTransient
	public IContentProvider getContentProvider() {
		return contentProvider;
	}

	/**
	 * Returns the decorator of the given class, creating it with its no-argument constructor and
	 * initializing it with data on first use. Later calls return the same instance and ignore data.
	 */
	@SuppressWarnings("unchecked")
	public <T extends IModelDecorator> T getDecorator(Class<T> type, Object data) {
		IModelDecorator decorator;
		synchronized (this) {
			if (decorators == null) {
				decorators = new LinkedHashMap<Class<?>, IModelDecorator>();
			}
			decorator = decorators.get(type);
			if (decorator != null) {
				return (T) decorator;
			}
			try {
				decorator = type.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("Cannot create decorator " + type.getName(), e);
			}
			// Registered before initialize, so a decorator that asks for itself gets this instance.
			decorators.put(type, decorator);
		}
		decorator.initialize(this, data);
		return (T) decorator;
	}

	/**
	 * Tells every decorator that the object was reloaded.
	 */
	protected void notifyDecoratorsReloaded() {
		List<IModelDecorator> current;
		synchronized (this) {
			if (decorators == null) {
				return;
			}
			current = new ArrayList<IModelDecorator>(decorators.values());
		}
		for (IModelDecorator decorator : current) {
			decorator.modelReloaded();
		}
	}
}
