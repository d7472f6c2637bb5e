/*
 * A Collector that only narrows the return types of toSet, iterator and toArray to T through
 * unchecked casts, so a wrong T fails later with ClassCastException.
 */
package com.privavik.pulse2.client.common.p2;

import java.util.Iterator;
import java.util.Set;

import org.eclipse.equinox.p2.query.Collector;

public class TypedCollector<T> extends Collector {
    @Override
    public Set<T> toSet() {
        return super.toSet();
    }
    
    @Override
    public Iterator<T> iterator() {
        return super.iterator();
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public T[] toArray(Class clazz) {
        return (T[])super.toArray(clazz);
    }
}
