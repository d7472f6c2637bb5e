/*
 * Gives one component its view of an InstallerContextProvider. getContext refuses undeclared
 * context types, fetches or creates the rest in the shared base, and narrows configuration to the
 * component's key scopes.
 */
package com.privavik.pulse.installer.context;

import com.privavik.pulse.installer.annotation.ContextMeta;
import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.context.base.ConfigurationContextImpl;
import com.privavik.pulse.installer.exception.UndeclaredTypedContextException;
import com.privavik.pulse.installer.machine.ISequenceMachine;

import java.util.Set;

/**
 * The view of one component on the contexts of a run: only the contexts it declared.
 */
public class ScopedContextProvider implements IScopedContextProvider {

	private final InstallerContextProvider base;
	private final Object component;
	private final Set<Class<?>> declared;
	private final String[] keyScopes;

	ScopedContextProvider(InstallerContextProvider base, Object component, Set<Class<?>> declared, String[] keyScopes) {
		this.base = base;
		this.component = component;
		this.declared = declared;
		this.keyScopes = keyScopes;
	}

	InstallerContextProvider getBase() {
		return base;
	}

	public <T> T getContext(Class<T> contextType) {
		ContextMeta meta = contextType.getAnnotation(ContextMeta.class);
		// An undeclared type passes only if its ContextMeta marks it always available. component
		// is not null here, because the base builds a declared set only for a component.
		if (declared != null && !declared.contains(contextType) && (meta == null || !meta.alwaysAvailable())) {
			throw new UndeclaredTypedContextException(contextType, component.getClass());
		}
		T context = base.context(contextType);
		// Each call returns a fresh scoped view over the same values; with scopes {"a"}, a key set
		// in scope a wins over its unscoped value.
		if (keyScopes.length != 0 && context instanceof ConfigurationContextImpl) {
			return contextType.cast(((ConfigurationContextImpl) context).scoped(keyScopes));
		}
		return context;
	}

	public <T extends IContainer> T getContainer(Class<T> containerType) {
		IContainer container = base.getContainer();
		// This also throws when no container has been set, because isInstance is false for null.
		if (!containerType.isInstance(container)) {
			throw new IllegalStateException("The container is not a " + containerType.getName() + ": " + container);
		}
		return containerType.cast(container);
	}

	public ISequenceMachine getSequenceMachine() {
		return base.getSequenceMachine();
	}

	public IBaseContextProvider branchContext(Object branch, IContainer container, ISequenceMachine machine) {
		// The branch provider sees this base's contexts but keeps the ones it creates itself.
		InstallerContextProvider result = new InstallerContextProvider(base, machine);
		result.setContainer(container);
		return result;
	}
}
