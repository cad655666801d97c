/*
 * Holds one storage node with three collections of tag values (updated, removed and unchanged) and
 * changes them only by returning new instances. The public constructor starts with all three
 * empty. Each updated, removed or unchanged overload copies the node and the other two collections
 * and swaps in the one it was given, so calls chain, as in new
 * ImmutableStorageNodeUpdate(sn).updated(a).removed(b).
 */
package com.talvolor.bliss.platform.tagindex.model;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ImmutableStorageNodeUpdate implements StorageNodeUpdate{

	private final StorageNode sn;
	private final Collection<? extends TagStoreValue> updated;
	private final Collection<? extends TagStoreValue> removed;
	private final Collection<? extends TagStoreValue> unchanged;

	public ImmutableStorageNodeUpdate(StorageNode storageNode) {
		this(storageNode, Collections.<TagStoreValue>emptySet(), Collections.<TagStoreValue>emptySet(), Collections.<TagStoreValue>emptySet()); 
	}

	/**
	 * The withers pass the same node along, so every instance in a chain refers to the node given
	 * to the public constructor.
	 */
	private ImmutableStorageNodeUpdate(StorageNode storageNode, Collection<? extends TagStoreValue> updates, Collection<? extends TagStoreValue> removes, Collection<? extends TagStoreValue> unchanged) {
		this.sn = storageNode;
		this.updated = updates;
		this.removed = removes; 
		this.unchanged = unchanged; 
	}

	public Collection<? extends TagStoreValue> removed() {
		return removed;
	}

	public StorageNode storageNode() {
		return sn;
	}

	public Collection<? extends TagStoreValue> unchanged() {
		return unchanged;
	}

	public Collection<? extends TagStoreValue> updated() {
		return updated;
	}
	
	/**
	 * The collection is kept as passed rather than copied, so the caller's later changes to it
	 * show through this update; the same holds for the other collection overloads.
	 */
	public ImmutableStorageNodeUpdate unchanged(Collection<? extends TagStoreValue> unchangedValues){
		return new ImmutableStorageNodeUpdate(sn, updated, removed, unchangedValues);
	}
	
	/**
	 * The varargs overloads collect into a new HashSet, so duplicates collapse and order is lost:
	 * unchanged(v, v) holds one v.
	 */
	public ImmutableStorageNodeUpdate unchanged(TagStoreValue... unchangedValues){
		return unchanged(Sets.newHashSet(unchangedValues));
	}
	

	public ImmutableStorageNodeUpdate removed(Collection<? extends TagStoreValue> removed) {
		return new ImmutableStorageNodeUpdate(sn, updated, removed, unchanged); 
	}
	
	public ImmutableStorageNodeUpdate removed(TagStoreValue... removed) {
		return removed(Sets.newHashSet(removed));
	} 
	
	public ImmutableStorageNodeUpdate updated(Collection<? extends TagStoreValue> updated){
		return new ImmutableStorageNodeUpdate(sn, updated, removed, unchanged); 
	}
	
	public ImmutableStorageNodeUpdate updated(TagStoreValue... updated){
		return updated(Sets.newHashSet(updated));
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof ImmutableStorageNodeUpdate)){
			return false;
		}
		ImmutableStorageNodeUpdate compare = ((ImmutableStorageNodeUpdate) obj); 
		// Collections compare by their own equals, so a Set and a List with the same values
		// differ: updated(a) does not equal updated(Arrays.asList(a)).
		return new EqualsBuilder().append(sn, compare.sn).append(updated, compare.updated).append(removed, compare.removed).append(unchanged, compare.unchanged).isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(sn).append(updated).append(removed).append(unchanged).toHashCode();
	}

	@Override
	public String toString() { 
		return this.getClass().getSimpleName() + ": " + sn + "\n\tupdated: " + updated + "\n\tremoved: " + removed + "\n\tunchanged: " + unchanged;
	}

}
