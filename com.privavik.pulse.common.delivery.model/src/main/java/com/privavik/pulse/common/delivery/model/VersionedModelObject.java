package com.privavik.pulse.common.delivery.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A model object that admins edit and commit under version control. Two objects are the same
 * object when they have the same class and id, whatever their contents; they sort by class name,
 * then id. Changes are written through the object's versioned content provider (persist) and
 * reported to the registered listeners.
 */
@XmlTransient
public abstract class VersionedModelObject extends ModelObject implements Comparable<VersionedModelObject> {

	private boolean deleted;
	private final ReentrantLock lock = new ReentrantLock();
	private final List<IVersionedModelObjectListener<VersionedModelObject>> listeners = new CopyOnWriteArrayList<IVersionedModelObjectListener<VersionedModelObject>>();

	/**
	 * True once the object was marked for deletion; the deletion takes effect when it is committed.
	 */
	@XmlAttribute(name = "deleted")
	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * The version-controlled root of this object; null until it is bound to versioned content.
	 */
	@XmlTransient
	public IVersionedRoot getRoot() {
		IContentProvider provider = getContentProvider();
		return provider instanceof IVersionedContentProvider ? ((IVersionedContentProvider) provider).getRoot() : null;
	}

	/**
	 * Serializes a read-modify-persist sequence on this object between threads.
	 */
	public void lock() {
		lock.lock();
	}

	public void unlock() {
		lock.unlock();
	}

	/**
	 * Writes this object through its versioned content provider, then tells the listeners which
	 * parts changed.
	 */
	public void persist(ModelObject... changedObjects) {
		IContentProvider provider = getContentProvider();
		if (!(provider instanceof IVersionedContentProvider)) {
			throw new IllegalStateException(this + " is not bound to versioned content");
		}
		((IVersionedContentProvider) provider).persist(this);
		for (IVersionedModelObjectListener<VersionedModelObject> listener : listeners) {
			listener.modelUpdated(this, changedObjects);
		}
	}

	/**
	 * Takes over the stored state of source (same class), keeping this instance, its content
	 * provider, listeners and decorators; the decorators are then told that the model was reloaded.
	 */
	public void reload(VersionedModelObject source) {
		reloadFields(source, VersionedModelObject.class);
		deleted = source.deleted;
		notifyDecoratorsReloaded();
	}

	@SuppressWarnings("unchecked")
	public void addVersionedModelObjectListener(IVersionedModelObjectListener<? extends VersionedModelObject> listener) {
		if (!listeners.contains(listener)) {
			listeners.add((IVersionedModelObjectListener<VersionedModelObject>) listener);
		}
	}

	public void removeVersionedModelObjectListener(IVersionedModelObjectListener<? extends VersionedModelObject> listener) {
		listeners.remove(listener);
	}

	@Override
	public int compareTo(VersionedModelObject o) {
		if (this == o) {
			return 0;
		}
		int result = getClass().getName().compareTo(o.getClass().getName());
		return result != 0 ? result : CompareUtil.nullSafeCompare(getId(), o.getId());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		return CompareUtil.equalsWithNull(getId(), ((VersionedModelObject) obj).getId());
	}

	@Override
	public int hashCode() {
		return getClass().getName().hashCode() * 31 + (getId() == null ? 0 : getId().hashCode());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getId() + "]";
	}
}
