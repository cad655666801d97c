/*
 * Composite action that runs its actions one after another in the order given; an
 * InterruptedException from one stops the rest from running.
 */
package com.talvolor.bliss.platform.storage.model;

import com.google.common.collect.ImmutableList;

/**
 * Executes the given actions in order.
 */
public class AggregateStorageNotificationAction implements StorageNotificationAction {
	private final ImmutableList<StorageNotificationAction> actions;

	public AggregateStorageNotificationAction(StorageNotificationAction... actions) {
		// Copied into an ImmutableList, so later changes to the array passed in have no effect;
		// Guava rejects null elements here.
		this.actions = ImmutableList.copyOf(actions);
	}

	@Override
	public void execute() throws InterruptedException {
		for (StorageNotificationAction action : actions) {
			action.execute();
		}
	}
}
