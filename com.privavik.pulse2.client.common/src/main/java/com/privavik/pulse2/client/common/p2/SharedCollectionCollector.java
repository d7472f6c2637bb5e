/*
 * A p2 Collector whose storage is a collection supplied by the caller, so collected results and
 * the caller's own changes to that collection are seen through the same object. Size, emptiness
 * and iteration all read that collection directly.
 */
package com.privavik.pulse2.client.common.p2;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.equinox.p2.query.Collector;

public class SharedCollectionCollector<T> extends Collector {
	private final Collection<T> collection;

	public SharedCollectionCollector( Collection<T> collection ){
		if( collection == null )
			throw new IllegalArgumentException();
		this.collection = collection;
	}

	@Override
	protected Collection<T> getCollection(){
		return collection;
	}

	@Override
	public boolean isEmpty(){
		return getCollection().isEmpty();
	}

	@Override
	public Iterator<T> iterator(){
		return getCollection().iterator();
	}

	@Override
	public int size(){
		return getCollection().size();
	}

	@Override
	public Object[] toArray( @SuppressWarnings( "rawtypes" ) Class clazz ){
		// Builds an array of the given component type sized to the current content; a primitive
		// class would fail the cast to Object[].
		return getCollection().toArray( (Object[])Array.newInstance( clazz, getCollection().size() ) );
	}
}
