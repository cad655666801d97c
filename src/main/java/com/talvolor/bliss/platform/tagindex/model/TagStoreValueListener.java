/*
 * Callback that receives a batch of storage-node updates in one call.
 */
package com.talvolor.bliss.platform.tagindex.model;

import java.util.List;

public interface TagStoreValueListener
{
    void updates(List<? extends StorageNodeUpdate> updates);
}
