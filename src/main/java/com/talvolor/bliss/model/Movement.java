/*
 * Holds a move between two storage nodes as a tuple whose first element is the source node and
 * whose second is the destination.
 */
package com.talvolor.bliss.model;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.util.Tuple;
import com.google.common.base.Function;

public class Movement extends Tuple<StorageNode, StorageNode> {

    public Movement(StorageNode from, StorageNode to) {
        super(from, to);
    }

    /**
     * Rewraps a plain node pair as a Movement, keeping the element order.
     */
    public static Function<Tuple<StorageNode, StorageNode>, Movement> FROM_TUPLE = new Function<Tuple<StorageNode, StorageNode>, Movement>() {
        @Override
        public Movement apply(Tuple<StorageNode, StorageNode> tuple) {
            return new Movement(tuple.a, tuple.b);
        }
    };
}
