package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;

/**
 * Told when a compliance that is still being worked out changes.
 */
@SuppressWarnings("rawtypes")
public interface ComplianceUpdateListener {
	void newCompliance(ComplianceExecution execution);

	void requiredReenforcement();

	void lockNotifications(Album album);

	void unlockNotifications(Album album);
}
