package com.privavik.pulse.common.delivery.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Base of the delivery model. Holds the object's id, the model object that contains it (set when
 * read from XML, or by setParent), the content provider the object was loaded from and the
 * decorators that clients attach to it, one per decorator class.
 */
@XmlTransient
public class ModelObject implements Cloneable {

	private String id;
	private ModelObject parent;
	private IContentProvider contentProvider;
	private Map<Class<?>, IModelDecorator> decorators;

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlTransient
	public ModelObject getParent() {
		return parent;
	}

	public void setParent(ModelObject parent) {
		this.parent = parent;
	}

	/**
	 * JAXB callback: links the object to the model object it was read inside.
	 */
	void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
		if (parent instanceof ModelObject) {
			this.parent = (ModelObject) parent;
		}
	}

	/**
	 * Binds the object to the content stored beside it.
	 */
	public void init(IContentProvider contentProvider) {
		this.contentProvider = contentProvider;
	}

	/**
	 * The content provider of this object, or else of the nearest parent that has one.
	 */
	@XmlTransient
	public IContentProvider getContentProvider() {
		if (contentProvider == null && parent != null) {
			return parent.getContentProvider();
		}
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
			try {
				decorator.initialize(this, data);
			} catch (RuntimeException | Error e) {
				decorators.remove(type);
				throw e;
			}
		}
		return (T) decorator;
	}

	/**
	 * A shallow copy that shares the contents but has no decorators of its own.
	 */
	@Override
	protected ModelObject clone() {
		try {
			ModelObject copy = (ModelObject) super.clone();
			copy.decorators = null;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Takes over the stored state of source, an object of the same class: the id and the fields of
	 * the classes below base, keeping this instance with what base and its superclasses hold.
	 */
	protected void reloadFields(ModelObject source, Class<?> base) {
		if (source.getClass() != getClass()) {
			throw new IllegalArgumentException("Cannot reload " + this + " from " + source);
		}
		setId(source.getId());
		try {
			for (Class<?> type = getClass(); type != base; type = type.getSuperclass()) {
				for (Field field : type.getDeclaredFields()) {
					if (!Modifier.isStatic(field.getModifiers())) {
						field.setAccessible(true);
						field.set(this, field.get(source));
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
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
