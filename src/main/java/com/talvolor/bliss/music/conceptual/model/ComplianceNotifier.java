/*
 * Callback contract for reporting compliance execution updates and the need for re-enforcement,
 * with per-album calls to lock and unlock notifications.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;

public interface ComplianceNotifier {
	
	public void notifyComplianceUpdate(ComplianceExecution<?> execution);
	
	public void notifyRequiresReenforcement();
	
	public void lockNotifications(Album album);

	public void unlockNotifications(Album album);


}
