/*
 * Turns batches of storage-node updates into arrays of the nodes that are untagged. Each batch is
 * split by tagged status, and only the untagged group is kept. Empty groups are dropped, and each
 * remaining update becomes its storage node.
 */
package com.talvolor.bliss.platform.storage.bus;

import com.talvolor.bliss.music.tagged.mapper.model.StorageNodeWithNoPropertiesFilter;
import com.talvolor.bliss.music.tagged.mapper.model.StorageNodeWithNoPropertiesFilter.TaggedStatus;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.tagindex.model.StorageNodeUpdate;
import com.google.common.base.Function;

import io.reactivex.rxjava3.core.FlowableTransformer;

import java.util.List;
import java.util.Map;

class StorageNodeUpdatesToUntaggedFlowable {

    public static FlowableTransformer<List<StorageNodeUpdate>, StorageNode[]> transformer() {
        return snuFlowable -> {
            // The partition function is obtained once each time the transformer is applied and is
            // reused for every batch.
            Function<List<StorageNodeUpdate>, Map<TaggedStatus, List<StorageNodeUpdate>>> partition = StorageNodeWithNoPropertiesFilter.partition();
            return snuFlowable
                    .map(updates -> partition.apply(updates))
                    .map(partitioned -> partitioned.get(TaggedStatus.UNTAGGED))
                    .filter(untaggedUpdates -> !untaggedUpdates.isEmpty())
                    .map(untaggedUpdates -> untaggedUpdates.stream().map(snu -> snu.storageNode()).toArray(StorageNode[]::new));
        };
    }
}
