package com.talvolor.bliss.platform.storage.model;

/**
 * What a bus does with a batch of notifications: forward them, or hold them back.
 */
public interface StorageNotificationAction {

	void execute() throws InterruptedException;
}
