package com.privavik.pulse.installer.context;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextOptionalConsumer;
import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.exception.TypedContextInitException;
import com.privavik.pulse.installer.machine.ISequenceMachine;
import com.privavik.pulse.installer.machine.SequenceMachine;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds the typed contexts of a sequence run. A provider made from another one sees the contexts
 * the other one holds and keeps the ones it creates itself.
 */
public class InstallerContextProvider implements IBaseContextProvider {

	private final InstallerContextProvider parent;
	private final ISequenceMachine machine;
	private final Map<Class<?>, Object> contexts = new HashMap<Class<?>, Object>();
	private IContainer container;

	public InstallerContextProvider(InstallerContextProvider parent, ISequenceMachine machine) {
		this.parent = parent;
		this.machine = machine;
	}

	/**
	 * A provider for a machine, over the contexts of the definition the machine runs.
	 */
	public static IBaseContextProvider createContext(ISequenceMachine machine) {
		return new InstallerContextProvider(((SequenceMachine) machine).getSessionContext(), machine);
	}

	/**
	 * A provider for a machine that sees the contexts of the given one.
	 */
	public static IBaseContextProvider createContextFrom(IScopedContextProvider from, ISequenceMachine machine) {
		InstallerContextProvider base = ((ScopedContextProvider) from).getBase();
		InstallerContextProvider result = new InstallerContextProvider(base, machine);
		result.container = base.container;
		return result;
	}

	public void setContainer(IContainer container) {
		this.container = container;
	}

	public IContainer getContainer() {
		return container;
	}

	public ISequenceMachine getSequenceMachine() {
		return machine;
	}

	public IScopedContextProvider scopedContext(Object component) {
		return scopedContext(component, new String[0]);
	}

	/**
	 * The view of a component run in key scopes: it sees the configuration values of those scopes
	 * first.
	 */
	public IScopedContextProvider scopedContext(Object component, String[] keyScopes) {
		return new ScopedContextProvider(this, component, declared(component == null ? null : component.getClass()), keyScopes);
	}

	/**
	 * A context for the framework's own use (pages, toolkits), whether or not the component
	 * declared it.
	 */
	public static <T> T frameworkContext(IScopedContextProvider scope, Class<T> type) {
		return ((ScopedContextProvider) scope).getBase().context(type);
	}

	/**
	 * Sets the implementation of a context, e.g. the configuration read from the definition.
	 */
	public <T> void putContext(Class<T> type, T context) {
		contexts.put(type, context);
	}

	/**
	 * The contexts a component class and its superclasses declare (consumed, optional, provided);
	 * null for no component, which may use every context.
	 */
	static Set<Class<?>> declared(Class<?> type) {
		if (type == null) {
			return null;
		}
		Set<Class<?>> result = new HashSet<Class<?>>();
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			ContextConsumer consumer = c.getAnnotation(ContextConsumer.class);
			if (consumer != null) {
				add(result, consumer.value());
			}
			ContextOptionalConsumer optional = c.getAnnotation(ContextOptionalConsumer.class);
			if (optional != null) {
				add(result, optional.value());
			}
			ContextProvider provider = c.getAnnotation(ContextProvider.class);
			if (provider != null) {
				add(result, provider.value());
			}
		}
		return result;
	}

	private static void add(Set<Class<?>> result, Class<?>[] types) {
		for (Class<?> t : types) {
			result.add(t);
		}
	}

	private Object find(Class<?> type) {
		Object context = contexts.get(type);
		if (context == null && parent != null) {
			return parent.find(type);
		}
		return context;
	}

	synchronized <T> T context(Class<T> type) {
		Object context = find(type);
		if (context == null) {
			context = create(type);
			contexts.put(type, context);
		}
		return type.cast(context);
	}

	private Object create(final Class<?> type) {
		final DataMap data = new DataMap();
		Object context;
		Class<?> impl = implementation(type);
		try {
			if (impl != null) {
				context = impl.getDeclaredConstructor().newInstance();
			} else if (type.isInterface()) {
				context = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return data.access(type, proxy, method, args);
					}
				});
			} else {
				context = type.getDeclaredConstructor().newInstance();
			}
			if (context instanceof ITypedContext) {
				((ITypedContext) context).init(scopedContext(null), data);
			}
		} catch (TypedContextInitException e) {
			throw new IllegalStateException("Unable to initialise context " + type.getName(), e);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Unable to create context " + type.getName(), e);
		}
		return context;
	}

	/**
	 * The implementation of a context interface by name: for a.b.IFoo or a.b.Foo, the class
	 * a.b.FooImpl or a.b.internal.FooImpl.
	 */
	private static Class<?> implementation(Class<?> type) {
		if (!type.isInterface()) {
			return null;
		}
		String pkg = type.getPackage().getName();
		String name = type.getSimpleName();
		if (name.length() > 1 && name.charAt(0) == 'I' && Character.isUpperCase(name.charAt(1))) {
			name = name.substring(1);
		}
		for (String candidate : new String[] { pkg + "." + name + "Impl", pkg + ".internal." + name + "Impl",
				pkg + ".impl." + name + "Impl" }) {
			try {
				Class<?> c = Class.forName(candidate, false, type.getClassLoader());
				if (type.isAssignableFrom(c)) {
					return c;
				}
			} catch (ClassNotFoundException e) {
				// try the next place
			}
		}
		return null;
	}

	/**
	 * The values of a context; for a context without an implementation class it also answers the
	 * bean accessors of the interface (getX/isX/setX).
	 */
	private static final class DataMap implements IInstallerContextData {

		private final Map<String, Object> values = new HashMap<String, Object>();

		public synchronized Object getData(String key) {
			return values.get(key);
		}

		public synchronized void setData(String key, Object value) {
			values.put(key, value);
		}

		Object access(Class<?> type, Object proxy, Method method, Object[] args) {
			String name = method.getName();
			int count = args == null ? 0 : args.length;
			if (method.getDeclaringClass() == Object.class) {
				if (name.equals("equals")) {
					return proxy == args[0];
				}
				return name.equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName() + values;
			}
			if (name.equals("validate") && count == 0) {
				return org.eclipse.core.runtime.Status.OK_STATUS;
			}
			if (name.equals("init") && count == 2) {
				return null;
			}
			if (name.startsWith("set") && count == 1) {
				setData(name.substring(3), args[0]);
				return null;
			}
			if (count == 0 && (name.startsWith("get") || name.startsWith("is"))) {
				Object value = getData(name.substring(name.startsWith("is") ? 2 : 3));
				Class<?> returnType = method.getReturnType();
				if (value == null && returnType.isPrimitive()) {
					return java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(returnType, 1), 0);
				}
				return value;
			}
			throw new UnsupportedOperationException(type.getName() + "." + name + " has no implementation");
		}
	}
}
