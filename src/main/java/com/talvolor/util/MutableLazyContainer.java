package com.talvolor.util;

import com.google.common.base.Optional;
import com.google.common.base.Suppliers;
import com.google.common.collect.AbstractIterator;

import java.io.Serializable;
import java.util.Iterator;
import java.util.function.Supplier;

/**
 * A Container for a lazily loaded resource.  The usage pattern is fairly generic - consider
 * that you may have a large collection of potentially unused resources (like thumbnails in
 * a grid in a photo editing program), and you want to avoid the overhead associated with 
 * initializing all of them just in case - you can instead lazy-load them as one might
 * expect.  The container can also provide the {@link Optional} capability around whether
 * or not the resource {@link #isLoaded}.
 * @param <T> the type of the contained resource
 */
public class MutableLazyContainer<T> implements LazyContainer<T>, Serializable {
	private final Supplier<T> supplier;
	/**
	 * loaded stays absent until the first get succeeds. A supplier returning null throws there and
	 * leaves the container unloaded.
	 */
	private Optional<T> loaded;
	
	MutableLazyContainer(T obj) {
		supplier = Suppliers.ofInstance(obj);
		// A null obj throws here.
		loaded = Optional.of(obj);
	}
	
	MutableLazyContainer(Supplier<T> supplier) {
		this.supplier = supplier;
		this.loaded = Optional.absent();
	}

	@Override
	public boolean isLoaded() {
		return loaded.isPresent();
	}

	@Override
	public T get() {
		if (!loaded.isPresent()) {
			loaded = Optional.of(supplier.get());
		}
		return loaded.get();
	}

	@Override
	public Iterator<T> iterator() {
		// The iterator yields exactly one element, loading the value on first access.
		return new AbstractIterator<T>() {
			private boolean hasReturned = false;

			@Override
			protected T computeNext() {
				if (hasReturned) {
					return endOfData();
				}
				hasReturned = true;
				return get();
			}
			
		};
	}
}
