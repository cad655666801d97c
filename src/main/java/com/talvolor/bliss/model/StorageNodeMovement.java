/*
 * Represents a move from storage node a to storage node b as a Tuple subtype. Guava Functions
 * convert plain tuples into movements and extract either end, for use with Guava transforms over
 * collections of movements.
 */
package com.talvolor.bliss.model;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.util.Tuple;
import com.google.common.base.Function;

/**
 * Movement of storage node a to storage node b.
 */
public class StorageNodeMovement extends Tuple<StorageNode, StorageNode> {

	public StorageNodeMovement(Tuple<StorageNode, StorageNode> tuple) {
		// Copies the tuple's two ends; the tuple itself must be non-null.
		this(tuple.a, tuple.b);
	}

	public StorageNodeMovement(StorageNode a, StorageNode b) {
		super(a,b);
	}

	public static Function<Tuple<StorageNode, StorageNode>, StorageNodeMovement> FROM_TUPLE = 
		new Function<Tuple<StorageNode,StorageNode>, StorageNodeMovement>() {

		@Override
		public StorageNodeMovement apply(Tuple<StorageNode, StorageNode> tuple) {
			return new StorageNodeMovement(tuple);
		}
	};

	public static final Function<StorageNodeMovement, StorageNode> FROM = new Function<StorageNodeMovement,StorageNode>() {
		@Override
		public StorageNode apply(StorageNodeMovement movement) {
			return movement.a;
		}
	};

	public static final Function<StorageNodeMovement, StorageNode> TO = new Function<StorageNodeMovement,StorageNode>() {
		@Override
		public StorageNode apply(StorageNodeMovement movement) {
			return movement.b;
		}
	};

	/**
	 * Swaps the ends, so a move x→y becomes y→x, which describes undoing the move.
	 */
	public StorageNodeMovement reverse() {
		return new StorageNodeMovement(b, a);
	}

}
