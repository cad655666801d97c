package com.talvolor.collections;

import java.io.Serializable;
import java.util.Iterator;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;

/**
 * A lazily transformed view of an iterable that can be serialised (along with its source and
 * function, which must be serialisable too).
 */
public class SerializableTransformedIterable<F, T> implements Iterable<T>, Serializable {

	private static final long serialVersionUID = 1L;

	private final Iterable<F> source;
	private final Function<? super F, ? extends T> transform;

	public SerializableTransformedIterable(Iterable<F> source, Function<? super F, ? extends T> transform) {
		this.source = source;
		this.transform = transform;
	}

	@Override
	public Iterator<T> iterator() {
		return Iterators.<F, T>transform(source.iterator(), transform);
	}

	@Override
	public String toString() {
		return com.google.common.collect.Iterables.toString(this);
	}
}
