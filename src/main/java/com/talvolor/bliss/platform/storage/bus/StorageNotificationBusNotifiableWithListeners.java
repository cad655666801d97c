package com.talvolor.bliss.platform.storage.bus;

import com.talvolor.bliss.platform.storage.model.StorageNotificationBusNotifiable;

/**
 * Base of the notifiable buses that deliver to their own listeners.
 */
public abstract class StorageNotificationBusNotifiableWithListeners extends StorageNotificationBusWithListeners
		implements StorageNotificationBusNotifiable {
}
