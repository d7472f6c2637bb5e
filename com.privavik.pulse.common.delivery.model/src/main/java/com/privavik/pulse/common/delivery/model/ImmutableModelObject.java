package com.privavik.pulse.common.delivery.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.annotation.XmlTransient;

/**
 * A model object that the server owns: clients read it and never commit it. Listeners are told
 * when a new state arrives from the server.
 */
@XmlTransient
public abstract class ImmutableModelObject extends ModelObject {

	private final List<IImmutableModelObjectListener<ImmutableModelObject>> listeners = new CopyOnWriteArrayList<IImmutableModelObjectListener<ImmutableModelObject>>();

	@SuppressWarnings("unchecked")
	public void addImmutableModelObjectListener(IImmutableModelObjectListener<? extends ImmutableModelObject> listener) {
		if (!listeners.contains(listener)) {
			listeners.add((IImmutableModelObjectListener<ImmutableModelObject>) listener);
		}
	}

	public void removeImmutableModelObjectListener(IImmutableModelObjectListener<? extends ImmutableModelObject> listener) {
		listeners.remove(listener);
	}

	/**
	 * Takes over the state of source (same class) that the server sent, keeping this instance, its
	 * listeners and decorators; receivedInboundChanges then tells them.
	 */
	public void reload(ImmutableModelObject source) {
		reloadFields(source, ImmutableModelObject.class);
	}

	/**
	 * Tells the decorators and listeners that a new state of this object was received.
	 */
	public void receivedInboundChanges() {
		notifyDecoratorsReloaded();
		for (IImmutableModelObjectListener<ImmutableModelObject> listener : listeners) {
			listener.modelReceivedInboundChanges(this);
		}
	}
}
