package com.talvolor.bliss.platform.storage.model;

import com.talvolor.bliss.platform.storage.StorageNode;

import java.util.Set;

/**
 * A lock on a bus: a node it rejects is not forwarded but handed to action, together with the
 * bus's set of deferred nodes.
 */
public interface StorageNotificationPredicate {

	boolean apply(StorageNode node);

	StorageNotificationAction action(StorageNode node, Set<StorageNode> deferred);
}
