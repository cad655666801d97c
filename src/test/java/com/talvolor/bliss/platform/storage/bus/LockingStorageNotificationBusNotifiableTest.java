/*
 * Puts a locking bus in front of a synchronous bus whose one listener records every updated node.
 * The test locks updates for one file node and sends a notification naming that node and another
 * one. The other node must arrive at once, and the locked node only when the lock is lifted.
 */
package com.talvolor.bliss.platform.storage.bus;

import static org.junit.Assert.assertEquals;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.file.util.FileStorageNode;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBusNotifiable;
import com.talvolor.bliss.platform.storage.model.StorageNotificationListener;
import com.talvolor.bliss.platform.storage.model.StorageNotificationPredicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * While a fix moves or rewrites files, the album mapper locks the bus for those nodes: their
 * notifications wait until it unlocks them, with a new predicate for the same nodes.
 */
public class LockingStorageNotificationBusNotifiableTest {

	@Test
	public void notificationsOfLockedNodesWaitUntilTheyAreUnlocked() throws Exception {
		final List<StorageNode> updated = Lists.newArrayList();
		StorageNotificationBusNotifiable delivering = StorageNotificationBusNotifiables
				.blockingSynchronousBus(StorageNotificationBusName.of("test"), null);
		delivering.registerInterest(new StorageNotificationListener() {
			@Override
			public void nodeUpdated(StorageNode... nodes) {
				updated.addAll(Arrays.asList(nodes));
			}

			@Override
			public void nodeRemoved(StorageNode node) {
			}
		});
		LockingStorageNotificationBusNotifiable bus = new LockingStorageNotificationBusNotifiable(delivering);
		File library = new File("/music");
		StorageNode moving = new FileStorageNode(library, new File("a/01.mp3"));
		StorageNode other = new FileStorageNode(library, new File("b/01.mp3"));

		// Only the moving node is locked; other stays unlocked.
		bus.lockUpdates(StorageNotificationPredicates.forStorageNodes(moving));
		bus.notifyUpdatedStorageNode(moving, other);
		// other is delivered at once, while moving is held back.
		assertEquals(ImmutableList.of(other), updated);

		// Unlocks with a predicate over a newly built node for the same path, so the held
		// notification must be matched by equal nodes, not the same object.
		bus.unlockUpdates(StorageNotificationPredicates.forStorageNodes(new FileStorageNode(library, new File("a/01.mp3"))));
		// The held node is delivered after other, giving the order other, moving.
		assertEquals(ImmutableList.of(other, moving), updated);
	}
}
